// Stand-in for the phone's Nokia UI API, which no registry serves: a PC has no phone lights and
// no vibrator to switch, so these calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
