// Stand-in for a package-private type of the Flurry SDK (com.flurry.android), only so that o.java
// compiles. It does nothing.
package com.flurry.android;

import java.util.Map;

class be {

    void a(bb listener, String eventName, boolean b, Map<String, String> parameters) {
    }

    void a(ba task, be logger, int i) {
    }
}
