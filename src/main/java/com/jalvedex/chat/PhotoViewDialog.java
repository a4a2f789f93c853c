/*
 * Shows one photo fetched by URL inside an alert dialog with a single close button. onCreate
 * inflates the layout with the spinner shown and the image hidden, and it must run before
 * loadRequest, which touches both views. loadRequest shows the photo at once when the web cache
 * already has a local file descriptor for it. Otherwise it queues a request with this dialog as
 * the delegate. connectionFinished and connectionFailed post their view changes through the
 * ViewUtils handler, and _request tracks the single request still pending.
 */
package com.jalvedex.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaWebCache;

public class PhotoViewDialog extends AlertDialog implements DialogInterface.OnClickListener,
		PapayaUrlConnection.Delegate {
	private ImageView _photo;
	private ProgressBar _progress;

	public PhotoViewDialog(Context context) {
		super(context);
	}

	public PhotoViewDialog(Context context, int theme) {
		super(context, theme);
	}

	public PhotoViewDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * The one request still waiting on the cache, or null when none is pending; loadRequest
	 * cancels it before starting another.
	 */
	private PPYUrlRequest _request;

	public void loadRequest(String url) {
		_photo.setImageBitmap(null);
		if (url != null) {
			PapayaWebCache cache = EntryActivity.instance.getWebCache();
			// Detaching the delegate before removing the old request stops a late callback from
			// replacing the photo just asked for.
			if (_request != null) {
				_request.setDelegate(null);
				cache.removeRequest(_request);
			}
			_request = new PPYUrlRequest();
			PPYFileDescriptor fd = cache.fdFromPapayaUri(url,null,_request);
			// A non-null descriptor means a local copy exists, so the image is decoded now and no
			// request is left pending.
			if (fd != null) {
				_progress.setVisibility(View.GONE);
				_photo.setVisibility(View.VISIBLE);
				_photo.setImageBitmap(ViewUtils.bitmapFromFD(fd,
						EntryActivity.instance.getAssets()));
				_request = null;
			} else {
				_request.setDelegate(this);
				_request.setCacheable(true);
				cache.insertRequest(_request);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getContext());
		final View photoView = factory.inflate(RR.layout("photoview"), null);
		photoView.setBackgroundColor(0xffffff);
		_photo = (ImageView) photoView.findViewById(RR.id("photo"));
		_photo.setVisibility(View.GONE);
		_progress = (ProgressBar) photoView.findViewById(RR
				.id("progress"));
		_progress.setVisibility(View.VISIBLE);
		// The view and button are set before super.onCreate so AlertDialog includes them when it
		// builds its layout.
		setView(photoView);
		setButton(EntryActivity.instance.getString(RR
				.string("close")), this);
		super.onCreate(savedInstanceState);
	}

	public void onClick(DialogInterface dialog, int which) {
		// Closes by removing dialog 2 from PapayaChatActivity's parent rather than through dismiss, so
		// the dialog is rebuilt on its next show.
		PapayaChatActivity.instance.getParent().removeDialog(2);
	}

	public void connectionFailed(PapayaUrlConnection connection, int statusCode) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			public void run() {
				_progress.setVisibility(View.GONE);
				_request = null;
			}
		});
	}

	public void connectionFinished(PapayaUrlConnection connection) {
		final byte[] data = connection.getData();
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			public void run() {
				_progress.setVisibility(View.GONE);
				_photo.setVisibility(View.VISIBLE);
				// decodeByteArray returns null on undecodable data, and the view is then left
				// empty.
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (b != null) {
					// The image view is sized to the bitmap's width and height in pixels.
					_photo.setLayoutParams(new FrameLayout.LayoutParams(b.getWidth(), b
							.getHeight()));
					_photo.setImageBitmap(b);
				}
			}
		});
	}
}
