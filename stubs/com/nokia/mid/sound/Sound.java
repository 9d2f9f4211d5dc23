// Stand-in for the Nokia UI API's Sound (no registry serves it): the phone's speaker
// is a device, so a sound keeps its record and plays silently here.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
