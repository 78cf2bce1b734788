// Stand-in for the phone's Nokia sound API, which no registry serves: no sound comes out of the
// PC, but it says it is playing from play until stop, as the game reads.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 1;

    private int state;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
        state = 0;
    }

    public void play(int loop) {
        // Stays playing until stop, even where a phone's sound would end by itself.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = 0;
    }

    public int getState() {
        return state;
    }
}
