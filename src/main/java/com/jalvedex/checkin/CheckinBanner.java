/*
 * Shows a floating check-in banner in its own system-alert window at the top right, tagged with
 * the static current and previous package names. On attach it plays an enter animation that
 * reveals a close button. After the show length, or on a tap, an exit animation runs and then
 * either removes the banner or replaces it with a small progress window. A tap logs the click and,
 * on a background thread, reads a stored credential file; with no token it asks the handler to
 * show a login dialog, otherwise it sends the check-in request. Each handler callback clears the
 * in-progress flag, removes the banner and reports the outcome.
 */
package com.jalvedex.checkin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.File;

public class CheckinBanner extends FrameLayout {

	/**
	 * Shared by every banner; set through the static setters and read when logging events and
	 * building the check-in URL.
	 */
	private static String currentPackage;
	private static String prevPackage;

	/**
	 * Time of the latest show(); the delayed exit in show() compares against it so that an older
	 * timer cannot close a newer showing.
	 */
	private long time = System.currentTimeMillis();
	/**
	 * Set on the first tap so that later taps in the same showing do nothing; it is reset when the
	 * view leaves its window.
	 */
	private boolean touched = false;
	/**
	 * True from a tap until a handler callback; the end of the exit animation reads it to choose
	 * between the progress window and removal.
	 */
	private boolean isChecking_in = false;
	private WindowManager wm;
	private Context context;
	private ImageView background_img;
	private ImageView closeImage;
	private Drawable background_drawable;
	private Drawable background_drawable_clicked;
	private CheckinUtil.CheckinHandler handler;
	private ProgressDialog pd;
	private Animation enterAnim;
	private Animation exitAnim;

	public CheckinBanner(Context context) {
		super(context);
		// Each callback clears isChecking_in and removes the banner immediately, not posted,
		// before it reports the result.
		handler = new CheckinUtil.CheckinHandler(context){

			@Override
			protected void dismissProgressDialog() {
				isChecking_in = false;
				hide(false);
				dismissProgressBar();
			}

			@Override
			protected void login(String appName, String url) {
				isChecking_in = false;
				hide(false);
				displayLoginDialog(appName, url);
			}

			@Override
			protected void connectionFailed() {
				isChecking_in = false;
				hide(false);
				Toast.makeText(getContext(),
						RR.stringID("checkin_connection_fail"),
						Toast.LENGTH_LONG).show();
			}

			@Override
			protected void checkinFailed() {
				isChecking_in = false;
				hide(false);
				Toast.makeText(getContext(),
						RR.stringID("checkin_fail"),
						Toast.LENGTH_LONG).show();
			}

			@Override
			protected void noConnection() {
				isChecking_in = false;
				hide(false);
				Toast.makeText(getContext(),
						RR.stringID("checkin_noconnection"),
						Toast.LENGTH_LONG).show();
			}

			@Override
			protected void errorResponse(int errCode, String errString) {
				isChecking_in = false;
				hide(false);
				// The localized template is filled with the error code and text that the handler
				// passes in.
				Toast.makeText(
						getContext(),
						LangUtils.format(
								getContext().getString(
										RR.stringID("checkin_connection_error")), errCode, errString),
						Toast.LENGTH_LONG).show();
			}
		};


		this.context = context;
		initViews(context);
		initAnims();
		pd = new ProgressDialog(context);
	}

