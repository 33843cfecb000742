// Stand-in for Flurry's FlurryAdSize (com.flurry.android): the ad size the app asks for.
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
