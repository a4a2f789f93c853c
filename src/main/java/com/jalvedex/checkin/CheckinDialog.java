/*
 * Shows a check-in prompt as a floating view added straight to the WindowManager as a system-alert
 * window, in one of three modes picked at construction: login prompt, check-in close prompt, or
 * check-in result. For the check-in types, the constructor creates a progress dialog and a
 * CheckinHandler whose callbacks show toasts, open a login dialog, or hide the progress dialog. In
 * close mode, tapping the check-in button reads a saved credential on a background thread, then
 * either sends the request or messages the handler to ask for login. setResult swaps in the
 * server's HTML or a failure message. show adds the view to the window, hide removes it, and
 * onAttachedToWindow logs analytics for the active mode.
 */
package com.jalvedex.checkin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.DynamicTextView;
import com.jalvedex.view.PPYOverlayCustomDialog;
import com.jalvedex.web.CheckinWebActivity;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PapayaWebContentProvider;
import com.jalvedex.web.WebViewController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class CheckinDialog extends PPYOverlayCustomDialog {
	
	/**
	 * The constructor accepts only the three values below; any other argument leaves type at
	 * TYPE_UNKNOWN, so none of its mode branches run.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_CHECKIN = 1;
	public static final int TYPE_CHECKIN_CLOSE = 2;
	
	/**
	 * Created only for TYPE_CHECKIN and TYPE_CHECKIN_CLOSE; it stays null otherwise, so the
	 * handler's dismiss callback checks for null.
	 */
	private CheckinBanner.ProgressDialog pd;
	/**
	 * Passed to the check-in request and to the login dialog, and used by the registration button
	 * as "active_tab_url"; it must be set before that button is tapped.
	 */
	private String checkinURL = null;
	private String appName = null;
	private CheckinResult result = null;
	private int type = TYPE_UNKNOWN;
	/**
	 * Disable setting resolved in close mode; "0" gives the first close layout (tracked as "No1"),
	 * and any other value gives the second ("No2").
	 */
	private String pref = null;
	private Context context;
	/**
	 * Only created for the check-in types; the background thread started by the check-in button
	 * sends its request results or login message through it.
	 */
	private CheckinUtil.CheckinHandler handler;
	
	public CheckinDialog(Context context, int type) {
		this(context, type, null);
	}
	
	public void setCheckinURL(String checkinURL) {
		this.checkinURL = checkinURL;
	}
	
	/**
	 * Keeps the result so onAttachedToWindow logs the result display; result must be non-null,
	 * since getRes is read at once. A res of 1 shows the result HTML with a close button; any
	 * other value shows the failure title and message with a single return button.
	 */
	public void setResult(CheckinResult result) {
		this.result = result;
		switch (result.getRes()) {
		case 1: {
			// The content frame is set to full width with zero padding and margins so the web view
			// spans the dialog.
			FrameLayout customContent = (FrameLayout) findViewById(RR.id("dialog_custom_content"));
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			contentParams.gravity = Gravity.CENTER_HORIZONTAL;
			contentParams.setMargins(0, 0, 0, 0);
			customContent.setPadding(0, 0, 0, 0);
			customContent.setLayoutParams(contentParams);
			setView(buildCustomContent(result));
			setTitle(result.getTitle());
			View closebtn = findViewById(RR.id("dialog_close_btn"));
			closebtn.setVisibility(View.VISIBLE);
			closebtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					hide();
					// The label is "score" only when the score is positive; a score of 0 is
					// tracked as "noscore" with value 0.
					GATrackWrapper.trackEvent("client_checkin2_popupwindow", "click_returntogame", CheckinDialog.this.result.getScore() > 0 ? "score" : "noscore", CheckinDialog.this.result.getScore());
				}

			});
			setCancelable(true);
		}
			break;
		default:
			setTitle(RR.stringID("checkin_checkinfailed"));
			setMessage(RR.stringID("checkin_checkinfail_msg"));
			setNegativeButton(getContext().getString(RR.stringID("checkin_returntogame")), new OnClickListener() {
				@Override
				public void onClick(PPYOverlayCustomDialog dlg, int button) {
					hide();
				}
			});
			setCancelable(true);
			break;
		}
	}
	
	/**
	 * RR.setup and ViewUtils.initialize run first because every resource id and rp size below
	 * depends on them. The handler and pd are created before intiateViews, because the check-in
	 * button built there uses both.
	 */
	public CheckinDialog(Context context, int type, String appName) {
		super(context);
		RR.setup(context);
		ViewUtils.initialize();
		
		this.context = context;
		if (type == TYPE_LOGIN || type == TYPE_CHECKIN || type == TYPE_CHECKIN_CLOSE) {
			this.type = type;
		}
		this.context = context;
		if (type == TYPE_CHECKIN || type == TYPE_CHECKIN_CLOSE) {
			pd = new CheckinBanner.ProgressDialog(context);
			// Its callbacks report each failure kind as a long toast, open a new login dialog when
			// asked, and hide pd.
			handler = new CheckinUtil.CheckinHandler(context) {
				@Override
				protected void errorResponse(int responseCode, String responseMsg) {
					Toast.makeText(
							CheckinDialog.this.getContext(), 
							LangUtils.format(CheckinDialog.this.getResources().getString(RR.stringID("checkin_connection_error")), responseCode, responseMsg), 
							Toast.LENGTH_LONG).show();
				}
				
				@Override
				protected void noConnection() {
					Toast.makeText(
							CheckinDialog.this.getContext(), 
							CheckinDialog.this.getResources().getString(RR.stringID("checkin_noconnection")), 
							Toast.LENGTH_LONG).show();
				}
				
				@Override
				protected void login(String appName, String url) {
					// Opens a separate TYPE_LOGIN dialog with the app name and URL from the
					// handler; this dialog is not reused.
					CheckinDialog cd = new CheckinDialog(CheckinDialog.this.getContext(), CheckinDialog.TYPE_LOGIN, appName);
					cd.setCheckinURL(url);
					cd.show();
				}
				
				@Override
				protected void connectionFailed() {
					Toast.makeText(
							CheckinDialog.this.getContext(), 
							CheckinDialog.this.getResources().getString(RR.stringID("checkin_connection_fail")), 
							Toast.LENGTH_LONG).show();
				}
					
				@Override
				protected void checkinFailed() {
					Toast.makeText(
							CheckinDialog.this.getContext(), 
							CheckinDialog.this.getResources().getString(RR.stringID("checkin_fail")), 
							Toast.LENGTH_LONG).show();
				}
				
				@Override
				protected void dismissProgressDialog() {
					if (CheckinDialog.this.pd != null) {
						CheckinDialog.this.pd.hide();
					}
				}
			};
			// pref comes from the content provider first; if that throws or returns empty, it
			// falls back to the "settings" SharedPreferences with default "0". For example, an
			// empty provider value and no stored preference yield "0".
			if (this.type == TYPE_CHECKIN_CLOSE) {
				try {
					pref = PapayaWebContentProvider.queryProvider("GLOBAL_SETTING_DISABLE_TEMP");
				} catch (Exception e) {
					e.printStackTrace();
				}
				pref = LangUtils.isEmpty(pref) ? getContext()
						.getApplicationContext().getSharedPreferences(
								"settings",
								Context.MODE_PRIVATE).getString(
								"GLOBAL_SETTING_DISABLE_TEMP",
								"0") : pref;
				// Must follow the lookup, since both the button set and the analytics labels
				// depend on pref.
				intiateViews(pref);
			} else if (this.type == TYPE_CHECKIN) {
				this.setMinimumHeight(ViewUtils.rp(200));
			}
		}
		if (this.type == TYPE_LOGIN) {
			this.setTitle(RR.stringID("checkin_needlogin"));
			String msg;
			
			// With an app name, it is formatted into the prompt template; without one, the
			// template string is used unformatted.
			if (appName != null) {
				this.appName = appName;
				msg = LangUtils.format(getResources().getString(RR.stringID("checkin_needlogin_prompt")), appName);
			} else {
				msg = getResources().getString(RR.stringID("checkin_needlogin_prompt"));
			}
			final String s = getResources().getString(RR.stringID("checkin_about"));
			// The [about] placeholder becomes the localized about text, so the link scan below
			// finds it in msg.
			msg = msg.replace("[about]", s);
			
			SpannableString ss =  new SpannableString(msg); 
			// Starting at -1 makes the first search cover the whole string, and each later search
			// starts just past the previous hit, so every "[seed]" gets an image span. For
			// "a[seed]b[seed]" the spans cover 1–7 and 8–14, then the remainder "seed]" stops the
			// loop.
			int start = -1;
			while (msg.substring(start+1).contains("[seed]")) { 
				start = msg.indexOf("[seed]", start+1);
				ImageSpan is = new ImageSpan(getContext(), RR.drawableID("checkin_seed"));
				ss.setSpan(is, start, start+"[seed]".length(), 1);
			}
			
			start = -1;
			// Same scan for each occurrence of the about text, attaching a clickable URLSpan over
			// it.
			while (msg.substring(start+1).contains(s)) { 
				start = msg.indexOf(s, start+1);
				URLSpan urlspan = new URLSpan("test") {
					@Override
					public void onClick(View widget) {
						Toast.makeText(getContext(), "not implemented yet", Toast.LENGTH_LONG).show();
						try {
							super.onClick(widget);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				};
				ss.setSpan(urlspan, start, start + s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			} 
			
			this.setMessage(ss);
			// The positive button gives up the seed and just hides; the negative one opens the
			// registration web activity on the "game" tab at checkinURL.
			this.setPositiveButton(this.getContext().getString(RR.stringID("checkin_giveupseed")), new OnClickListener() {
				@Override
				public void onClick(PPYOverlayCustomDialog dlg, int button) {
					GATrackWrapper.trackEvent("client_checkin2_regwindow", "click_back",
							CheckinBanner.getCurrentPackage(),
							1);
					CheckinDialog.this.hide();
				}
			});
			this.setNegativeButton(context.getString(RR.stringID("checkin_reg")), new OnClickListener() {
				@Override
				public void onClick(PPYOverlayCustomDialog dlg, int button) {
					GATrackWrapper.trackEvent("client_checkin2_regwindow", "click_reg",
							CheckinBanner.getCurrentPackage(),
							1);
					// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed from a context that is not
					// an activity, as an overlay's context may be.
					CheckinDialog.this.getContext().startActivity( new Intent(Papaya.getApplicationContext(), CheckinWebActivity.class).putExtra(
									"active_tab",
									"game").putExtra(
									"active_tab_url", CheckinDialog.this.checkinURL).addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
		            CheckinDialog.this.hide();
				}
			});
			// The login prompt cannot be cancelled, so it closes only through one of its two
			// buttons.
			setCancelable(false);
		}
	}
	
	/**
	 * Installs the custom view, then restyles the message bold and gives both buttons equal weight
	 * with black text. The buttons depend on pref. When pref is "0", "don't check in" closes the
	 * banner temporarily and saves (1,1) with a date, and quit only hides. Otherwise "never check
	 * in" closes it permanently and saves (1,2), and quit saves (0,0).
	 */
	private void intiateViews(final String pref) {
		setView(buildCustomView(pref));
		DynamicTextView dtv = (DynamicTextView) findViewById(RR.id("dialog_message"));
		dtv.setTypeface(Typeface.DEFAULT_BOLD);
		dtv.setTextSize(ViewUtils.rp(14));
		Button positiveButton = (Button) findViewById(RR.id("dialog_button_positive"));
		LinearLayout.LayoutParams positiveParams = (android.widget.LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		positiveParams.weight = 1;
		positiveButton.setTextColor(Color.BLACK);
		positiveButton.setLayoutParams(positiveParams);
		Button negativeButton = (Button) findViewById(RR.id("dialog_button_negative"));
		LinearLayout.LayoutParams negativeParams = (android.widget.LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		negativeParams.weight = 1;
		negativeButton.setTextColor(Color.BLACK);
		negativeButton.setLayoutParams(negativeParams);
		// The current package is captured once here, so the DB close calls use the package at
		// build time.
		final String s = CheckinBanner.getCurrentPackage();
		if (!"0".equals(pref)) {
			setPositiveButton(
					getContext().getString(RR.stringID("checkin_nevercheckin")), 
					getResources().getDrawable(RR.drawableID("checkin_btn_grey")), 
					new OnClickListener() {
				@Override
				public void onClick(PPYOverlayCustomDialog dlg, int button) {
					GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_closeforever", "No2", 1);
					PPYCheckinEventDB.getDBInstance().bannerClosedPermanent(s);
					CheckinDialog.this.hide();
					saveDisableSettings(1,2,false);
				}
			});
			setNegativeButton(getContext().getString(RR.stringID("checkin_quit")), getResources().getDrawable(RR.drawableID("checkin_btn_grey")), new OnClickListener() {
				@Override
				public void onClick(PPYOverlayCustomDialog dlg, int button) {
					CheckinDialog.this.hide();
					saveDisableSettings(0, 0,false);
				}
			});
		} else {
			setPositiveButton(getContext().getString(RR.stringID("checkin_dontcheckin")), getResources().getDrawable(RR.drawableID("checkin_btn_grey")), new OnClickListener() {
				@Override
				public void onClick(PPYOverlayCustomDialog dlg, int button) {
					PPYCheckinEventDB.getDBInstance().bannerClosedTemporary(s);
					GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_close", "No1", 1);
					CheckinDialog.this.hide();
					saveDisableSettings(1,1,true);
				}
			});
			setNegativeButton(getContext().getString(RR.stringID("checkin_quit")), getResources().getDrawable(RR.drawableID("checkin_btn_grey")), new OnClickListener() {
				@Override
				public void onClick(PPYOverlayCustomDialog dlg, int button) {
					CheckinDialog.this.hide();
				}
			});
		}
	}
	
	/**
	 * Writes the same values to both the content provider and the "settings" preferences, the two
	 * stores the constructor reads in that order. Calls outside disable 0–1 and disable_temp 0–2
	 * are ignored. Each store has its own try, so a provider failure still updates the
	 * preferences. For example, (1,1,true) stores "1", "1" and the current GMT date in both.
	 */
	private void saveDisableSettings(int disable, int disable_temp,boolean needDate) {
		if(( disable == 1 || disable == 0 ) && disable_temp <= 2 && disable_temp >= 0){
			try {
				PapayaWebContentProvider.savePorvider("global_cache_checkin2_pop_closed",String.valueOf(disable));
				PapayaWebContentProvider.savePorvider("GLOBAL_SETTING_DISABLE_TEMP",String.valueOf(disable_temp));
				if(needDate){
					PapayaWebContentProvider.savePorvider("GLOBAL_SETTING_DISABLE_TEMP_DATE",new Date().toGMTString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.w("failed to save pref to provider!");
			}
			try {
				SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences(
						"settings",
						Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putString("global_cache_checkin2_pop_closed", String.valueOf(disable));
			    editor.putString("GLOBAL_SETTING_DISABLE_TEMP", String.valueOf(disable_temp));
			    if(needDate){
			    	editor.putString("GLOBAL_SETTING_DISABLE_TEMP_DATE", new Date().toGMTString());
			    }
			    editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.w("failed to save pref to setting!");
			}
		}
	}
	
	/**
	 * Builds a RelativeLayout with a horizontal row pinned to the top and the banner image
	 * centered below it. In the row, weights of 65 and 35 out of a sum of 100 split the width
	 * between the description text and the check-in button.
	 */
	private View buildCustomView(final String pref) {
		RelativeLayout ll = new RelativeLayout(getContext());
		LinearLayout l = new LinearLayout(context);
		l.setWeightSum(100);
		l.setOrientation(LinearLayout.HORIZONTAL);
		// The row needs an id so the banner's BELOW rule can anchor to it.
		l.setId("checkin".hashCode());
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ImageView bannerView = new ImageView(getContext());
		bannerView.setBackgroundResource(RR.drawableID("checkin_banner_click"));
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params3.addRule(RelativeLayout.BELOW, l.getId());
		ll.addView(bannerView, params3);
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		l.setGravity(Gravity.CENTER_VERTICAL);
		ll.addView(l, params4);
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER_VERTICAL);
		String s = getContext().getString(RR.stringID("checkin_description"));
		tv.setText(s);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.rp(16));
		tv.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				0, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.weight = 65;
		l.addView(tv, params1);
		ImageView btn = new ImageView(getContext());
		btn.setImageResource(RR.drawableID("checkin_btn"));
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				0, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.weight = 35;
		l.addView(btn, params2);
		// Darkens the button while it is pressed and clears the tint on release; returning false
		// lets the click listener still fire.
		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                ((ImageView) v).setColorFilter(Color.argb(50, 12, 12, 12), PorterDuff.Mode.SRC_ATOP);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
	                ((ImageView) v).clearColorFilter();
				}
				return false;
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the dialog right away rather than posting, and shows progress before the
				// file read and network work move to a background thread.
				setSelected(true);
				hide(false);
				pd.show();
				GATrackWrapper.trackEvent("client_checkin2_closewindow", "click_checkin", "0".equals(pref) ? "No1" : "No2", 1);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String credential = null;
						// A missing, empty or unreadable credential file leaves credential null,
						// since read errors are swallowed, which sends the flow to the login
						// branch.
						File file = new File(Papaya.getApplicationContext().getFilesDir(), CheckinConfig.FILE_CREDENTIAL);
						if (file.exists() && file.length() > 0) {
							try {
								credential = LangUtils.utf8String(IOUtils.dataFromFile(file), null);
							} catch (Exception ex) {}
						}
						if (!LangUtils.isEmpty(credential)) {
							CheckinUtil.sendCheckinRequest(credential,CheckinBanner.getCurrentPackage(), checkinURL, context, handler);
						} else {
							// no saved credential: dismiss progress, then ask the user to log in
							handler.sendEmptyMessage(1);
							// The message carries the resolved app name under "appname" and the
							// check-in URL as its object.
							Message msg = handler.obtainMessage(3);
							Bundle bundle = new Bundle();
							bundle.putString("appname", CheckinUtil.resolveAppName(getContext(), CheckinBanner.getCurrentPackage()));
							msg.setData(bundle);
							msg.obj = checkinURL;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});
		return ll;
	}
	
	/**
	 * Wraps a transparent web view in a ScrollView and loads the result HTML as URL-encoded data.
	 */
	protected View buildCustomContent(final CheckinResult result) {
		ScrollView svw = new ScrollView(getContext());
		PPYWebView gv = new PPYWebView(context);
		gv.setBackgroundColor(0);
		gv.setMinimumHeight(ViewUtils.rp(60));
		gv.setDelegate(new WebViewController(getContext(), ""));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		svw.addView(gv, params);
		try {
			// URLEncoder turns spaces into "+", which loadData would keep as literal plus signs,
			// so they become "%20"; for example "a b" → "a+b" → "a%20b".
			gv.loadData(URLEncoder.encode(result.getHtml(), "utf-8").replace("+", "%20"), "text/html;charset=UTF-8", "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return svw;
	}

	@Override
	protected int getPreferredVisibility() {
		return View.VISIBLE;
	}
	
	@Override
	protected void onAttachedToWindow() {
		setVisibility(getPreferredVisibility());
		// Build.VERSION.SDK is a string, so it is parsed; below API 14, the window params are
		// applied again after attach.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14) {
			wm.updateViewLayout(this, getWindowManagerLayoutParams());
		}
		// A stored result takes priority over the mode, so a check-in dialog that received a
		// result logs the popup display, not the close-window one.
		if (result != null) {
			LogUtils.i("checkin score:%s", result.getScore());
			PPYCheckinEventDB.getDBInstance().loginUserBannerShown(result.getPackageName());
			GATrackWrapper.trackEvent("client_checkin2_popupwindow", "display", result.getScore() > 0 ? "score" : "noscore", result.getScore());
		} else if (type == TYPE_CHECKIN_CLOSE) {
			 GATrackWrapper.trackEvent("client_checkin2_closewindow", "display", "0".equals(pref) ? "No1" : "No2", 1);
		} else if (type == TYPE_LOGIN) {
			PPYCheckinEventDB.getDBInstance().unloginUserBannerShown(CheckinBanner.getCurrentPackage());
			GATrackWrapper.trackEvent("client_checkin2_regwindow", "display", "", 1);
		}
	}

	/**
	 * Wrap-content window that dims what lies behind it to 0.4, using the gravity and alpha fields
	 * inherited from the base dialog.
	 */
	private WindowManager.LayoutParams getWindowManagerLayoutParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = gravity;
		params.windowAnimations = android.R.style.Animation_Dialog;
		params.format = PixelFormat.TRANSLUCENT;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = (float) 0.4;
		params.alpha = alpha;
		return params;
	}
	
	/**
	 * If the view is already attached, it is removed at once first, so addView never adds it
	 * twice. The WindowManager is fetched lazily, and TYPE_SYSTEM_ALERT needs the system alert
	 * window permission.
	 */
	@Override
	public void show() {
		updateVisibility();
		setVisibility(View.VISIBLE);
		if (getParent() != null) hide(false);
		if (getContext() != null) {
			if (wm == null) {
				wm = ((WindowManager)getContext().getSystemService("window"));
			}
			WindowManager.LayoutParams param = getWindowManagerLayoutParams();
			param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			wm.addView(this, param);
		}
	}
	
	/**
	 * Removes the view only while it has a parent, so repeated calls do nothing. With needPost
	 * true, the removal runs later on the view's message queue instead of inside the caller.
	 */
	private synchronized void hide(boolean needPost) {
		if (needPost) {
			post(new Runnable() {
				@Override
				public void run() {
					if (wm == null) {
						wm = ((WindowManager)context.getSystemService("window"));
					}
					if (getParent() != null) {
						wm.removeView(CheckinDialog.this);
					}
				}
			});
		} else {
			if (wm == null) {
				wm = ((WindowManager)context.getSystemService("window"));
			}
			if (getParent() != null) {
				wm.removeView(CheckinDialog.this);
			}
		}
	}
	
	@Override
	public synchronized void hide() {
		// The public hide always posts the removal; the check-in button and show call hide(false)
		// instead to remove the view at once.
		hide(true);
	}
}
