package com.dradavio.hiphone.func;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.dradavio.hiphone.R;

/**
 * Key click for the dial pads and the looping bell for an incoming call.
 * The bell plays on the music stream, the one CallIncoming raises before it rings.
 */
public class Sound {
	Common common = new Common();
	AudioManager audioManager;
	MediaPlayer bell;

	// constructor
	public Sound(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * A short key click. Like every system sound effect it is silent when the user turned touch
	 * sounds off.
	 */
	public void play(Context context) {
		AudioManager am = audioManager;
		if (am == null) {
			am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		if (am != null) {
			am.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	}

	/**
	 * Starts R.raw.bell, looping until stopBell. A bell this object already rings is stopped
	 * first. If the player cannot be made (create gives null), nothing rings.
	 */
	public void playBell(Context context) {
		stopBell();
		bell = MediaPlayer.create(context, R.raw.bell);
		if (bell == null) {
			common.log("Sound.java:playBell() ::: cannot create the player for the bell");
			return;
		}
		bell.setLooping(true);
		bell.start();
	}

	// stops and frees the bell; does nothing when none rings
	public void stopBell() {
		if (bell != null) {
			try {
				bell.stop();
			} catch (IllegalStateException e) {
				common.log("Sound.java:stopBell() ::: " + e.getMessage());
			}
			bell.release();
			bell = null;
		}
	}
}
