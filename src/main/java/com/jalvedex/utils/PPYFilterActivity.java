/*
 * Shows the photo passed in the "image" intent extra, lets the user preview it through twelve
 * native filters, and returns the chosen image's path to the caller. onCreate sets up the cache
 * folders and views. Each filter button renders its output file into TMP_PATH on a worker thread
 * and displays it, and selected records which file the OK button should return. OK sends the
 * rendered file's path, or the original URI string when that file is missing, together with the
 * incoming requestCode. Cancel and back return RESULT_CANCELED.
 */
package com.jalvedex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.RR;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.web.WebCache;

import java.io.File;
import java.util.Vector;

public class PPYFilterActivity extends Activity {
	/**
	 * Id used with showDialog and removeDialog; the code passes the literal 0, which equals this
	 * value.
	 */
	public static final int DIALOG_LOADING	= 0; 
	private ImageView	photoView;
	/**
	 * Parsed from the "image" extra in onCreate; its string form is handed to the native filters
	 * and returned when no filter is chosen.
	 */
	private Uri TMP_PHOTO_URI;

	/**
	 * Copied from the incoming intent, -1 when absent, and echoed back in the OK result so the
	 * caller can match it.
	 */
	private int		requestCode;
	/**
	 * Folder that holds rendered files; callers append names directly, e.g. TMP_PATH +
	 * "filter12.jpg".
	 */
	private String	TMP_PATH;
	/**
	 * Folder passed to the native filters as their last argument; onCreate calls
	 * IOUtils.loadResToSDCard before any filter button can be pressed.
	 */
	private String	RES_PATH;

	static {
		// The libraries load once, when the class is initialized, so fxcn and fxen are bound
		// before onCreate runs.
		System.loadLibrary("opencv_android");
		System.loadLibrary("fx_watermark");
		System.loadLibrary("ImageFilter");
	}
	/**
	 * Called with the filter number from filterNum; afterwards the callers display and return
	 * tmpPath + "filter<n>.jpg". Chosen when the social region is CHINA, otherwise fxen gets the
	 * same arguments.
	 */
	public native void fxcn(String tmpPath, String photoUri, int filterNumber,String resPath);
	public native void fxen(String tmpPath, String photoUri, int filterNumber,String resPath);

	private GridView	filterList;
	/**
	 * Thirteen buttons in layout order: index 0 shows the original photo, and indexes 1 to 12 each
	 * apply one filter.
	 */
	private Vector<ImageButton> buttons;
	/**
	 * Index into filterNum of the chosen filter, or -1 for the original photo; set only by
	 * setButtonsResource and read by the OK button.
	 */
	private int selected;
	/**
	 * Filter numbers for buttons 1 to 12: button i uses filterNum[i-1], e.g. button 1 renders
	 * filter 12 into filter12.jpg.
	 */
	private static final int[] filterNum = {12,10,0,6,24,27,18,25,13,93,71,38};
	/**
	 * Counts filter-button presses on this screen; reported in the OK button's analytics label.
	 */
	private int clickTimes;
	private LayoutInflater inflater;

