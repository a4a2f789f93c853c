/*
 * Shows one chat photo on its own screen. It reads picId from the launching intent and asks the
 * server for the photo through a UrlRequest, with this activity as its delegate. On success the
 * delegate decodes the bytes, sizes the image view to fit the screen and enables the save button,
 * which writes the bitmap to the device gallery. On failure it shows a toast and closes. Both
 * callbacks post their view work through ViewUtils.runInHandlerThread, and tapping the background
 * closes the screen at any time.
 */
package com.jalvedex.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LargeImageView;
import com.jalvedex.web.UrlRequest;

public class LargeImageActivity extends Activity implements UrlRequest.RequestDelegate {

	RelativeLayout rootLayout;
	private LargeImageView iv;
	private Button button_save;
	ProgressBar progressBar;
	private int picId;
	/**
	 * Stays null until requestFinished decodes the download; updateImage and the save click both
	 * check it first.
	 */
	private Bitmap bitmap;
	
	public LargeImageActivity() {
		this.picId = 0;
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RR.layoutID("chat_large_pic"));
        
        rootLayout = (RelativeLayout) findViewById(RR.id("large_pic"));
        rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LargeImageActivity.this.finish();
			}
        });
        
        Intent intent = getIntent();
	    // Falls back to 0 when the launching intent carries no picId extra.
	    picId = intent.getIntExtra("picId", 0);
	    
        iv = (LargeImageView) findViewById(RR.id("image"));
        iv.setVisibility(View.GONE);
        
	    button_save = (Button) findViewById(RR.id("button_save"));
	    button_save.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(RR.drawableID("chat_save_bg_pressed"));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(RR.drawableID("chat_save_bg"));
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// runs after the pressed background is swapped in.
				return false;
			}

		});
	    button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bitmap != null) {
					// insertImage returns the new image's URI as a string, or null when the insert
					// fails; an empty result is treated as a failed save.
					String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Papaya", "Papaya Chat");
					if (LangUtils.isEmpty(url)) {
					    ViewUtils.showToast(Papaya.getString("chat_saved_failed"), Toast.LENGTH_SHORT);
					}else {
					    ViewUtils.showToast(Papaya.getString("chat_saved"), Toast.LENGTH_SHORT);
					}
				}
			}

		});
	    // Kept unclickable until requestFinished has a bitmap to save.
	    button_save.setClickable(false);
	    
	    progressBar = (ProgressBar) findViewById(RR.id("image_pb"));
	    
        UrlRequest request = new UrlRequest(WebUtils.createURL("chatgroup/getchatphoto?pid=" + picId), true);  
        request.setDelegate(this);  
        request.start(true); 
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Hides the spinner if the activity is destroyed before the download ends.
    	dismissProgress();
    }

    /**
     * Rotation changes the display width and height, so the image is resized against the new
     * bounds.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			updateImage();
		} else {
			updateImage();
		}
	}
    
    private void updateImage(){
    	// nothing to lay out until the image has been loaded
    	if (bitmap == null) {
    		return;
    	}
    	float w = 0;
    	float h = 0;
    	int v;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Vertical margin, passed through ViewUtils.rp, kept free above and below the image;
			// it is 90 in either orientation.
			v = 30 + 60;
		} else {
			v = 30 + 60;
		}
		w = bitmap.getWidth();
		h = bitmap.getHeight();
		int SCREEN_WIDTH =  getWindowManager().getDefaultDisplay().getWidth();
		int SCREEN_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
		LogUtils.w("wwwwwww %d   hhhhh  %s",SCREEN_WIDTH, SCREEN_HEIGHT);
		float bw = w;
		float bh = h;
		
		
		// Scales down by width first, keeping the aspect ratio. For example, with a width bound of
		// 460, a 920x600 bitmap becomes 460x300.
		if (w > SCREEN_WIDTH - ViewUtils.rp(20)) {
			w = SCREEN_WIDTH - ViewUtils.rp(20);
			h = (w / bw) * bh;
		}
		// A second pass scales down by height and can shrink the width further. The image is only
		// ever reduced, never enlarged.
		if (h > SCREEN_HEIGHT - ViewUtils.rp(v)) {
			h = SCREEN_HEIGHT - ViewUtils.rp(v);
			w = (h / bh) * bw;
		}
		LogUtils.w("w = %f,h = %f bw = %f bh = %f",w,h,bw,bh);
		// The centered layout box is ViewUtils.rp(4) larger than the scaled image in each
		// dimension, and the view gets rp(4) padding on each side.
		android.widget.RelativeLayout.LayoutParams details = new android.widget.RelativeLayout.LayoutParams(
				(int) (w + ViewUtils.rp(4)), (int) h + ViewUtils.rp(4));
		details.addRule(RelativeLayout.CENTER_IN_PARENT);
		iv.setPadding(ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4), ViewUtils.rp(4));
		rootLayout.updateViewLayout(iv, details);
    }

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void requestFailed(UrlRequest failRequest, int code) {
		LogUtils.w("get Large Image connection failed code = %d", code);
		// Hides the spinner, reports the failure and closes, since there is no image to show.
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				ViewUtils.showToast(Papaya.getString("chat_block_failed"), Toast.LENGTH_LONG);
				LargeImageActivity.this.finish();
			}
		});
	}

	@Override
	public void requestFinished(UrlRequest finishedRequest) {
		byte[] data = finishedRequest.getData();
		// The bitmap is stored before posting, so the posted Runnable and the save click see it.
		bitmap = ViewUtils.createBitmapFromBytes(data);
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				iv.setImageBitmap(bitmap);
				// Must follow the bitmap assignment, or updateImage returns early without sizing
				// the view.
				updateImage();
				iv.setVisibility(View.VISIBLE);
				button_save.setClickable(true);
				dismissProgress();
			}
		});
	}
}
