// Stand-in for the Nokia phone's tone player, a device that no served package holds. It makes no
// sound: it keeps the tune it was given and whether it is playing.
package com.nokia.mid.sound;

public class Sound {

	private final byte[] tune;
	private boolean playing;

	public Sound(byte[] data, int type) {
		tune = data;
	}

	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