	public void showLayout() {	//初始化界面
		// The order of these lookups fixes each button's index, which the listeners in
		// prepareButtons and setButtonsResource depend on.
		buttons = new Vector<ImageButton>();
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton1")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton2")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton3")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton4")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton5")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton6")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton7")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton8")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton9")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton10")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton11")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton12")));
		buttons.add((ImageButton) findViewById(RR.id("filterImageButton13")));
		photoView = (ImageView) findViewById(RR.id("filterPhotoCache"));
		if (TMP_PHOTO_URI != null) {
			photoView.setImageURI(TMP_PHOTO_URI);
		}
		// Listeners are attached only after buttons and photoView are filled, since they use both;
		// button 0 then starts selected, which makes selected -1.
		prepareButtons();
		setButtonsResource(0);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GATrackWrapperBase.trackEvent("client_photo_filter", "display_UI", null, 0);
		WebCache cache = CacheManagerBase.getWebCache();
		// Both folders sit in the web cache directory and end with a slash, so file names can be
		// appended without a separator.
		TMP_PATH = cache.getCacheDir().getAbsolutePath() + "/ppy_tmp_image/";
		RES_PATH = cache.getCacheDir().getAbsolutePath() + "/ppy_res_image/";
		// requestWindowFeature must come before setContentView, and the views looked up in
		// showLayout exist only after setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(RR.layoutID("photo_filter"));
		// Parsed before showLayout, so the preview shows the original photo at once.
		TMP_PHOTO_URI = Uri.parse(getIntent().getStringExtra("image"));
		requestCode = getIntent().getIntExtra("requestCode", -1);
		// The native filters write their output into TMP_PATH, so the folder must exist before any
		// filter button is pressed; files rendered from an earlier photo are removed.
		File imageTmpfile = new File(TMP_PATH);
		if(!imageTmpfile.exists()){
			imageTmpfile.mkdirs();
		}else{
			IOUtils.clearDir(imageTmpfile);
		}
		showLayout();
		// A fresh screen starts the analytics click count at zero.
		clickTimes = 0;
		// The loading dialog is shown and dismissed around IOUtils.loadResToSDCard, which runs
		// here on the main thread.
		showDialog(0);
		IOUtils.loadResToSDCard(this);
		dismissDialog(0);
	}


	/**
	 * Lets a filter button skip the native call when its output file is already in TMP_PATH.
	 */
	private boolean isFileExists(String path){
		File imageTmpfile = new File(path);
		return imageTmpfile.exists();
	}
	
	/**
	 * Marks button id as selected and every other button as unselected, and stores id-1 as the
	 * filterNum index: id 0 gives -1 (original), while id 3 gives 2, so OK later returns
	 * filter0.jpg.
	 */
	public void setButtonsResource(int id){
		selected = id-1;
		for(int i=0;i<buttons.size();i++){
			if(i==id){
				buttons.get(i).setSelected(true);
			}
			else buttons.get(i).setSelected(false);
		}
	}
	protected Dialog onCreateDialog(int id) {		//创建一个dialog，用来阻塞图片渲染
		// Only DIALOG_LOADING is built here; it cannot be cancelled, so the user waits until the
		// render thread removes it.
		if (id == DIALOG_LOADING){
			return (new AlertDialog.Builder(this)).setMessage("wait")
			.setCancelable(false).create();
		}
		return super.onCreateDialog(id);
	}
	private void prepareButtons(){		//下面是各种按钮的监听事件
		// OK reports the choice to analytics, then returns a file path and the original
		// requestCode with RESULT_OK.
		ImageView button = (ImageView) findViewById(RR.id("filterbuttonok"));
		 button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 ((ImageView)v).setImageResource(RR.drawableID("filter_ok_focus"));
				 File imageTmpFile = new File(TMP_PATH);
				 // The label includes the number of files now present in TMP_PATH.
				 int tmpFileNum = imageTmpFile.listFiles().length;
				 // selected+1 is added before the empty string, so with selected 2, 3 files and 4
				 // clicks the label is "filter_3_filters_3_times_4"; selected -1 gives
				 // "filter_no_filters_...".
				 String gaLabel = "filter_" + (selected==-1?"no":(selected+1+""))
						 					+ "_filters_" + tmpFileNum
						 					+ "_times_" + clickTimes;
				GATrackWrapperBase.trackEvent("client_photo_filter", "click_button_ok", gaLabel, 0);
				String path = null;
				// With no filter chosen, the path is the original URI string rather than a
				// rendered file.
				if (selected == -1) {
					path = TMP_PHOTO_URI.toString();
				} else {
					path = TMP_PATH + "filter"+filterNum[selected]+".jpg";
				}
				File imgFile = new File(path);
				// When the file is missing, the original photo's URI string is returned instead,
				// still with RESULT_OK.
				if(imgFile.exists()){
					setResult(Activity.RESULT_OK,new Intent().putExtra("path", path)
							.putExtra("requestCode", requestCode));
				    finish();
				}else{
					LogUtils.e("get bitmap error");
					File filterFile = new File(TMP_PATH);
					setResult(Activity.RESULT_OK,new Intent().putExtra("path", TMP_PHOTO_URI.toString())
							.putExtra("requestCode", requestCode));
				    finish();
				}
			}
		});
		button = (ImageView) findViewById(RR.id("filterbuttoncancel"));
		// Cancel returns no data and no requestCode.
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView)v).setImageResource(RR.drawableID("filter_cancel_focus"));
				GATrackWrapperBase.trackEvent("client_photo_filter", "click_button_cancel", null, 0);
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		// Button 0 needs no rendering, so it switches the preview straight back to the original
		// without the dialog or the click count.
		buttons.get(0).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setButtonsResource(0);
				photoView.setImageURI(TMP_PHOTO_URI);
			}
		});
		// Button 1 uses filterNum[0]; setButtonsResource(1) sets selected to 0, so the OK button
		// builds the same file name.
		buttons.get(1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(1);
				final String path = TMP_PATH + "filter"+filterNum[0]+".jpg";
				// A file already rendered in TMP_PATH for this photo is reused, so each filter runs
				// at most once while the screen is open.
				// The filter renders off the main thread, so that the loading dialog shows meanwhile;
				// removeDialog, unlike dismissDialog, passes over a screen turned in the meantime.
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							// The region from the social config chooses between the two native
							// calls; both receive the same arguments.
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[0],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[0],RES_PATH);
							}					
						}
						// View updates must run on the main thread; the preview then loads the
						// rendered file by path, e.g. .../ppy_tmp_image/filter12.jpg.
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Buttons 2 to 12 repeat button 1's flow, with button i rendering filterNum[i-1]; here
		// that is filter 10, written to filter10.jpg.
		buttons.get(2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(2);
				final String path = TMP_PATH + "filter"+filterNum[1]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[1],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[1],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 3: filterNum[2] is 0, so the file is filter0.jpg and selected becomes 2.
		buttons.get(3).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(3);
				final String path = TMP_PATH + "filter"+filterNum[2]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[2],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[2],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 4: filterNum[3] is 6, giving filter6.jpg.
		buttons.get(4).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(4);
				final String path = TMP_PATH + "filter"+filterNum[3]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[3],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[3],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 5: filterNum[4] is 24, giving filter24.jpg.
		buttons.get(5).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(5);
				final String path = TMP_PATH + "filter"+filterNum[4]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[4],RES_PATH);	
							}else{
						
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[4],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 6: filterNum[5] is 27, giving filter27.jpg.
		buttons.get(6).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(6);
				final String path = TMP_PATH + "filter"+filterNum[5]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[5],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[5],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 7: filterNum[6] is 18, giving filter18.jpg.
		buttons.get(7).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(7);
				final String path = TMP_PATH + "filter"+filterNum[6]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[6],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[6],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 8: filterNum[7] is 25, giving filter25.jpg.
		buttons.get(8).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(8);
				final String path = TMP_PATH + "filter"+filterNum[7]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[7],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[7],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 9: filterNum[8] is 13, giving filter13.jpg.
		buttons.get(9).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(9);
				final String path = TMP_PATH + "filter"+filterNum[8]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[8],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[8],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 10: filterNum[9] is 93, giving filter93.jpg.
		buttons.get(10).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(10);
				final String path = TMP_PATH + "filter"+filterNum[9]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[9],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[9],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 11: filterNum[10] is 71, giving filter71.jpg.
		buttons.get(11).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(11);
				final String path = TMP_PATH + "filter"+filterNum[10]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[10],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[10],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
		// Button 12 uses the last entry, filterNum[11], which is 38; adding a button needs a
		// matching filterNum entry at index i-1.
		buttons.get(12).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				clickTimes++;
				setButtonsResource(12);
				final String path = TMP_PATH + "filter"+filterNum[11]+".jpg";
				new Thread() {
					public void run() {
						if(!isFileExists(path)){
							if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA){
								fxcn(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[11],RES_PATH);	
							}else{
								fxen(TMP_PATH, TMP_PHOTO_URI.toString(),filterNum[11],RES_PATH);
							}					
						}
						runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(0);
								photoView.setImageURI(Uri.parse(path));
							}
						});
					}
				}.start();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like cancel; the key event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
