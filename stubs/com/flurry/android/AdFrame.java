// Stand-in for Flurry's AdFrame (com.flurry.android), only so that o.java compiles: d() is the
// frame's layout.
package com.flurry.android;

class AdFrame {

    private final AdSpaceLayout layout;

    AdFrame(AdSpaceLayout layout) {
        this.layout = layout;
    }

    AdSpaceLayout d() {
        return layout;
    }
}
