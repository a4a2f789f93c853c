/*
 * Saves an image named by a papaya URI into the device's media store, then hands the resulting
 * content URI to the app's Picasa upload. uploadToPicasa takes the image straight from the web
 * cache when it can. Otherwise it queues a download through a PPYUrlRequest whose delegate is this
 * helper, and each pending download keeps its request, base URI and id at the same index in three
 * parallel lists. The connection callbacks repost to the handler thread, do the insert and upload,
 * report to the weakly held delegate, and drop that index from all three lists.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

public class PapayaPicasaHelper implements PapayaUrlConnection.Delegate{
	public interface Delegate {
		public void onPhotoPicasa(URI uri, URI baseUri,String id, boolean success);
	}
	
	private Context _context;
	/**
	 * Held weakly so the helper does not keep the listener alive; getDelegate returns null once
	 * the listener has been collected, and then results are silently dropped.
	 */
	private WeakReference<Delegate> _delegateRef;
	/**
	 * _requests, _baseUris and _ids are parallel: the entry at index i in each belongs to the same
	 * pending download, so every add and remove touches all three together.
	 */
	private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>(4);
	private ArrayList<URI> _baseUris = new ArrayList<URI>(4);
	private ArrayList<String> _ids = new ArrayList<String>(4);
	
	public PapayaPicasaHelper(Context context) {
		super();
		_context = context;
	}
	public void setDelegate(Delegate delegate) {
		if (delegate == null) {
			_delegateRef = null;
		} else {
			_delegateRef = new WeakReference<Delegate>(delegate);
		}
	}
	public Delegate getDelegate() {
		return _delegateRef == null ? null : _delegateRef.get();
	}
	
	/**
	 * Returns 1 when the image was available at once and was uploaded, 0 when a download was
	 * queued and the result will arrive through the delegate, and -1 for an empty string, a URI
	 * that could not be parsed, or a cached image that could not be inserted.
	 */
	public int uploadToPicasa(String uriString, URI baseUri, String id) {
		LogUtils.d("picasa111");
		int ret = -1;
		if (uriString != null && uriString.length() != 0) {
			PPYUrlRequest request = new PPYUrlRequest();
			request.setDelegate(this);
			PapayaWebCache cache = EntryActivity.instance.getWebCache();
			// A non-null descriptor means the cache already holds the image. On null, the
			// request's URI, checked below, tells a download that can be queued (set) from an
			// address that failed to parse (null).
			PPYFileDescriptor fd = cache.fdFromPapayaUri(uriString, baseUri,  request);
			LogUtils.d("picasa222");
			if (fd != null) {  // direct get
				 // The media store insert returns the new content URI as a string, or null when it
				 // fails, and that alone decides between 1 and -1.
				 String imageurl= MediaStore.Images.Media.insertImage(_context.getContentResolver(), ViewUtils.bitmapFromFD(fd, EntryActivity.instance.getAssets()), "Title", "papaya");
				if (imageurl != null) {
					Uri imageuri=Uri.parse(imageurl);
					EntryActivity.papaya.uploadtoPicasa(imageuri);
					ret = 1;
				} else {
					ret = -1;
				}
			} else {
				URI uri = request.getUri(); 
				if (uri != null) { // need to download
					// This adds to the lists under the helper's lock, which the callbacks below
					// take too.
					synchronized (this) {
						_requests.add(request);
						_baseUris.add(baseUri);
						_ids.add(id);
					}
					// Queued only after the lists hold the entry, so a callback that arrives at
					// once still finds its index.
					cache.insertRequest(request);
					ret = 0;
				} else { // failed to parse
					ret = -1;
				}
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	@Override
	public void connectionFailed(final PapayaUrlConnection connection, int statusCode) {
		// Runs on the handler thread; a request not found in _requests (index -1) is ignored, so a
		// callback arriving twice is reported only once.
		ViewUtils.getHandler().runInHandlerThread(new Runnable() {
			public void run() {
				synchronized(PapayaPicasaHelper.this) {
					PPYUrlRequest request = connection.getRequest();
					int index = _requests.indexOf(request);
					if (index >= 0) {
						Delegate delegate = getDelegate();
						if (delegate != null) {
							// The delegate is told before the entry is removed, because the base
							// URI and id are read from the lists at that index.
							delegate.onPhotoPicasa(request.getUri(), _baseUris.get(index), _ids.get(index), false);
						}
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
				byte[]data=connection.getData();
				 // Decoding and inserting happen outside the lock; only the list bookkeeping below
				 // needs it.
				 String imageurl= MediaStore.Images.Media.insertImage(_context.getContentResolver(), BitmapFactory.decodeByteArray(data, 0, data.length), "Title", "papaya");
					
				if (imageurl != null) {
					Uri imageuri=Uri.parse(imageurl);
					EntryActivity.papaya.uploadtoPicasa(imageuri);
				}
				synchronized(PapayaPicasaHelper.this) {
					PPYUrlRequest request = connection.getRequest();
					int index = _requests.indexOf(request);
					if (index >= 0) {
						Delegate delegate = getDelegate();
						if (delegate != null) {
							// Success here means only that the media store insert returned a URI;
							// the outcome of the upload call is not reflected.
							delegate.onPhotoPicasa(request.getUri(), _baseUris.get(index),_ids.get(index), imageurl != null);
						}
						
						_requests.remove(index);
						_baseUris.remove(index);
						_ids.remove(index);

						
					}
				}
			}
		
		});
		
	}

}
