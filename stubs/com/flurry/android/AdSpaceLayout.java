// Stand-in for Flurry's AdSpaceLayout (com.flurry.android), only so that o.java compiles: width
// a() and height b() in dp, alignment e() as "vertical-horizontal".
package com.flurry.android;

class AdSpaceLayout {

    private final int width;
    private final int height;
    private final CharSequence alignment;

    AdSpaceLayout(int width, int height, CharSequence alignment) {
        this.width = width;
        this.height = height;
        this.alignment = alignment;
    }

    int a() {
        return width;
    }

    int b() {
        return height;
    }

    CharSequence e() {
        return alignment;
    }
}
