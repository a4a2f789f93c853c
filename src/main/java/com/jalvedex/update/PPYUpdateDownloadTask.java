/*
 * Downloads a file from a URL on a background thread and resumes across runs using a sidecar
 * ".cfg" file that stores the expected total and the bytes already written. doInBackground first
 * asks the server for the content length. It then checks the existing file and cfg against that
 * length to pick a start offset, and finally requests the remaining bytes with a Range header and
 * appends them. Progress percentages go to the notification manager. onPostExecute either offers
 * to install the finished package or saves total and offset to the cfg so a later task can
 * continue.
 */
package com.jalvedex.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PPYUpdateDownloadTask extends AsyncTask<Integer, Integer, String> {
	private String urlstr;
	/**
	 * Stores two 4-byte little-endian ints written by intToByte: total first, then offset.
	 */
	private File file;
	private File cfgfile;
	/**
	 * Boxed Integers, so onPostExecute compares them with equals rather than ==.
	 */
	private Integer total;
	private Integer offset;
	/**
	 * Set by cancelTask and checked after each chunk written in the read loop.
	 */
	private boolean ispause;

	private Context context;
	private PPYUpdateNotificationManager nm;

	public PPYUpdateDownloadTask(Context ctx, String url, String filePath,
			PPYUpdateNotificationManager n) {
		context = ctx;
		urlstr = url;
		file = new File(filePath);
		cfgfile = new File(filePath + ".cfg");
		nm = n;

		total = 0;
		offset = 0;

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity context, such as the
	 * application context the service passes in. Failures are only logged.
	 */
	private void openFile() {
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			LogUtils.e("Update Service failed to open file:%s", e.toString());
		}
	}

	/**
	 * Little-endian encoding, low byte first: 258 gives {2, 1, 0, 0}. The byte casts keep only the
	 * low 8 bits, so sign extension from the shift does no harm.
	 */
	public static byte[] intToByte(int i) {
		byte[] bt = new byte[4];
		bt[0] = (byte) (0xff & i);
		bt[1] = (byte) ((0xff00 & i) >> 8);
		bt[2] = (byte) ((0xff0000 & i) >> 16);
		bt[3] = (byte) ((0xff000000 & i) >> 24);
		return bt;
	}

	/**
	 * Inverse of intToByte. The masks drop the sign extension of negative bytes, so {2, 1, 0, 0}
	 * gives back 258.
	 */
	public static int bytesToInt(byte[] bytes) {
		int num = bytes[0] & 0xFF;
		num |= ((bytes[1] << 8) & 0xFF00);
		num |= ((bytes[2] << 16) & 0xFF0000);
		num |= ((bytes[3] << 24) & 0xFF000000);
		return num;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Integer... params) {
		int statuscode;
		URL url;
		HttpURLConnection httpConnection;
		String sProperty;
		int numread;
		byte[] buf;
		InputStream httpis;
		FileOutputStream fos;
		int length;

		// This first connection only reads the status and the content length. A non-200 status or
		// an exception returns before any file is touched.
		try {
			url = new URL(urlstr);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.connect();
			LogUtils.i("getResponseCode : %d",
					httpConnection.getResponseCode());
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.e("Update Service response code:%d  url:%s",
						httpConnection.getResponseCode(), urlstr);
				httpConnection.disconnect();
				return null;
			}

			length = httpConnection.getContentLength();
			httpConnection.disconnect();
		} catch (Exception e1) {
			LogUtils.e("PPYUpdateDownloadTask http connection : %s",
					e1.toString());
			return null;
		}

		try {
			// A saved offset is reused only if the saved total equals the current length and the
			// file's size equals the offset. Any other mismatch truncates the file and starts from
			// zero.
			if (file.exists() && cfgfile.exists()) {
				FileInputStream fis = new FileInputStream(cfgfile);
				buf = new byte[4];
				fis.read(buf, 0, 4);
				total = bytesToInt(buf);

				fis.read(buf, 0, 4);
				offset = bytesToInt(buf);

				fis.close();

				if (total != length)
				{
					file.delete();
					file.createNewFile();
					total = length;
					offset = 0;
				}
				else{
					FileInputStream fis1 = new FileInputStream(file);
					int offset_f = fis1.available();
					fis1.close();
					if(offset_f != offset)
					{
						offset = 0;
						file.delete();
						file.createNewFile();
						total = length;						
					}
				}
			} 
			
			else if (file.exists() && !cfgfile.exists()) {
				FileInputStream fis = new FileInputStream(file);
				int size = fis.available();
				fis.close();

				if (size == length) {
					return null;
				} else {
					file.delete();
					file.createNewFile();
					offset = 0;
					total = length;
				}
			} else {
				if (file.exists()) {
					file.delete();
				}
				if (cfgfile.exists()) {
					cfgfile.delete();
				}

				file.createNewFile();
				cfgfile.createNewFile();
				total = length;
				offset = 0;
			}

		} catch (Exception e) {
			LogUtils.e("PPYUpdateDownloadTask file init : %s", e.toString());
			return null;
		}
		LogUtils.d("Update Service downloading total:%d offset:%d", total,
				offset);

		try {
			url = new URL(urlstr);
			httpConnection = (HttpURLConnection) url.openConnection();

			// Offset 5000 produces "bytes=5000-", which asks for everything from that byte to the
			// end.
			sProperty = "bytes=" + offset + "-";

			httpConnection.setRequestProperty("RANGE", sProperty);
			httpConnection.connect();

			statuscode = httpConnection.getResponseCode();
			LogUtils.i("status code : %d", statuscode);
			LogUtils.i("offset:%d\ttotal:%d", offset, total);

			// Only a 206 response is appended. Any other status, such as a 200, writes nothing and
			// leaves offset unchanged.
			if (statuscode == HttpURLConnection.HTTP_PARTIAL) {

				httpis = httpConnection.getInputStream();

				// Append mode places new bytes after the offset bytes already on disk.
				fos = new FileOutputStream(file, true);

				buf = new byte[10240];

				while (true) {

					numread = httpis.read(buf);

					if (numread <= 0) {
						break;
					}

					offset += numread;

					fos.write(buf, 0, numread);
					fos.flush();

					// Integer percent: offset 5120 of total 10240 publishes 50.
					this.publishProgress(offset * 100 / total);
					// The flag is checked after the write, so offset always matches the bytes on
					// disk when saved.
					if (ispause) {
						break;
					}
				}

				httpConnection.disconnect();

				fos.close();
				httpis.close();
			} else {
				LogUtils.e("PPYUpdateDownloadTask service doesn't support redownload");
				httpConnection.disconnect();
			}
		} catch (Exception e) {
			LogUtils.e("PPYUpdateDownloadTask downloading : %s", e.toString());
		}

		// The result is unused; onPostExecute reads state from the fields instead.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread and forwards the percentage to the notification.
		nm.updateNotify(progress[0]);

		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(String result) {
		LogUtils.d("Update Service onPostExecute total:%d offset:%d", total,
				offset);
		nm.cancelNotify();
		// Equal values mean the download is complete. The cfg is deleted so a later task takes the
		// file-without-cfg branch and sees the file as finished.
		if (offset.equals(total)) {
			LogUtils.d("Update Service APK has downloaded");			
			try {
				if (file.exists()) {					
					onFinished();
				}
			} catch (Exception e) {
				LogUtils.e("Update Service error on finished:%s", e.toString());
			}

			if (cfgfile.exists()) {
				cfgfile.delete();
			}
		} else {
			FileOutputStream fos;
			try {
				LogUtils.d(
						"Update Service ready to write to config file total:%d offset:%d",
						total, offset);

				// Writes total before offset, the same order doInBackground reads them back.
				fos = new FileOutputStream(cfgfile);

				fos.write(intToByte(total), 0, 4);
				fos.write(intToByte(offset), 0, 4);

				fos.flush();
				fos.close();
			} catch (Exception e) {
				LogUtils.e("Update Service failed to write config file : %s",
						e.toString());
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * The loop stops after its current chunk, and onPostExecute then saves the reached offset for
	 * resuming.
	 */
	public void cancelTask() {
		ispause = true;
	}

	/**
	 * The positive button hides the dialog and launches the package installer through openFile;
	 * the negative button only hides it.
	 */
	private void onFinished() {		
		PPYOverlayCustomDialog.Builder customBuilder = new PPYOverlayCustomDialog.Builder(
				context);
		customBuilder.setTitle(Papaya.getString("update_title"));
		customBuilder.setMessage(Papaya.getString("update_message"));
		customBuilder.setIcon(Papaya.getDrawable("alert_icon_check"));
		customBuilder.setNegativeButton(Papaya.getString("update_button_negative"),
				new PPYOverlayCustomDialog.OnClickListener() {
					@Override
					public void onClick(PPYOverlayCustomDialog dlg, int button) {
						dlg.hide();
					}
				})
				.setPositiveButton(Papaya.getString("update_button_positive"),
						new PPYOverlayCustomDialog.OnClickListener() {
					@Override
					public void onClick(PPYOverlayCustomDialog dlg,
							int button) {
						dlg.hide();
						openFile();
					}
				});		
		customBuilder.create().show();
	}
}
