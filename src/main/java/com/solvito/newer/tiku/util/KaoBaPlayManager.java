/*
 * Keeps one media player in a static field that anyone may set. pause() acts only when a player is
 * set and is playing.
 */
package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/** The app's other audio player, paused whenever another track starts. */
public class KaoBaPlayManager {
	public static MediaPlayer player;

	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
}
