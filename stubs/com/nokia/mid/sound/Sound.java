/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the phone's tone player. The
 * emulator has no speaker here, so play prints one line to System.err with the data's length and
 * the gain.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private int gain;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        System.err.println("sound: " + data.length + " bytes, gain " + gain);
    }
}
