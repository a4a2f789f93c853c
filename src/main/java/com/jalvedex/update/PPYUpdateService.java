/*
 * A service that turns each start request into one download task. It checks the network and
 * storage state, reads the URL from the "urlstring" extra, and derives a file name from the URL's
 * "p=" parameter. It then builds a path under the web cache's ApkUpdates directory and starts
 * PPYUpdateDownloadTask. Every failure logs, calls stopSelf and returns. onDestroy clears the
 * notification and pauses the running task so its progress is saved.
 */
package com.jalvedex.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;

import java.io.File;

public class PPYUpdateService extends Service {
	private String urlString;
	private String filePath;
	private boolean isDownloading = false;
	private Context context;

	private PPYUpdateNotificationManager nm;
	private PPYUpdateDownloadTask dTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			int netType = SysUtils.getNetworkType();
			String sdstatus = Environment.getExternalStorageState();
			// For network type 2 or 3 with external storage not mounted, the service shows a
			// notice dialog and stops without downloading.
			if ((netType == 2 || netType == 3)
					&& !"mounted".equals(sdstatus)) {
				
				PPYOverlayCustomDialog.Builder customBuilderSD = new PPYOverlayCustomDialog.Builder(Papaya.getApplicationContext());
				customBuilderSD.setTitle(Papaya.getString("update_nosdcard_title"));
				customBuilderSD.setMessage(Papaya.getString("update_nosdcard_message"));
				customBuilderSD.setIcon(Papaya.getDrawable("alert_icon_check"));
				customBuilderSD.setPositiveButton(Papaya.getString("update_nosdcard_button_positive"),
										new PPYOverlayCustomDialog.OnClickListener() {
									@Override
									public void onClick(PPYOverlayCustomDialog dlg,
											int button) {
										dlg.hide();
									}
								});
				customBuilderSD.create().show();
				stopSelf();
				return;
			}
		} catch (Exception e) {
			LogUtils.e("PPYUpdateService check network status or sdcard status error:%s", e.toString());
			stopSelf();
			return;
		}
		
		// A null intent or one without extras stops the service.
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || extras.isEmpty()) {
			stopSelf();
			return;
		}

		try {
			context = getApplicationContext();
			urlString = extras.getString("urlstring");
		} catch (Exception e) {
			LogUtils.e("PPYUpdateService get extras:%s", e.toString());
			stopSelf();
			return;
		}
		
		String filename;
		try {
			// "…?p=game&v=2" gives "game.apk", "…?p=game" gives "game.apk", and a URL with no "p="
			// gives "update.apk". A null urlString throws here, and the service stops.
			int idx = urlString.indexOf("p=");
			
			if (idx == -1) {
				filename = "update.apk";
			}
			else
			{
				int idx_and = urlString.indexOf('&', idx);
				
				if(idx_and == -1)
				{
					filename = urlString.substring(idx + 2) + ".apk";
				}
				else
				{
					filename = urlString.substring(idx + 2, idx_and) + ".apk";
				}
			}
		} catch (Exception e) {
			LogUtils.e("PPYUpdateService get update file name:%s", e.toString());
			stopSelf();
			return;
		}

		try {
			
			filePath = CacheManager.getWebCache()
					.getCacheDir().getAbsolutePath() + "/ApkUpdates/";
			
			File f = new File(filePath);			
			// The result of mkdirs is not checked, so an already existing directory is fine.
			f.mkdirs();
			filePath = filePath + filename;
		} catch (Exception e) {
			LogUtils.e("PPYUpdateService get cache dir:%s", e.toString());
			stopSelf();
			return;
		}

		LogUtils.d("PPYUpdateService filePath:%s", filePath);

		nm = new PPYUpdateNotificationManager(context);
		dTask = new PPYUpdateDownloadTask(context, urlString, filePath, nm);
		// The argument is ignored by doInBackground.
		dTask.execute(100);
		isDownloading = true;
	}

	@Override
	public void onDestroy() {
		LogUtils.d("PPYUpdateService onStop");

		// isDownloading is set only after nm and dTask are assigned, so they are non-null here.
		if (isDownloading) {
			nm.cancelNotify();
			dTask.cancelTask();
		}

		super.onDestroy();
	}
}
