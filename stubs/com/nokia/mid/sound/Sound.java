// Stand-in for the Nokia UI API's Sound (no registry serves it): the phone's speaker
// is a device, so a sound takes its record and plays silently here.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
