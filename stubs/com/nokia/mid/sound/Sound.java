package com.nokia.mid.sound;

/**
 * Stand-in for the handset's sound device. It outputs no audio: a played
 * sound only reports state 0 (playing) until its duration has passed or it
 * is stopped, and 1 after that.
 */
public class Sound {
    private long duration;
    private long endTime;

    public Sound(int freq, long duration) {
        this.duration = duration;
    }

    /**
     * Ignores data; Nokia's class plays it.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        endTime = System.currentTimeMillis() + duration * loop;
    }

    public void stop() {
        endTime = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? 0 : 1;
    }
}
