/*
 * Tests the music playback service through the broadcasts it listens for and the ones it sends.
 * Robolectric's shadow media player supplies media info: a 5 s local file that prepares at once
 * and a 200 s stream that takes 100 ms to prepare. Every player created is captured, and helpers
 * send intents, advance the main looper clock and find the newest broadcast of an action. The
 * tests cover play, pause and resume, the seek limit, stop and completion, analysis mode, pausing
 * the other shared player, and shutting down the worker thread.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.jijin.tiku.action.";
	private static final String LOCAL = "/sdcard/track.mp3";
	private static final String STREAM = "http://localhost/track.mp3";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final List<MediaPlayer> players = new ArrayList<>();
	private ServiceController<MusicPlayService> controller;

	@Before
	public void setUp() {
		// MediaInfo takes a duration and a preparation delay. The local file lasts 5000 ms and
		// prepares at once; the stream lasts 200000 ms and prepares after 100 ms of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(200000, 100));
		// Captures each player as it is created. player() takes the first one, which is the
		// service's own, because the service creates it before any test does.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		IntentFilter filter = new IntentFilter(ACTION + "PLAY_STATE");
		filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
		filter.addAction(ACTION + "CURRENT_MUSIC_CHANGED");
		// Records the state, progress and track-change broadcasts in arrival order, for last to
		// search.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		// The last test has already destroyed the service, which leaves its player in END. destroy
		// is skipped then, so it runs only once.
		if (shadowOf(player()).getState() != State.END) {
			controller.destroy();
		}
	}

	private MediaPlayer player() {
		return players.get(0);
	}

	private void send(String action, Intent extras) {
		context.sendBroadcast(extras.setAction(ACTION + action), "com.solvito.custom.permission");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path) {
		send("PLAY", new Intent().putExtra("newmediapath", path));
	}

	private void elapse(long millis) {
		// Advances the main looper's clock and runs everything due in that span, such as a delayed
		// prepare and the playback position moving on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Searches from the end so that the newest broadcast of the action wins. Returns null when
	 * there is none.
	 */
	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(ACTION + action)) {
				return received.get(i);
			}
		}
		return null;
	}

	@Test
	public void localTrackPlaysAtOnceAndReportsProgress() throws InterruptedException {
		play(LOCAL);
		// A local file prepares with no delay, so playback has begun by the time send returns. The
		// first progress report is at position 0.
		assertTrue(player().isPlaying());
		awaitProgress();
		assertEquals(0, last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", -1));
	}

	@Test
	public void resumeWhileTheWorkerIsBetweenItsLoopAndWaitStillReportsProgress() throws InterruptedException {
		play(LOCAL);
		awaitProgress();
		send("PAUSE", new Intent());
		// The service's private worker thread, read by reflection.
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		// While this test holds the thread object's monitor, the worker blocks as soon as it
		// synchronizes on itself. The loop waits up to 3 s for that BLOCKED state.
		synchronized (worker) {
			for (int i = 0; i < 300 && worker.getState() != Thread.State.BLOCKED; i++) {
				Thread.sleep(10);
			}
			// Clears the records, so only progress sent after the resume counts.
			received.clear();
			send("PLAY", new Intent().putExtra("newmedia", false));
		}
		// Releasing the monitor lets the worker go on. If the resume were lost, no progress would
		// arrive.
		awaitProgress();
		assertTrue(last("PLAY_UPDATE_PROGRESS") != null);
	}

	private void awaitProgress() throws InterruptedException {
		for (int i = 0; i < 200 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void streamStartsWhenPreparedAndPausesTheOtherPlayer() throws Exception {
		// This player is captured by the create listener too, but after the service's own, so
		// player() still returns the service's player.
		MediaPlayer other = new MediaPlayer();
		other.setDataSource(LOCAL);
		other.prepare();
		other.start();
		KaoBaPlayManager.player = other;
		play(STREAM);
		// The stream prepares only after 100 ms, so it is not playing yet. Advancing 100 ms
		// completes the prepare and starts playback.
		assertFalse(player().isPlaying());
		elapse(100);
		assertTrue(player().isPlaying());
		assertFalse(other.isPlaying());
		// The state broadcast carries playState 1 and the stream's duration of 200000 ms.
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));
		buffer(40);
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
	}

	private void buffer(int percent) {
		// Calls the listener the service set, read from the player's private field, as the
		// framework would while a stream buffers.
		MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player(), "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(player(), percent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void analysisModeStartsAtItsStartMills() {
		// Analysis mode passes its own duration and a start of 30000 ms. Once prepared, playback
		// is at 30000, and the state broadcast leaves out playduration.
		send("PLAY", new Intent().putExtra("newmediapath", STREAM).putExtra("fromanaly", true)
				.putExtra("playduration", 60000).putExtra("playstartmills", 30000));
		elapse(100);
		assertTrue(player().isPlaying());
		assertEquals(30000, player().getCurrentPosition());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseThenPlayWithoutNewMediaResumesTheSameTrack() {
		play(LOCAL);
		// One second of looper time moves the local track to 1000 ms. Resuming with newmedia false
		// keeps that position instead of loading the track again.
		elapse(1000);
		send("PAUSE", new Intent());
		assertFalse(player().isPlaying());
		send("PLAY", new Intent().putExtra("newmedia", false));
		assertTrue(player().isPlaying());
		assertEquals(1000, player().getCurrentPosition());
	}

	@Test
	public void seekStaysInsideTheBufferedShareAndResumes() {
		play(STREAM);
		elapse(100);
		// With 40 percent of 200000 ms buffered, playback can reach up to 80000 ms. The seek to
		// 90000 lies past that, so it is refused and playback stays paused. The seek to 50000 lies
		// inside, so the player goes there and resumes.
		buffer(40);
		send("PAUSE", new Intent());
		send("SEEKTO", new Intent().putExtra("currentProgress", 90000));
		assertFalse(player().isPlaying());
		send("SEEKTO", new Intent().putExtra("currentProgress", 50000));
		assertTrue(player().isPlaying());
		assertEquals(50000, player().getCurrentPosition());
	}

	@Test
	public void stopHaltsAndATrackPlayedToItsEndReportsCompletion() {
		play(LOCAL);
		// STOP leaves the player STOPPED. Playing again restarts the 5000 ms track, and after 5000
		// ms of looper time it has run to its end and playState 4 is broadcast.
		send("STOP", new Intent());
		assertEquals(State.STOPPED, shadowOf(player()).getState());
		play(LOCAL);
		elapse(5000);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void stopServiceEndsTheWorkerAndReleasesThePlayer() throws InterruptedException {
		play("");
		// With an empty path the player is expected to stay IDLE, never prepared.
		assertEquals(State.IDLE, shadowOf(player()).getState());
		send("PLAY_STOP_SERVICE", new Intent());
		// PLAY_STOP_SERVICE makes the service stop itself.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		// After destroy, the worker must end within 2 s and the player must be released, which
		// puts it in the END state.
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertEquals(State.END, shadowOf(player()).getState());
	}
}
