// Stand-in for the Nokia UI API's DeviceControl (no registry serves it): the phone's
// vibrator is a device, so starting it does nothing here.
package com.nokia.mid.ui;

public final class DeviceControl {
    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
