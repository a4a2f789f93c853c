/*
 * Plays a sound record named by a server path, first downloading it into the web cache when no
 * cached file exists. The cache key is pre_key followed by the path, both when startDownload
 * checks the cache and when requestFinished saves the data, so a later call for the same path
 * plays from disk. The optional DownloadFinishedDelegate gets onFinished when
 * SoundRecord.PlayMusic returns a positive value, and onFailed otherwise or when the request
 * fails.
 */
package com.jalvedex.web;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SoundRecord;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadRecordRequest implements UrlRequest.RequestDelegate {

	private DownloadFinishedDelegate downloadDelegate = null;
	/**
	 * Prefix of every cache key; the path "/r/1" gives the key "papaya_record/r/1".
	 */
	public final static String pre_key = "papaya_record";
	
	private UrlRequest currentRequest = null;
	public void setDelegate(DownloadFinishedDelegate  delegate){
		this.downloadDelegate = delegate;
	}
	
	/**
	 * After this, a running download is still saved, but no callback fires and the file is not
	 * played.
	 */
	public void cancelDelegate(){
		downloadDelegate = null;
	}
	
	public interface DownloadFinishedDelegate {
		public void onFinished();
		public void onFailed();
	}
	
	public void requestFailed(UrlRequest request, int statusCode) {
		if (downloadDelegate != null) {
			downloadDelegate.onFailed();
		}
		LogUtils.w("downloadconnection Faild! statuscode = %s",statusCode);
	}

	public void requestFinished(UrlRequest request) {
		if(LogUtils.D) LogUtils.d("connection finished url %s", request.getUrl().toString());
		String url_whole = request.getUrl().toString();
		WebCache cache = CacheManagerBase.getWebCache();
		FileOutputStream outputStream = null;
		File file = null;
		try {
			// Cutting DEFAULT_WEB_HOST's length off the request URL gives back the path passed to
			// startDownload, because that URL was built as DEFAULT_WEB_HOST + path; the key then
			// equals the one startDownload checked.
			String str = pre_key+url_whole.substring(PapayaConfigBase.DEFAULT_WEB_HOST.length());
			if(LogUtils.D) LogUtils.d("substing url %s", str);
            file = cache.getCacheFile(str);
            IOUtils.mkdirs(file);
            outputStream = new FileOutputStream(file);
            outputStream.write(request.getData());
        } catch (IOException e) {
        	// A failed write triggers a free-space check before the error is logged.
        	SysUtils.checkFreeSpace(Papaya.getApplicationContext());
        	LogUtils.e(e, "download record error!");
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                // Playing happens in finally, after the stream is closed, and only with a
                // delegate; the return value of PlayMusic chooses between onFinished and onFailed.
                if(file != null && downloadDelegate!= null){
                	if (SoundRecord.PlayMusic(file) > 0) {
						downloadDelegate.onFinished();
					}else{
						downloadDelegate.onFailed();
					}
                }
            } catch (IOException e) {
            	LogUtils.e(e, "save record io error!!");
            } 
        }
	}
	public void startDownload(String temp){
		if (LogUtils.D)
			LogUtils.d("start downloadRecord url = %s",temp);
		WebCache cache = CacheManagerBase.getWebCache();
		String str = pre_key+temp;
		File checkFile = cache.getCacheFile(str);
		if (LogUtils.D) {
			LogUtils.d("create file %s",checkFile.getAbsolutePath());
		}
		// Only a missing cache file starts a download; an existing file is played at once on the
		// calling thread.
		if(!checkFile.exists()){
			if (LogUtils.D) {
				LogUtils.d("if file is not exist");
			}
			currentRequest = new UrlRequest(WebUtils.createURL(PapayaConfigBase.DEFAULT_WEB_HOST + temp), true);
			currentRequest.setDelegate(this);
			currentRequest.start(true);
			if(LogUtils.D) LogUtils.d("start request url = %s",currentRequest.getUrl());
		}else{
			if (LogUtils.D) {
				LogUtils.d("if file is exist,play music");
			}
			if(downloadDelegate != null){
             	if (SoundRecord.PlayMusic(checkFile) > 0) {
					downloadDelegate.onFinished();
				}else{
					downloadDelegate.onFailed();
				}
			}
		}
		
	}

}
