/*
 * Records microphone audio into one fixed temporary file on external storage and plays audio files
 * back, using one shared static recorder and one shared static player. A recording ends either
 * through stopRecord or through the info listener once the 20-second limit is reached. Both paths
 * check and set isStopRecord first, so only the first of them stops and releases the recorder.
 * Both also null the field, so the next startRecord builds a new recorder. releaseSound and
 * pauseSound tear down both objects, and fileRead turns a finished file into bytes.
 */
package com.jalvedex.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import com.jalvedex.Papaya;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SoundRecord {

	/**
	 * True whenever no recording is in progress; it decides whether stopRecord or the info
	 * listener still has a recorder to stop.
	 */
	private static boolean isStopRecord = true;
	private static MediaRecorder mMediaRecorder01 = null;
	static MediaPlayer mp = null;

	/**
	 * Returns 0 when external storage is not mounted, 1 once recording has started, and 2 if any
	 * step throws; in that last case free space is checked so a full disk can be reported.
	 */
	public static int startRecord() {
		if (LogUtils.D)
			LogUtils.d("start record !");
		boolean sdCardExit = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		LogUtils.d("sd cardExit " + sdCardExit);
		if (!sdCardExit) {
			if (LogUtils.D)
				LogUtils.d("please insert SD card!!");
			return 0;
		} else {

			try {
				File myRecAudioFile = new File(Environment
						.getExternalStorageDirectory(), "ppy_record");
				if (!myRecAudioFile.exists()) {
					if (LogUtils.D)
						LogUtils.d("myRecaudiFile is not exists,mkdirs");
					// The output file sits inside this directory, so the directory must exist
					// before the recorder opens the file.
					myRecAudioFile.mkdirs();
				}
				if (mMediaRecorder01 == null) {
					mMediaRecorder01 = new MediaRecorder();
					if (LogUtils.D)
						LogUtils.d("new MediaRecorder !!!");
				}
				if (LogUtils.D)
					LogUtils.d("reset record");
				// Brings a reused recorder back to its initial state so that the setters below can
				// be called again.
				mMediaRecorder01.reset();
				if (LogUtils.D)
					LogUtils.d("reseted!!!!");
				File amr = new File(Environment
						.getExternalStorageDirectory()
						+ "/ppy_record/ppy_temp.amr");
				// MediaRecorder needs this order: source, then output format, then encoder and
				// output file, then prepare and start.
				mMediaRecorder01.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder01
						.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				// 20000 ms is 20 seconds; reaching the limit fires the info listener below.
				mMediaRecorder01.setMaxDuration(20000);
				mMediaRecorder01.setOnInfoListener(info);
				mMediaRecorder01
						.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mMediaRecorder01.setOutputFile(amr.getAbsolutePath());
				if (LogUtils.D)
					LogUtils.d("mMediaRecorde address!!! %s", amr.getAbsolutePath());
				if (LogUtils.D)
					LogUtils.d("mMediaRecord prepare");
				mMediaRecorder01.prepare();
				mMediaRecorder01.start();
				isStopRecord = false;
				return 1;

			} catch (Exception e) {
				SysUtils.checkFreeSpace(Papaya.getApplicationContext());
				LogUtils.e(e, "error in startRecord! %s", e.getMessage());
				return 2;
			}
		}
	}

	public static void stopRecord() {
		if (mMediaRecorder01 != null) {
			if (!isStopRecord) {
				if (LogUtils.D)
					LogUtils.d("stop record!!!");
				isStopRecord = true;
				try {
					mMediaRecorder01.stop();
				} catch (RuntimeException e) {
					LogUtils.e(e, "error in stopRecord! %s", e.getMessage());
				}
				mMediaRecorder01.release();
				mMediaRecorder01 = null;
			}
		}
	}

	static MediaRecorder.OnInfoListener info = new MediaRecorder.OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			if (mr != null) {
				if (!isStopRecord) {
					if (LogUtils.D)
						LogUtils.d("On info Listener stop record!!!");
					isStopRecord = true;
					mr.stop();
					mr.release();
					mMediaRecorder01 = null;
				}
			}
			if (LogUtils.D)
				LogUtils.d("On info Listener mMediaR = %s", mMediaRecorder01);
			Toast.makeText(Papaya.getApplicationContext(), "Time is out", 0).show();
		}
	};

	/**
	 * Returns 1 once playback has started, and 0 for a null file or any failure during setup. A
	 * player left from an earlier call is reset so it can take a new data source.
	 */
	public static int PlayMusic(File file) {
		if (file == null) {
			if (LogUtils.D)
				LogUtils.d("amr file is null!");
			return 0;
		}

		if (mp != null) {
			mp.reset();
		} else {
			mp = new MediaPlayer();
		}

		try {
			mp.setDataSource(file.getAbsolutePath());
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (LogUtils.D)
						LogUtils.d("onCompletion(MediaPlayer mp %s   %s",
								SoundRecord.mp, mp);
					// Releases and clears the shared player field rather than the callback
					// argument, so the next call creates a fresh player.
					SoundRecord.mp.release();
					SoundRecord.mp = null;
				}

			});
			mp.prepare();
			mp.setLooping(false);
			mp.start();
			return 1;
		} catch (Exception e) {
			LogUtils.e(e, "illegalArgument exception in playmusic %s", e
					.getMessage());
		}
		return 0;
	}

	public static void stopPlayer() {
		if (mp != null) {
			if (LogUtils.D)
				LogUtils.d("stop Player!!");
			mp.release();
			mp = null;
		}

	}

	/**
	 * Reads the whole file through a 1 KB buffer. If reading fails, the bytes gathered so far are
	 * returned, so a missing file gives an empty array rather than null.
	 */
	public static byte[] fileRead(File amrFile) {
		byte[] bt = null;
		int len = -1;
		FileInputStream in = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] temp = new byte[1024];
		try {
			in = new FileInputStream(amrFile);
			while ((len = in.read(temp)) != -1) {
				baos.write(temp, 0, len);
			}
		} catch (IOException e) {
			LogUtils.e(e, "read amr file error'");
		}
		if (baos != null)
			bt = baos.toByteArray();
		try {
			baos.close();
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bt;
	}

	public static void releaseSound() {
		if (LogUtils.D)
			LogUtils.d("release Sound ");
		stopRecord();
		stopPlayer();
	}
	
	public static void pauseSound() {
		if (LogUtils.D)
			LogUtils.d("pauseSound ");
		if (mMediaRecorder01 != null) {
			stopRecord();
		}
		// A player that exists but is not currently playing is kept here; releaseSound releases it
		// regardless.
		if (mp != null && mp.isPlaying()) {
			if (LogUtils.D)
				LogUtils.d("pause Mediaplayer !  ");
			mp.stop();
			mp.release();
			mp = null;
		}
	}
}
