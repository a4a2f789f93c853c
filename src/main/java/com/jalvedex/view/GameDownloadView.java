/*
 * A progress view that brings a game's resource files up to date. startDownload sends command 406
 * with the game's id, language and local version and registers for the reply. handleServerResponse
 * compares each listed file with the cached copy, queues a request for every mismatch and starts
 * run() on a new thread, which downloads the queue one file at a time. Progress, the final
 * JavaScript call and the dialogs are posted to the handler thread. checkFinish, called after each
 * file, reports success or failure once the queue is empty, then removes the view and unregisters.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaWebCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Vector;

public class GameDownloadView extends RelativeLayout implements PapayaThread.CmdHandler, PapayaUrlConnection.Delegate, Runnable {
	private ProgressBar _progressBar;
	private TextView _textView;
	private int _id;
	private String _lang;
	private String _name;
	private int _serverVersion;
	/**
	 * Sum of the server sizes of the queued files; _downloadedSize counts bytes received so far,
	 * and together they drive the bar and the "KB to download" text.
	 */
	private int _downloadSize = 0;
	private int _downloadedSize = 0;
	/**
	 * Requests still pending: run() takes them from the front, and the delegate callbacks remove
	 * theirs too, so an empty list means finished.
	 */
	private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>();
	/**
	 * Any entry here makes checkFinish report failure instead of success.
	 */
	private ArrayList<URI> _failedUris = new ArrayList<URI>();
	/**
	 * Once true, run() stops between files and between reads, skips the rename and deletes the
	 * temp file.
	 */
	private boolean _close = false;
	
	public GameDownloadView(Context context) {
		super(context);
		// -1 until a 406 reply supplies the server version.
		_serverVersion = -1;
		setupViews();
	}
	
	public void startDownload(int id, String lang, String name) {
		_textView.setText(RR.string("startdown"));
		_id = id;
		_lang = lang;
		_name = name;
		EntryActivity.papaya.send(406, id, lang, 
				EntryActivity.instance.getGameCache().getVersion().getLocalVersion(_id, _lang));
		EntryActivity.papaya.registerCmds(this, 406);
	}
	
	private void setupViews() {
		_progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		_progressBar.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		addView(_progressBar);
		_textView = new TextView(getContext());
		_textView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		// Color 0 is transparent, so the bar shows through the text laid over it, both filling the
		// view.
		_textView.setBackgroundColor(0);
		addView(_textView);
	}
	
	public boolean isClose() {
		return _close;
	}
	
	public void setClose(boolean close) {
		_close = close;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void handleServerResponse(Vector<Object> arguments) {
		// Replies to other commands are ignored.
		if (LangUtils.intValue(arguments.get(0)) != 406) return;
		_id = LangUtils.intValue(arguments.get(1));
		_lang = (String)arguments.get(2);
		_serverVersion = LangUtils.intValue(arguments.get(3));
		Vector<Object> arr = (Vector<Object>)arguments.get(4);
		GameCache gameCache = EntryActivity.instance.getGameCache();
		PapayaWebCache webCache = EntryActivity.instance.getWebCache();
		// arr is a flat list of triples (path, flag, size); e.g. ["a.png", 0, 2048, "x.js", 1,
		// 512] describes two files.
		for (int i = 0; i < arr.size(); i += 3) {
			String path = (String)arr.elementAt(i);
			int flag = LangUtils.intValue(arr.elementAt(i+1));
			int downSize = LangUtils.intValue(arr.elementAt(i+2));
			String key = path;
			String uriStr;
			// Flag 1 uses the web prefix and keys the web cache by the full url; any other flag
			// uses the game-resource url. Flag 0 then looks in the game cache, while other flags
			// look in the web cache by path.
			if (flag == 1) {
				uriStr = PapayaConfig.DEFAULT_WEB_PREFIX + path;
			} else {
				uriStr = PapayaConfig.DEFAULT_WEB_GAME_RES + path;
			}
			if (flag == 1) {
				key = uriStr;
			}
			PPYFileDescriptor fd;
			if (flag == 0) {
				fd = gameCache.cacheOrBundleFD(path);
			} else {
				fd = webCache.cacheOrBundleFD(key, path);
			}
			// Size is the only freshness test: a missing file gives -1, and a local size of 2000
			// against a server size of 2048 queues a download.
			int size = fd==null? -1 : fd.length(EntryActivity.instance.getAssets());
			if (size != downSize) {
				PPYUrlRequest request = new PPYUrlRequest();
				request.setUri(WebUtils.createURI(uriStr, null));
				request.setCacheable(false);
				// Every file is saved in the web cache directory under the md5 of its path,
				// whatever its flag.
				request.setSaveFile(new File(webCache.getCacheDir(), IOUtils.md5(path)));
				request.setConnectionType(0);
				request.setDelegate(this);
				_requests.add(request);
				_downloadSize += downSize;
			}
		}
		// The thread starts only when something is queued; otherwise checkFinish reports success
		// at once.
		if (_requests.size() > 0) {
			new Thread(this).start();
			ViewUtils.getHandler().runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					_progressBar.setProgress(0);
					_progressBar.setMax(_downloadSize);
					// Integer division, so 1500 bytes shows "1KB".
					_textView.setText(_downloadSize/1024+"KB to download");
				}
			});
		} else {
			checkFinish();
		}
	}
	
	private void checkFinish() {
		// Called after each file, so it acts only once the last request has left the queue.
		if (_requests.isEmpty()) {
			LogUtils.d("Download finished");
			if (_failedUris.isEmpty()) {
				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						PapayaGameWebActivity.instance().getWebViewController().callJS(
								LangUtils.format("gameDownloaded(%d, '%s', '%s');", _id, 
										WebUtils.escapeJS(_lang), WebUtils.escapeJS(_name)));
						ViewUtils.removeFromSuperView(GameDownloadView.this);
						EntryActivity.instance.getGameCache().getVersion().downloadFinished(_id, _lang, _serverVersion);
						new AlertDialog.Builder(PapayaGameWebActivity.instance()).setMessage(RR.string("downfinish"))
														.setPositiveButton("OK", null).create().show();
					}
				});
			} else {
				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						ViewUtils.removeFromSuperView(GameDownloadView.this);
						EntryActivity.instance.getGameCache().getVersion().downloadFailed(_id, _lang);
						new AlertDialog.Builder(PapayaGameWebActivity.instance()).setMessage("Download failed")
														.setPositiveButton("OK", null).create().show();
					}
				});
			}
			// Unregistering stops later 406 replies from reaching a view that has been removed.
			EntryActivity.papaya.unregisterCmd(this, 406);
		}
	}

	public synchronized void connectionFailed(PapayaUrlConnection connection, int reason) {
		_failedUris.add(connection.getRequest().getUri());
		// Delegate callback: the request leaves the queue and counts as failed.
		_requests.remove(connection.getRequest());
		checkFinish();
	}

	public synchronized void connectionFinished(PapayaUrlConnection connection) {
		int index = _requests.indexOf(connection.getRequest());
		// A request no longer in the queue, such as one run() already took, is ignored.
		if (index == -1) return;
		_requests.remove(index);
		if (connection.getDataLength() > 0) {
			_downloadedSize += connection.getDataLength();
			ViewUtils.getHandler().runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					_progressBar.setProgress(_downloadedSize);
					_textView.setText((_downloadSize-_downloadedSize)/1024+"KB to download");
				}
			});
		}
		checkFinish();
	}

	@Override
	public void run() {
		boolean succ;
		PPYUrlRequest request;
		int prog = 0;
		byte[] buf = new byte[2048];
		// Files are fetched one at a time in queue order until the queue empties or the view is
		// closed.
		while (!_requests.isEmpty() && !_close) {
			request = _requests.remove(0);
			succ = false;
			try {
				HttpURLConnection con = (HttpURLConnection)request.getUri().toURL().openConnection();
				con.setRequestProperty("Connection", "keep-alive");
				if (EntryActivity.papaya.sessionid != null) {
					con.setRequestProperty("papaya-sid", EntryActivity.papaya.sessionid);
				}
				InputStream input = null;
				OutputStream output = null;
				File tmpFile = null;
				try {
					input = con.getInputStream();
					File saveFile = request.getSaveFile();
					// Data goes to a .tmp file first, so the real file appears only after a
					// complete read.
					tmpFile = new File(saveFile.getAbsolutePath() + ".tmp");
					output = new FileOutputStream(tmpFile);
					int len;
					while (!_close) {
						len = input.read(buf);
						if (len == -1) {
							break;
						}
						output.write(buf, 0, len);
						_downloadedSize += len;
						// Progress is posted at most once per 1024 bytes; each full 2048-byte read
						// posts once.
						if (_downloadedSize-prog >= 1024) {
							prog = _downloadedSize;
							ViewUtils.getHandler().runInHandlerThread(new Runnable() {
								@Override
								public void run() {
									_progressBar.setProgress(_downloadedSize);
									_textView.setText((_downloadSize-_downloadedSize)/1024+"KB to download");
								}
							});
						}
					}
					if (!_close) {
						// The old file is deleted first because renameTo may not replace an
						// existing target.
						IOUtils.deleteFile(saveFile);
						succ = tmpFile.renameTo(saveFile);
						ViewUtils.getHandler().runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setProgress(_downloadedSize);
								_textView.setText((_downloadSize-_downloadedSize)/1024+"KB to download");
							}
						});
					}
				} catch (Exception e) {
					LogUtils.e(e, "Error occurred in run() of GameDownloadView");
				} finally {
					IOUtils.close(input);
					IOUtils.close(output);
					// After a successful rename the temp file no longer exists; otherwise its
					// partial data is removed here.
					IOUtils.deleteFile(tmpFile);
				}
			} catch (Exception e) {
				LogUtils.e(e, "Error occurred in run() of GameDownloadView 2");
			}
			// succ stays false after closing, any exception or a failed rename, so each case
			// counts as a failure.
			if (!succ) {
				_failedUris.add(request.getUri());
			}
			checkFinish();
		}
	}
	
}
