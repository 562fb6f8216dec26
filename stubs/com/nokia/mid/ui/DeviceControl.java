/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the phone's backlight. The
 * emulator has none, so setting it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
