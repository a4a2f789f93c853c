/*
 * Saves images to the device gallery through MediaStore. saveToPictures first asks the web cache
 * for a local file and saves at once if one exists; otherwise it queues a download and records the
 * request, base URI and photo id at the same index of three parallel lists. When the download
 * finishes or fails, the callback posts to the handler thread, finds the index by request,
 * notifies the weakly held delegate and removes the three entries together. The lists are guarded
 * by synchronizing on the helper.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

public class PPYPhotoHelper implements PapayaUrlConnection.Delegate {

	public static interface Delegate {
		/**
		 * Callback function for result of connection
		 * 
		 * @param uri
		 *            The uri for which was the request
		 * @param baseUri
		 *            Base uri for the original
		 * @param photoId
		 * @param success
		 *            If the request finished successfully
		 */
		public void onPhotoSaved(URI uri, URI baseUri, String photoId, boolean success);
	}

	/**
	 * Held weakly so the helper does not keep its delegate alive; once it is collected, results
	 * are dropped without notice.
	 */
	private WeakReference<PPYPhotoHelper.Delegate> _delegateRef;
	private Context _context;
	// Current pending requests
	private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>(4);
	// The baseUris corresponding to the pending requests
	private ArrayList<URI> _baseUris = new ArrayList<URI>(4);
	/**
	 * Index i of all three lists describes the same pending download, so entries are added and
	 * removed together under the lock or they would drift apart.
	 */
	private ArrayList<String> _ids = new ArrayList<String>(4);

	public PPYPhotoHelper(Context context) {
		_context = context;
	}

	public void setDelegate(PPYPhotoHelper.Delegate delegate) {
		if (delegate == null)
			_delegateRef = null;
		else
			_delegateRef = new WeakReference<Delegate>(delegate);
	}

	public PPYPhotoHelper.Delegate getDelegate() {
		return _delegateRef == null ? null : _delegateRef.get();
	}

	/**
	 * Try saving the specified urlString without requesting from internet
	 * 
	 * @param urlString
	 * @param baseURI
	 * @return -1 if unable to save, 1 if save succeeded, 0 if requesting from the internet
	 */
	public int saveToPictures(String urlString, URI baseURI, String photoId) {
		// -1 also covers a null or empty urlString and the case where the cache neither finds a
		// file nor fills in the request's URI.
		int ret = -1;
		if (urlString != null && urlString.length() != 0) {
			PPYUrlRequest request = new PPYUrlRequest();
			request.setDelegate(this);
			PapayaWebCache cache = EntryActivity.instance.getWebCache();
			// The request is passed in, and a URI set on it afterwards is what decides that a
			// download gets queued.
			PPYFileDescriptor fd = cache.fdFromPapayaUri(urlString, baseURI, request);
			if (fd != null) {
				MediaStore.Images.Media.insertImage(_context.getContentResolver(), ViewUtils.bitmapFromFD(fd,
						EntryActivity.instance.getAssets()), "Title", "papaya");
				ret = 1;
			} else if (request.getUri() != null) {
				// Recorded before insertRequest so a download that finishes quickly still finds
				// its entry.
				synchronized (this) {
					_requests.add(request);
					_baseUris.add(baseURI);
					_ids.add(photoId);
				}
				cache.insertRequest(request);
				ret = 0;
			}
		}
		return ret;
	}

	// Delegate implementation

	@Override
	public void connectionFailed(final PapayaUrlConnection connection, int statusCode) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				synchronized (PPYPhotoHelper.this) {
					PPYUrlRequest request = connection.getRequest();
					int index = _requests.indexOf(request);
					if (index >= 0) {
						Delegate delegate = getDelegate();
						if (delegate != null)
							delegate.onPhotoSaved(request.getUri(), _baseUris.get(index), _ids.get(index), false);
						_requests.remove(index);
						_baseUris.remove(index);
						_ids.remove(index);
					}
				}
			}
		});
	}

	@Override
	public void connectionFinished(final PapayaUrlConnection connection) {
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// The image is written to the gallery before the lookup, so it is saved even when
				// the request is not in the list.
				byte[] data = connection.getData();
				MediaStore.Images.Media.insertImage(_context.getContentResolver(),
						BitmapFactory.decodeByteArray(data, 0, data.length), "Title", "papaya");
				synchronized (PPYPhotoHelper.this) {
					PPYUrlRequest request = connection.getRequest();
					int index = _requests.indexOf(request);
					// An index of -1 means the request is not tracked, and no result is reported.
					if (index >= 0) {
						Delegate delegate = getDelegate();
						if (delegate != null)
							delegate.onPhotoSaved(request.getUri(), _baseUris.get(index), _ids.get(index), true);
						_requests.remove(index);
						_baseUris.remove(index);
						_ids.remove(index);
					}
				}
			}
		});
	}

}
