/*
 * Web activity that opens a payment page produced by a PPYSingleUsePipeline. onCreate starts a
 * background thread that polls the pipeline once a second for up to ten seconds. Once the pipeline
 * reports init finished, the page URL is loaded; otherwise a dialog posted to the handler thread
 * reports the failure, and its button finishes the activity.
 */
package com.jalvedex.payment;

import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvedex.amazon.PPYSingleUsePipeline;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.ExternalWebActivity;

import java.util.HashMap;

public class AmazonActivity extends ExternalWebActivity {
	String url;
	HashMap<String, Object> params = new HashMap<String, Object>();
	/**
	 * Poll counter used by the background thread; it caps waiting at ten one-second sleeps.
	 */
	private int co = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAmazon();
	}

	public void initAmazon() {
		final PPYSingleUsePipeline single = new PPYSingleUsePipeline();
		new Thread() {

			@Override
			public void run() {
				try {
					while(!single.isInitFinish() && co < 10){
						co++;
						Thread.sleep(1000);
					}
					if(single.isInitFinish()){
						url = single.getUrl();
						loadUrl(url);
					}else{
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								new CustomDialog.Builder(AmazonActivity.this)
								.setTitle("Warning").setMessage("Init Amazon Payment Failed!")
	                            .setPositiveButton("Return", new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                	AmazonActivity.this.finish();
	                                }
	                            }).show();
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}.start();
	}


}
