// Stand-in for Flurry's AdUnit (com.flurry.android), only so that o.java compiles: c() lists the
// ad frames.
package com.flurry.android;

import java.util.List;

class AdUnit {

    private final List<AdFrame> frames;

    AdUnit(List<AdFrame> frames) {
        this.frames = frames;
    }

    List<AdFrame> c() {
        return frames;
    }
}
