/*
 * Hands an image to an external uploader activity, either at once from the web cache or after
 * downloading it first. On a cache hit, uploadToPicasa decodes the cached file, inserts it into
 * MediaStore and fires a SEND intent with the new content URI. On a miss, it queues the UrlRequest
 * in three parallel lists, along with its base URI and photo id, and starts the request.
 * requestFinished or requestFailed later finds the request by index, reports to the weakly held
 * Delegate, and removes the entry at that same index from all three lists.
 */
package com.jalvedex.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PicasaHelper implements UrlRequest.RequestDelegate, MainThreadCallback
{
  /**
   * Called only for queued downloads, never for cache hits; success is true only when the
   * downloaded image was inserted into MediaStore.
   */
  public static interface Delegate 
  {
    public void onPhotoPicasa(URL reqeustUrl, URL baseUri, String id, boolean success);
  }
  
  private Context _context;
  /**
   * Held weakly so this helper does not keep the delegate alive; getDelegate returns null once it
   * has been collected.
   */
  private WeakReference<Delegate> _delegateRef;  
  /**
   * The three lists are parallel: index i in each belongs to the same pending download. They are
   * always added to and removed from together while holding the lock on this.
   */
  private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>(4);
  private ArrayList<URL> _baseUris = new ArrayList<URL>(4);
  private ArrayList<String> _ids = new ArrayList<String>(4);  
    
  public PicasaHelper(Context context)
  {
    _context = context;
  }
  
  public void setDelegate(Delegate delegate)
  {
    if (delegate == null)
      _delegateRef = null;
    else 
      _delegateRef = new WeakReference<Delegate>(delegate);
  }
  
  public @CheckForNull Delegate getDelegate()
  {
    return _delegateRef == null ? null : _delegateRef.get();
  }  
  
  /**
   * Returns 1 if the image was cached and handed to Picasa, 0 if it is being downloaded, -1 otherwise.
   */
  public int uploadToPicasa(final String relativeUrlString, URL baseURI, String photoId)
  {
	  int rVal = -1;
	  // A null or empty URL returns -1 without showing any message.
	  if (relativeUrlString != null && relativeUrlString.length() != 0) 
	  {
		if (!SysUtils.supportPicasa()) 
			ViewUtils.showToast("Google Picasa is not supported on your device.", Toast.LENGTH_SHORT);
		else 
		{		
			UrlRequest request = new UrlRequest();
			request.setDelegate(this);
			WebCache cache = CacheManagerBase.getWebCache();
			// The request passed in matters only when no descriptor comes back; then its URL
			// decides whether a download is queued.
			CacheFileDescriptor fd =  cache.fdFromPapayaUri(relativeUrlString, baseURI, request);
			if (fd != null) 
			{
				String imageURI = MediaStore.Images.Media.insertImage(_context.getContentResolver(), ViewUtils.bitmapFromFD(fd), 
		    	        "Title", "papaya");
				// insertImage returns null when the insert fails; the result then stays -1 and no
				// intent is sent.
				if (imageURI != null)
				{
					Uri imageuri = Uri.parse(imageURI);
					uploadtoPicasa(imageuri);
					rVal = 1;
				}
			}
			else 
			{
          URL reqUrl = request.getUrl();    
          if (reqUrl != null) 
          {
            // Entries are added under the same lock the callbacks use, and before start, so a
            // callback that fires quickly can still find its index.
            synchronized (this)
            {
              _requests.add(request);
              _baseUris.add(baseURI);
              _ids.add(photoId);              
            }
            request.start(true);
            rVal = 0;
          }
			}
		}
	}
	return rVal;
  }
  
  @Override
  public synchronized void requestFailed(UrlRequest request, int reason)
  {
    // A request that is not in the list gives index -1 and is ignored.
    int index = _requests.indexOf(request);
    if (index >= 0)
    {
      Delegate delegate = getDelegate();
      if (delegate != null)      
        delegate.onPhotoPicasa(request.getUrl(), _baseUris.get(index), _ids.get(index), false);
      _requests.remove(index);
      _baseUris.remove(index);
      _ids.remove(index);      
      
    }
    
  }

  @Override
  public void requestFinished(UrlRequest request)
  {
	  synchronized (this) 
	  {
		  byte[] bytes = request.getData();

		  // The delegate's success flag depends only on whether MediaStore accepted the decoded
		  // bitmap; the uploader intent is sent only in that case.
		  Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); 
		  String imageURI = MediaStore.Images.Media.insertImage(_context.getContentResolver(), b, 
		    	        "Title", "papaya");
		  if (imageURI != null)
		  {
		    Uri imageuri = Uri.parse(imageURI);
		    uploadtoPicasa(imageuri);
		  }
		  
		  synchronized (this) 
		  {
		    int index = _requests.indexOf(request);
		    if (index >= 0)
		    {
		      Delegate delegate = getDelegate();
		      if (delegate != null)
		        delegate.onPhotoPicasa(request.getUrl(), _baseUris.get(index), _ids.get(index), imageURI != null);
		      _requests.remove(index);
		      _baseUris.remove(index);
		      _ids.remove(index);
		    }    
		  }
	  }
  }
  
  /**
   * The explicit component routes the SEND intent to one specific uploader activity, and the read
   * grant lets it open the content URI. The MIME type is always image/jpeg.
   */
  public void uploadtoPicasa(Uri imageURI) 
  {
	Intent picasaupload = new Intent(Intent.ACTION_SEND);
	picasaupload.setType("image/jpeg");
	picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
	picasaupload.putExtra(Intent.EXTRA_STREAM,imageURI);
	picasaupload.setComponent(new ComponentName("com.google.android.apps.uploader", "com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
	PPYActivityManager.startActivity(picasaupload);
  }
}
