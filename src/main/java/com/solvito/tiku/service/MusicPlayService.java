/*
 * Plays one audio track at a time in the background, driven by broadcasts: InnerReceiver maps
 * PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE to play, pause, stop, seekTo and stopSelf.
 * MediaPlayer callbacks report back through broadcasts for prepared, completion and buffering
 * percentage. A worker thread broadcasts the play position while the player is playing and
 * otherwise waits on its own monitor. play, seekTo, onPrepared and onDestroy notify that monitor
 * so the worker resumes, and onDestroy first clears isLooper and needUpdate so the woken worker
 * exits. For streams, the buffered percentage limits how far seekTo may jump.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

public class MusicPlayService extends Service{
	private MediaPlayer player;
	private Thread workThread;
	private boolean needUpdate;
	private InnerReceiver receiver;
	private boolean isLooper;
	private boolean isPause;
	/**
	 * Last buffering percentage, 0 to 100, reset to 0 when a new track is loaded; seekTo uses it
	 * as the upper bound for streams.
	 */
	private int currentPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	/**
	 * True when PLAY carried "fromanaly"; then the duration comes from the intent and playback
	 * starts at startMills rather than 0.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;
	
	public void play(boolean newMedia) {
		// A PLAY for the same media after a pause just resumes; anything else reloads currentPath
		// from scratch.
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				// An empty path leaves the player reset and returns before notifying the worker,
				// so isPause keeps its old value.
				if(currentPath.equals("")){
					return;
				}
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Network paths prepare asynchronously and start in onPrepared; local files
				// prepare and start on this thread.
				if (currentPath.contains("http:")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		
		// notify needs the monitor of workThread held, which is also the monitor the worker waits
		// on.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if(player.isPlaying()){
			player.pause();
			isPause = true;
		}
	}
	
	public void stop() {
		player.stop();
		isPause = false;
	}
	
	public void seekTo(int time) {
		// Only the buffered part may be sought: with totalDuration 200000 ms and 50 % buffered,
		// seekLimit is 100000, so a seek to 120000 is ignored.
		int seekLimit = totalDuration * currentPercent / 100;
		int trackLength = totalDuration;
		if(isFromAnaly){
			// In analysis mode the track length is totalDuration plus startMills, so 60000 + 30000
			// at 50 % buffered gives a limit of 45000.
			seekLimit = (totalDuration + startMills) * currentPercent / 100;
			trackLength = totalDuration + startMills;
		}
		// Paths without "http" are local and fully available, so the limit becomes the whole
		// track.
		if(currentPath.contains("http") == false) seekLimit = trackLength;
		if(time < 0 || time >= trackLength || time >= seekLimit) return;
		player.seekTo(time);
		// Seeking while paused also resumes playback and wakes the worker.
		if (isPause) {
			player.start();
			isPause = false;

			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent(
						"com.solvito.jijin.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				}
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (isFromAnaly) {
					// The duration was supplied with the PLAY intent, so only the start offset is
					// applied here and playduration is left out of the broadcast.
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}

				// Pauses KaoBaPlayManager before this player starts.
				KaoBaPlayManager.pause();

				player.start();

				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(
						"com.solvito.jijin.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly) {
					intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo as well as forwarded as the secondary progress.
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.jijin.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		// Broadcasts the play position once a second while playing, then waits to be notified
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.jijin.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Here this is the thread object itself, the same monitor the notify calls
					// lock through workThread. Changing either side stops the wake-ups. The loop
					// state is read again under it, so a notify sent since the loop ended is not lost.
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.jijin.tiku.action.PAUSE");
		filter.addAction("com.solvito.jijin.tiku.action.STOP");
		filter.addAction("com.solvito.jijin.tiku.action.PLAY");
		filter.addAction("com.solvito.jijin.tiku.action.SEEKTO");
		filter.addAction("com.solvito.jijin.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.jijin.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.jijin.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter, "com.solvito.custom.permission",null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before the notify so the woken worker falls out of both loops
		// instead of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Released only after the worker was told to stop.
		player.release();
		unregisterReceiver(receiver);
	}
	
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.jijin.tiku.action.PLAY".equals(action)) {
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia) {
					// A new PLAY resets the player here and again inside play().
					player.reset();
				}
				if(newMedia){
					currentPath = intent.getStringExtra("newmediapath");
					// Duration and start offset are read only for analysis playback; otherwise
					// onPrepared takes the duration from the player.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				MusicPlayService.this.play(newMedia);
			} else if ("com.solvito.jijin.tiku.action.PAUSE".equals(action)) {
				MusicPlayService.this.pause();
			}else if ("com.solvito.jijin.tiku.action.STOP".equals(action)) {
				MusicPlayService.this.stop();
			}  else if ("com.solvito.jijin.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				MusicPlayService.this.seekTo(progress);
			}  else if ("com.solvito.jijin.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Clearing needUpdate ends the progress loop before the service stops itself.
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
