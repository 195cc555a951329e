/*
 * Tests the recording download service end to end. Intents are broadcast with the app's
 * permission, and the downloader fetches from a source named in a system property. Results are
 * checked in the live_vod table and in the list broadcasts the service sends. The source is either
 * a temp folder of files or a local HTTP server that trickles bytes, so that a download can be
 * stopped midway. Helpers poll the database while idling the main looper, because downloads run on
 * worker threads and post their results back.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	/**
	 * The prefix shared by every action the service listens for and by the list broadcast it
	 * sends. Each test appends the action name.
	 */
	private static final String ACTION = "com.solvito.jijin.tiku.live.vod.";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every list broadcast received, in arrival order. lastList reads the newest one.
	 */
	private final List<Intent> lists = new ArrayList<>();
	private DatabaseUtil database;
	private File source;
	private HttpServer server;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() throws Exception {
		source = Files.createTempDirectory("vod").toFile();
		// The downloader appends the id to this URL, so for example file:/tmp/vod123/ plus v1
		// reads the file v1 in the temp folder.
		System.setProperty("gensee.vod.source", source.toURI().toString());
		database = new DatabaseUtil(context);
		// Registered before the service is created, so no list broadcast is missed.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(ACTION + "notifyWTKlist"));
		// Only onCreate runs. The tests reach the service purely through broadcasts.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		if (server != null) {
			// stop(0) closes at once without waiting for open exchanges. A response still
			// trickling then fails to write, and the handler ignores that.
			server.stop(0);
		}
	}

	/** Serves 100 bytes to every request, one every 20 ms. */
	private void serveSlowly() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the source URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Declaring exactly 100 bytes gives the downloader a length to compute percent from.
			// At one byte every 20 ms, a full transfer takes about 2 s.
			exchange.sendResponseHeaders(200, 100);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(i);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// the downloader hung up
			}
		});
		// A pooled executor lets a second request, such as the resume after a stop, run without
		// waiting behind one that is still trickling.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		// Replaces the folder source from setUp. Every id is served the same sequence of bytes 0
		// to 99.
		System.setProperty("gensee.vod.source", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private void recording(String vodId, String bytes) throws Exception {
		// The id must be new. Its row is then inserted with an empty status, so await cannot match
		// it early.
		assertNull(database.queryByVodId(vodId));
		database.getWritableDatabase().execSQL("INSERT INTO live_vod (vod_id, status) VALUES (?, '')",
				new Object[] { vodId });
		// null leaves no file in the source folder, so a download from the folder fails.
		if (bytes != null) {
			Files.write(new File(source, vodId).toPath(), bytes.getBytes());
		}
	}

	/** Adds v1 from the slow server and waits until its download has started. */
	private void startSlowDownload() throws Exception {
		serveSlowly();
		recording("v1", null);
		send("add", new Intent().putExtra("vodId", "v1"));
		// Waiting for START means the worker has connected and the transfer is under way before a
		// test stops it or destroys the service.
		await("v1", VodDownLoadStatus.START);
	}

	private void send(String action, Intent extras) {
		// Sent with the permission the service's receiver is expected to require. Idling the main
		// looper delivers the broadcast before send returns.
		context.sendBroadcast(extras.setAction(ACTION + action), "com.solvito.custom.permission");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LiveVod await(String vodId, VodDownLoadStatus status) throws InterruptedException {
		// Polls up to 500 times 10 ms apart, about 5 s, comparing the stored status text with the
		// status code written as decimal text. The main looper is idled each turn so that posted
		// download callbacks run and update the row.
		for (int i = 0; i < 500 && !("" + status.getStatus()).equals(database.queryByVodId(vodId).status); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		LiveVod vod = database.queryByVodId(vodId);
		// Fails with the last status seen if the wait ran out.
		assertEquals("" + status.getStatus(), vod.status);
		return vod;
	}

	private List<String> lastList() {
		List<String> ids = new ArrayList<>();
		// Takes the newest list broadcast's vodentity extra, a serialized list of entries, and
		// flattens it to id:statusCode strings for easy comparison.
		for (Object entity : (List<?>) lists.get(lists.size() - 1).getSerializableExtra("vodentity")) {
			ids.add(((VodDownEntity) entity).downloadId + ":" + ((VodDownEntity) entity).nStatus);
		}
		return ids;
	}

	@Test
	public void addDownloadsTheRecording() throws Exception {
		recording("v1", "recording bytes");
		send("add", new Intent().putExtra("vodId", "v1"));
		LiveVod vod = await("v1", VodDownLoadStatus.FINISH);
		// The stored local path must hold exactly the source bytes, and the last list must show
		// only v1, finished.
		assertEquals("recording bytes", new String(Files.readAllBytes(new File(vod.localPath).toPath())));
		assertEquals(Arrays.asList("v1:" + VodDownLoadStatus.FINISH.getStatus()), lastList());
	}

	@Test
	public void addOfAQueuedOrEmptyIdToasts() throws Exception {
		recording("v1", "recording bytes");
		// This add is not followed by an idle, so it is still queued when the next send idles.
		// Both broadcasts are handled before any finish from the worker is posted back, so the
		// second one finds v1 in progress.
		context.sendBroadcast(new Intent(ACTION + "add").putExtra("vodId", "v1"), "com.solvito.custom.permission");
		send("add", new Intent().putExtra("vodId", "v1"));
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// An empty id is rejected with its own toast.
		send("add", new Intent().putExtra("vodId", ""));
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		await("v1", VodDownLoadStatus.FINISH);
	}

	@Test
	public void stopHaltsAndBeginResumes() throws Exception {
		startSlowDownload();
		// A stop sent midway through the slow transfer. The worker notices it at its next read,
		// and the row becomes STOP.
		send("stop", new Intent().putExtra("vodId", "v1"));
		await("v1", VodDownLoadStatus.STOP);
		send("begin", new Intent().putExtra("vodId", "v1"));
		// begin is expected to fetch v1 again. The fetch reopens the file without appending, so a
		// length of exactly 100 shows a full fresh transfer.
		assertEquals(100, new File(await("v1", VodDownLoadStatus.FINISH).localPath).length());
	}

	@Test
	public void deleteRemovesEntriesAndTheListIsBroadcast() throws Exception {
		recording("v1", "one");
		recording("v2", "two");
		send("add", new Intent().putExtra("vodId", "v1"));
		send("add", new Intent().putExtra("vodId", "v2"));
		// Downloads run one at a time, so v2 finishing means v1 was handled first.
		await("v2", VodDownLoadStatus.FINISH);
		// Delete takes its ids in the vodlist extra. Removing v1 is expected to broadcast the
		// remaining list at once.
		send("delete", new Intent().putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("v1"))));
		List<String> left = Arrays.asList("v2:" + VodDownLoadStatus.FINISH.getStatus());
		assertEquals(left, lastList());
		// Clearing first proves that the next list comes from the notifylist.service request, not
		// from an earlier broadcast.
		lists.clear();
		send("notifylist.service", new Intent());
		assertEquals(left, lastList());
	}

	@Test
	public void recordingTheSourceLacksFails() throws Exception {
		recording("v1", null);
		// No file exists for v1 in the source folder, so opening the stream throws and the row
		// ends as FAILED.
		send("add", new Intent().putExtra("vodId", "v1"));
		await("v1", VodDownLoadStatus.FAILED);
	}

	@Test
	public void newServiceQueuesWhatTheLastOneLeftUnfinished() throws Exception {
		startSlowDownload();
		// Destroys the service mid-transfer, then builds a fresh one over the same files. The new
		// one is expected to queue v1 again.
		controller.destroy();
		Robolectric.buildService(LiveDownloadService.class).create();
		byte[] served = new byte[100];
		for (int i = 0; i < 100; i++) {
			served[i] = (byte) i;
		}
		// The server sends byte values 0 to 99. An exact match shows the new download wrote a
		// complete file, not the part that was cut off.
		assertArrayEquals(served, Files.readAllBytes(new File(await("v1", VodDownLoadStatus.FINISH).localPath).toPath()));
	}
}
