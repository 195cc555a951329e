/*
 * Runs the Gensee VodDownLoader in the background and keeps the app's database and screens in step
 * with it. onCreate restarts each queued entry whose status is START, BEGIN, WAIT or DENY, then
 * registers LiveReceiver, which turns add, delete, begin, stop and refresh broadcasts into
 * downloader calls. The downloader reports back through the OnDownloadListener callbacks. Every
 * callback except onDLPosition writes the new status into the stored LiveVod row via DatabaseUtil,
 * and most then call notifyData, which broadcasts a fresh snapshot of the whole download list.
 * onDestroy unregisters the receiver before releasing the downloader.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

	private VodDownLoader mVodDownLoader;
	private static final int DURTIME = 2000;
	private static final String TAG = "DownloadService";
	private String currentVodId;
	/**
	 * Static, so the counter keeps rising across service restarts within the same process;
	 * notifyData stamps each broadcast with it and then increments it.
	 */
	private static int index = 0;
	private DatabaseUtil baseUtil;
	private IntentFilter filter;
	private LiveReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);

		mVodDownLoader = VodDownLoader.instance(this, this, null);

		// Lets the downloader move on to the next queued item by itself once one finishes.
		mVodDownLoader.setAutoDownloadNext(true);

		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();

		// Picks up downloads left unfinished in the downloader's own list, so they resume whenever
		// the service is created.
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.jijin.tiku.live.vod.add");
		filter.addAction("com.solvito.jijin.tiku.live.vod.delete");
		filter.addAction("com.solvito.jijin.tiku.live.vod.begin");
		filter.addAction("com.solvito.jijin.tiku.live.vod.stop");
		filter.addAction("com.solvito.jijin.tiku.live.vod.notifylist.service");

		// The permission argument means only senders holding com.solvito.custom.permission get
		// their broadcasts delivered here.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {

		// Each callback reads the stored row, changes its status (and here localPath), and writes
		// it back keyed by the same id.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.updateVodId(vodBean, downLoadId);

		// The tag only changes logging: 5 additionally logs the list size and every nickname
		// before the snapshot is built.
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// Progress changes nothing in the database; the percentage reaches listeners through the
		// nPercent field of the snapshot instead.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "100";
		baseUtil.updateVodId(vodBean, downLoadId);

		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.START.getStatus();
		baseUtil.updateVodId(vodBean, downLoadId);

		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// The STOP status and its broadcast are written only when the stored status is non-empty.
		if (!"".equals(vodBean.status)) {
			vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
			baseUtil.updateVodId(vodBean, downLoadId);

			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.updateVodId(vodBean, downLoadId);

		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// Unregistered first so no command broadcast can reach the downloader after it is
		// released.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		int ret;
		// The service's own monitor serialises enqueueing and the result toast; any return value
		// not listed below, such as 0 or 2, shows nothing.
		synchronized (this) {
			ret = mVodDownLoader.download(vodId);

			switch (ret) {
			case 1: // 1 已在下载列表中
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:// 3 SD卡异常
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:// 4 目标不存在
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:// 5 传入参数为空(的结构)
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:// 6 下载地址为空
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;

			default:
				break;
			}
		}

	}

	private void notifyData(int tag) {
		// Builds a plain copy of each downloader entry so the list can travel as an extra;
		// ArrayList itself is Serializable, which makes the cast valid.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		VodDownEntity entity;

		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload",
						"downloadList : " + downloadList.get(i).getNickName());
			}
		}

		for (int i = 0; i < downloadList.size(); i++) {
			entity = new VodDownEntity();
			Log.e("LiveLoadDownload",
					"downloadList : " + downloadList.get(i).getNickName());
			entity.nStatus = downloadList.get(i).getnStatus();
			entity.vodSubject = downloadList.get(i).getVodSubject();
			entity.nPercent = downloadList.get(i).getnPercent();
			entity.downloadId = downloadList.get(i).getDownLoadId();
			entity.nLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		// 到可下载录制件列表去通知界面更新视图
		Intent intent = new Intent("com.solvito.jijin.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		// Listeners get flag 0 and the current counter value, after which the counter goes up by
		// one.
		intent.putExtra("index", index++);

		sendBroadcast(intent);
	}

	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if ("com.solvito.jijin.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.jijin.tiku.live.vod.delete".equals(action)) {
				ArrayList<String> vodlist = intent
						.getStringArrayListExtra("vodlist");

				// After delete, begin or stop the refreshed list is broadcast at once instead of
				// waiting for a downloader callback.
				mVodDownLoader.delete(vodlist);
				notifyData(1);
			} else if ("com.solvito.jijin.tiku.live.vod.begin".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				// Unlike add, begin calls the downloader directly, without the result toasts or
				// the lock.
				mVodDownLoader.download(vodId);

				notifyData(2);
			} else if ("com.solvito.jijin.tiku.live.vod.stop".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.stop(vodId);

				notifyData(3);
			} else if ("com.solvito.jijin.tiku.live.vod.notifylist.service"
					.equals(action)) {
				// Only broadcasts the current list, changing nothing.
				notifyData(4);
			}
		}
	}
}
