// Stand-in for a package-private type of the Flurry SDK (com.flurry.android), only so that o.java
// compiles.
package com.flurry.android;

class bb {
}
