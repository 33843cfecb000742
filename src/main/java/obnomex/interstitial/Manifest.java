package obnomex.interstitial;

public final class Manifest {
    /**
     * The permission name lives in the com.obnomex.shot package, not obnomex.interstitial.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obnomex.shot.permission.C2D_MESSAGE";
    }
}
