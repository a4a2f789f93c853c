/*
 * Downloads a recording through one shared DownloadRecordRequest and tells a web view the outcome
 * by calling startPlay() or downloadRecordFailed() in its script. While isDownloading is set,
 * further startMusic calls are ignored. Each callback clears the flag and the request's delegate,
 * so the next call can start again. The controller is held weakly, so callbacks skip the script
 * call if it has been collected.
 */
package com.jalvedex.utils;

import com.jalvedex.web.DownloadRecordRequest;
import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;

public class StartMusicWeb implements
		DownloadRecordRequest.DownloadFinishedDelegate {

	private static StartMusicWeb instance = null;
	private WeakReference<WebViewController> wv = null;
	private DownloadRecordRequest request = null;
	private boolean isDownloading = false;

	private StartMusicWeb() {
		request = new DownloadRecordRequest();
	}

	@Override
	public void onFinished() {
		request.cancelDelegate();
		this.isDownloading = false;
		WebViewController delegate = getDelegate();
		if (delegate != null)
			delegate.callJS("startPlay()");
		if (LogUtils.D)
			LogUtils
					.d("start music successfully,call js: startPlay   %s",
							isDownloading);
	}

	@Override
	public void onFailed() {
		WebViewController delegate = getDelegate();
		if (delegate != null)
			delegate.callJS("downloadRecordFailed()");
		this.isDownloading = false;
		request.cancelDelegate();
		if (LogUtils.D)
			LogUtils.d(
					"download music failed,call js: downloadRecordFailed  %s",
					isDownloading);
	}

	public WebViewController getDelegate() {
		return wv != null ? wv.get() : null;
	}

	public void startMusic(String url, WebViewController wv) {
		if (LogUtils.D)
			LogUtils.d("start music url = %s " + "if downloading = %s", url,
					isDownloading);
		if (!isDownloading) {
			this.isDownloading = true;
			this.wv = new WeakReference<WebViewController>(wv);
			request.setDelegate(this);
			request.startDownload(url);
			if (LogUtils.D)
				LogUtils.d("if !isDownloading %s ", isDownloading);
		}
	}

	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static StartMusicWeb getInstance() {
		if (instance == null) {
			instance = new StartMusicWeb();
		}
		return instance;
	}

}
