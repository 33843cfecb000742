// Stand-in for AdMob's AdRequest (com.google.ads, legacy AdMob SDK): holds the test devices it is
// given.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {

    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    private final Set<String> testDevices = new LinkedHashSet<String>();

    public AdRequest addTestDevice(String testDevice) {
        testDevices.add(testDevice);
        return this;
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }
}
