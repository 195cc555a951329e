/*
 * Stand-in for the Gensee SDK's VodDownLoader, which no registry serves. It fetches each recording
 * from the address in the system property "gensee.vod.source" followed by the id (a file: or http:
 * URL on this machine), one at a time, into its folder, where it also keeps its list. Callbacks come
 * on the main thread, where all of its state changes.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private final OnDownloadListener listener;
	private final File folder;
	private final File listFile;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private final List<String> queue = new ArrayList<String>();
	private boolean autoNext;
	private String current;
	private volatile boolean stopping;
	private volatile boolean released;

	private VodDownLoader(OnDownloadListener listener, File folder) {
		this.listener = listener;
		this.folder = folder;
		folder.mkdirs();
		listFile = new File(folder, "list");
		try {
			for (String line : listFile.exists() ? Files.readAllLines(listFile.toPath()) : new ArrayList<String>()) {
				String[] f = line.split("\t", -1);
				VodDownLoadEntity entity = new VodDownLoadEntity();
				entity.downLoadId = f[0];
				entity.nStatus = Integer.parseInt(f[1]);
				entity.nPercent = Integer.parseInt(f[2]);
				entity.nLength = Long.parseLong(f[3]);
				entity.localPath = f[4];
				list.add(entity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** folder null means "vod" in the app's files. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder) {
		return new VodDownLoader(listener, folder == null ? new File(context.getFilesDir(), "vod") : new File(folder));
	}

	public void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	/** 5 for an empty id, 1 when it is already waiting or downloading, 0 when queued. */
	public int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		if (id.equals(current) || queue.contains(id)) {
			return 1;
		}
		VodDownLoadEntity entity = find(id);
		if (entity == null) {
			entity = new VodDownLoadEntity();
			entity.downLoadId = id;
			list.add(entity);
		}
		set(entity, VodDownLoadStatus.WAIT);
		queue.add(id);
		if (current == null) {
			next();
		}
		return 0;
	}

	public void stop(String id) {
		if (id.equals(current)) {
			stopping = true;
		} else if (queue.remove(id)) {
			set(find(id), VodDownLoadStatus.STOP);
			listener.onDLStop(id);
		}
	}

	public void delete(List<String> ids) {
		for (String id : ids) {
			stop(id);
			list.remove(find(id));
			new File(folder, id).delete();
		}
		save();
	}

	public void release() {
		released = true;
	}

	private void next() {
		current = queue.isEmpty() ? null : queue.remove(0);
		if (current != null) {
			stopping = false;
			final VodDownLoadEntity entity = find(current);
			new Thread(() -> fetch(entity)).start();
		}
	}

	/** Runs on the worker thread; hands every change to the main thread. */
	private void fetch(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		File file = new File(folder, id);
		post(() -> {
			set(entity, VodDownLoadStatus.BEGIN);
			listener.onDLPrepare(id);
		});
		try {
			URLConnection connection = new URL(System.getProperty("gensee.vod.source") + id).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				long length = connection.getContentLengthLong();
				post(() -> {
					entity.nLength = length;
					set(entity, VodDownLoadStatus.START);
					listener.onDLStart(id);
				});
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				int reported = -1;
				while (!stopping && !released && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					int percent = length > 0 ? (int) (done * 100 / length) : 0;
					if (percent == reported) {
						continue;
					}
					reported = percent;
					post(() -> {
						entity.nPercent = percent;
						listener.onDLPosition(id, percent);
					});
				}
			}
			if (stopping) {
				end(entity, VodDownLoadStatus.STOP, () -> listener.onDLStop(id));
			} else {
				post(() -> {
					entity.nPercent = 100;
					entity.localPath = file.getPath();
				});
				end(entity, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, file.getPath()));
			}
		} catch (IOException e) {
			// 4: the source can't give the recording.
			end(entity, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, 4));
		}
	}

	private void end(VodDownLoadEntity entity, VodDownLoadStatus status, Runnable callback) {
		post(() -> {
			set(entity, status);
			current = null;
			callback.run();
			if (autoNext) {
				next();
			}
		});
	}

	/** Nothing reaches the listener once released. */
	private void post(Runnable runnable) {
		handler.post(() -> {
			if (!released) {
				runnable.run();
			}
		});
	}

	private void set(VodDownLoadEntity entity, VodDownLoadStatus status) {
		entity.nStatus = status.getStatus();
		save();
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private void save() {
		StringBuilder text = new StringBuilder();
		for (VodDownLoadEntity e : list) {
			text.append(e.downLoadId + "\t" + e.nStatus + "\t" + e.nPercent + "\t" + e.nLength + "\t" + e.localPath + "\n");
		}
		try {
			Files.write(listFile.toPath(), text.toString().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