	/**
	 * Both animations are looked up by name in the host package's anim resources through
	 * getIdentifier, so those resources must exist there.
	 */
	void initAnims() {
		enterAnim = AnimationUtils.loadAnimation(getContext(), getResources().getIdentifier(
				"ppy_checkinbanner_anim1", "anim", getContext().getPackageName()));
		// Keeps the banner at its entered position after the animation finishes, instead of
		// snapping back.
		enterAnim.setFillAfter(true);
		enterAnim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The close button only becomes visible once the banner has fully entered.
				closeImage.setVisibility(View.VISIBLE);
			}
		});
		exitAnim = AnimationUtils.loadAnimation(getContext(), getResources().getIdentifier(
				"ppy_checkinbanner_anim2", "anim", getContext().getPackageName()));
		exitAnim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				closeImage.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After a tap the banner gives way to the progress window; after a timeout it is
				// removed through the posted hide.
				if(isChecking_in)
					displayProgressBar();
				else
					hide();
			}
		});
	}

	void initViews(Context ctx) {
		// RR must be set up before any of the RR id lookups below.
		RR.setup(ctx);
		background_img = new ImageView(getContext());
		background_drawable = getContext().getResources().getDrawable(RR.drawableID("checkin_banner"));
		background_drawable_clicked = getContext().getResources().getDrawable(RR.drawableID("checkin_banner_click"));
		background_img.setImageDrawable(background_drawable);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(background_img, lp);
		background_img.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // A press darkens the image with a translucent grey overlay and a release clears
				 // it. Only the first release starts check-in. Other actions return false so they
				 // reach other handlers.
				 if (event.getAction() == MotionEvent.ACTION_DOWN) {  
					 background_img.setColorFilter(Color.argb(50, 12, 12, 12), PorterDuff.Mode.SRC_ATOP);  
			        } else if (event.getAction() == MotionEvent.ACTION_UP) {  
			        	background_img.clearColorFilter();
			        	if(!touched)
			        	{
							// Logs the click, hides the close button, and switches to the clicked
							// artwork. It then sets the check-in flag before the exit animation is
							// posted, so the animation's end shows the progress window.
							PPYCheckinEventDB.getDBInstance().bannerClicked(currentPackage);
			        		touched = true;
			        		closeImage.setVisibility(View.GONE);
			        		GATrackWrapper.trackEvent("client_checkin2_banner", "click_checkin", getCurrentPackage(), 1);
			        		background_img.setImageDrawable(background_drawable_clicked);
			        		isChecking_in = true;
			        		// Posted so that the animation starts after this touch event has been
			        		// handled.
			        		post(new Runnable(){

								@Override
								public void run() {
									background_img.startAnimation(exitAnim);
								}
			        			
			        		});
							// Reading the credential file and sending the request both run off the
							// UI thread.
							new Thread(new Runnable() {

										@Override
										public void run() {
											String checkinURL = LangUtils.format(
													"static_games?",
													getCurrentPackage(), getPrevPackage());
											String access_token = null;
											try {
												File file = new File(
														Papaya.getApplicationContext().getFilesDir(),
														CheckinConfig.FILE_CREDENTIAL);
												// A missing or empty credential file leaves
												// access_token null, which counts as not signed in;
												// other read exceptions are ignored with the same
												// result.
												if (file.exists() && file.length() > 0)
													access_token = LangUtils.utf8String(
															IOUtils.dataFromFile(file), null);
											} catch (NullPointerException e) {
												// Ends the thread without sending any message to the
												// handler.
												return;
											} catch (Exception e) {
											}
											// The user is not signed in yet
											if (LangUtils.isEmpty(access_token))
											{
												dismissProgressBar();
												// Message 3 carries the resolved app name in its
												// data bundle and the check-in URL as obj.
												Message msg = handler.obtainMessage(3);
												Bundle data = new Bundle();
												data.putString("appname",CheckinUtil.resolveAppName(getContext(), getCurrentPackage()));
												msg.setData(data);
												msg.obj = checkinURL;
												handler.sendMessage(msg);
												return;
											}
											// With a token, sending the request and handling its
											// reply are delegated to CheckinUtil, which reports
											// back through handler.
											sendCheckinRequest(access_token,
													getCurrentPackage(), checkinURL);
										}

									}).start();
			        	}
			        } else {  
			        	return false;
			        }  
				return true;
			}
			
		});

		closeImage = new ImageView(getContext());
		closeImage.setImageResource(RR.drawableID("checkin_banner_close"));
		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Pins the close button to the banner's top-right corner, over the background image.
		lp1.gravity = Gravity.RIGHT | Gravity.TOP;
		addView(closeImage, lp1);

		closeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hide(false);
				// Closing removes the banner at once, records the close, and opens a
				// non-cancelable confirmation dialog (type 2) with the same check-in URL a tap
				// would use.
				PPYCheckinEventDB.getDBInstance().bannerClosed(currentPackage);
				GATrackWrapper.trackEvent("client_checkin2_banner", "click_close", getCurrentPackage(), 1);
				CheckinDialog exit_dialog = new CheckinDialog(getContext(),
						2, getCurrentPackage());
				exit_dialog
						.setTitle(RR.stringID("checkin_confirmclose"));

				exit_dialog.setCheckinURL(LangUtils.format(
						"static_games?", getCurrentPackage(), getPrevPackage()));
				exit_dialog.setCancelable(false);
				exit_dialog.show();
			}

		});
		closeImage.setVisibility(View.INVISIBLE);
	}
	/**
	 * length is in milliseconds. If the view is already attached it is removed first, so addView
	 * is never called on an attached view; nothing is added when context is null. The delayed
	 * check plays the exit animation only if no newer show() has reset time. Example: show(5000)
	 * at t=0 and then show(5000) at t=3000: the first timer fires at 5000, sees 5000-3000=2000 <
	 * 5000, and does nothing.
	 */
	public void show(final long length) {
		setVisibility(View.VISIBLE);
		if (getParent() != null)
			hide(false);
		if (context != null) {
			if (wm == null)
				wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams param = getWmParams();
			time = System.currentTimeMillis();
			param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			wm.addView(this, param);
			postDelayed(new Runnable() {

				@Override
				public void run() {
					long curtime = System.currentTimeMillis();
					if (curtime - time >= length) {
						background_img.startAnimation(exitAnim);
					}
				}

			}, length);
		}
	}
	@Override
    protected void onDetachedFromWindow() {
		// Restores the idle state so that the next show starts fresh: untouched, default artwork,
		// no filter or animation, and the close button hidden.
		touched = false;
		background_img.clearColorFilter();
		background_img.clearAnimation();
		background_img.setVisibility(View.VISIBLE);
		background_drawable.setVisible(true, true);
		background_drawable.setAlpha(0xfe);
		background_drawable_clicked.setVisible(true, true);
		background_img.setImageDrawable(background_drawable);
		closeImage.setVisibility(View.INVISIBLE);
		closeImage.setClickable(true);
        super.onDetachedFromWindow();
    }
    /**
     * With post true the removal runs later from the view's message queue; with false it happens
     * immediately. In both cases nothing happens when the view is not attached, and the window
     * manager is fetched lazily from the stored context.
     */
    private void hide(boolean post) {
    	if(post)
    	{
		    post(new Runnable(){
		
				@Override
				public void run()
				{
					if (wm == null)
						wm = (WindowManager) CheckinBanner.this.context
								.getSystemService(Context.WINDOW_SERVICE);
					if (getParent() != null)
					{
					    wm.removeView(CheckinBanner.this);
					}
				}
			
	    	});
    	}
    	else
    	{
			if (wm == null)
				wm = (WindowManager) CheckinBanner.this.context
						.getSystemService(Context.WINDOW_SERVICE);
			if (getParent() != null)
			{
			    wm.removeView(CheckinBanner.this);
			}
    	}
    }

	/**
	 * Always posts; it is called from the exit animation's end callback.
	 */
	public void hide() {
		hide(true);
	}


	@Override
	protected void onAttachedToWindow() {
		// Every attach logs a display event and records the banner as shown, before the enter
		// animation is posted.
		GATrackWrapper.trackEvent("client_checkin2_banner", "display", getCurrentPackage(), 1);
		PPYCheckinEventDB.getDBInstance().bannerShown(getCurrentPackage());
		super.onAttachedToWindow();
		post(new Runnable(){

			@Override
			public void run() {
				// Resets the alpha and the animation so that a banner shown again animates in from
				// the start.
				background_drawable.setAlpha(0xff);
				enterAnim.reset();
				background_img.startAnimation(enterAnim);
			}
			
		});
	}

	/**
	 * Wraps its content at the top right, inset 2% horizontally and 5% vertically. It is not
	 * focusable and not touch-modal, so touches outside the banner go to the windows behind it.
	 */
	WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams param = new WindowManager.LayoutParams();
		param.height = WindowManager.LayoutParams.WRAP_CONTENT;
		param.width = WindowManager.LayoutParams.WRAP_CONTENT;
		param.horizontalMargin = 0.02f;
		param.verticalMargin = 0.05f;
		param.gravity = Gravity.RIGHT | Gravity.TOP;
		param.format = PixelFormat.TRANSLUCENT;
		param.windowAnimations = getAnim();
		param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		return param;
	}
	private int getAnim() {
		// The platform fade-out is used as the window animation when the banner window is added or
		// removed.
		return android.R.anim.fade_out;
	}
	public static String getCurrentPackage() {
		return currentPackage;
	}

	public static void setCurrentPackage(String currentPackage) {
		CheckinBanner.currentPackage = currentPackage;
	}

	public static String getPrevPackage() {
		return prevPackage;
	}
	public static void setPrevPackage(String prevPackage) {
		CheckinBanner.prevPackage = prevPackage;
	}
	
	/**
	 * Small overlay showing a progress image, inset 6% from the right, further than the banner.
	 * Its animation starts once it is attached and is cleared on detach. show() removes any
	 * existing attachment before adding it again.
	 */
	protected static class ProgressDialog extends FrameLayout {
		WindowManager wm;
		AnimationDrawable ad;

		private ImageView iv;
		Context context;
		Animation anim;
		ProgressDialog(Context context) {
			super(context);
			this.context = context;
			initViews();
		}

		void initViews() {
			iv = new ImageView(context);
			iv.setImageResource(RR.drawableID("checkin_progress"));
			addView(iv, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			anim = AnimationUtils.loadAnimation(context, getResources()
					.getIdentifier("ppy_checkin_progress_anim", "anim",
							getContext().getPackageName()));
		}

		public void show() {
			LogUtils.i("progress dialog showing!");
			if (context != null) {
				if (wm == null)
					wm = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
				if (getParent() != null)
					wm.removeView(this);
				WindowManager.LayoutParams param = getWmParams();
				param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				wm.addView(this, param);
			}
		}

		WindowManager.LayoutParams getWmParams() {
			WindowManager.LayoutParams param = new WindowManager.LayoutParams();
			param.height = WindowManager.LayoutParams.WRAP_CONTENT;
			param.width = WindowManager.LayoutParams.WRAP_CONTENT;
			param.horizontalMargin = 0.06f;
			param.verticalMargin = 0.05f;
			param.gravity = Gravity.RIGHT | Gravity.TOP;
			param.format = PixelFormat.TRANSLUCENT;
			param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
			return param;
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			post(new Runnable(){

				@Override
				public void run() {
					iv.startAnimation(anim);	
				}
				
			});

		}

		@Override
		protected void onDetachedFromWindow() {
			post(new Runnable(){

				@Override
				public void run() {
					iv.clearAnimation();	
				}
			});
		}

		public void hide() {
			if (wm == null)
				wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
			if (getParent() != null)
				wm.removeView(this);
		}
	}
	/**
	 * Removes the banner immediately and shows the progress window in its place.
	 */
	private void displayProgressBar() {
		hide(false);
		pd.show();
	}
	private void dismissProgressBar()
	{
		pd.hide();
	}

	private void displayLoginDialog(String appname, String dialog_url) {
		CheckinDialog cd = new CheckinDialog(getContext(),
				0, appname);
		cd.setCheckinURL(dialog_url);
		cd.show();
	}

	private void sendCheckinRequest(String access_token, String pkg, String dialog_url)
	{
		CheckinUtil.sendCheckinRequest(access_token, pkg, dialog_url, context, handler);
	}
}
