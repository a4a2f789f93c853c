/*
 * Shows a five-page picture tutorial that is paged by swiping, with a row of page dots, and then
 * hands off to the app's entry screen. onCreate loads the five asset images into bms, builds an
 * ImageSwitcher whose child views come from makeView, and adds the dot row. switchTo shows a page
 * and recolours the dots, and the current page index is kept in i. Horizontal swipes caught in
 * dispatchTouchEvent call next or prev. Swiping on past the last page, or confirming the
 * back-button dialog, runs finish, which updates a shared-preferences counter of tutorial viewings
 * and starts EntryActivity if none is running.
 */
package com.jalvedex.checkin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;
import com.jalvedex.view.PPYOverlayCustomDialog.OnClickListener;

import java.io.IOException;

public class TutorialActivity extends Activity implements ViewSwitcher.ViewFactory {
	public static final String PREF_NAME = "tutorial";
	public static final String PREF_SETTING_SHOWN = "tutorial_shown";
	/**
	 * Stored as the counter value once the last page is reached. Partial viewings only add one
	 * while the counter is at most this value, so the counter tops out at SHOW_TIMES + 1.
	 */
	public static final int SHOW_TIMES = 4;
	private ImageSwitcher switcher;
	private ImageView[] indicators;

	/**
	 * Slot k holds page k. The array length also sets the number of dots and the valid page range,
	 * 0 to 4.
	 */
	BitmapDrawable[] bms = new BitmapDrawable[5];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout root = new FrameLayout(this);

		// If opening or decoding an asset throws IOException, loading stops at that image and the
		// later slots stay null.
		try {
			AssetManager am = getAssets();
			bms[0] = new BitmapDrawable(BitmapFactory.decodeStream(am
					.open("web-resources/images/android_143/checkin/tutorial/1_1.jpg")));
			bms[1] = new BitmapDrawable(BitmapFactory.decodeStream(am
					.open("web-resources/images/android_143/checkin/tutorial/2_1.jpg")));
			bms[2] = new BitmapDrawable(BitmapFactory.decodeStream(am
					.open("web-resources/images/android_143/checkin/tutorial/3_1.jpg")));
			bms[3] = new BitmapDrawable(BitmapFactory.decodeStream(am
					.open("web-resources/images/android_143/checkin/tutorial/4_1.jpg")));
			bms[4] = new BitmapDrawable(BitmapFactory.decodeStream(am
					.open("web-resources/images/android_143/checkin/tutorial/5_1.jpg")));
		} catch (IOException e) {
			e.printStackTrace();
		}

		switcher = new ImageSwitcher(this);
		switcher.setLongClickable(true);
		// ImageSwitcher calls makeView through this factory to create its two child views, so the
		// factory must be set before any image is shown.
		switcher.setFactory(this);

		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		root.addView(switcher, lps);


		LinearLayout indicator = new LinearLayout(this);
		indicator.setBackgroundColor(Color.TRANSPARENT);
		indicator.setOrientation(LinearLayout.HORIZONTAL);
		indicators = new ImageView[bms.length];

		// Each dot sits in its own cell of width 0 and weight 1, so the dots spread evenly across
		// a row that is at least ViewUtils.rp(120) wide.
		for (int i = 0; i < bms.length; i++) {
			LinearLayout.LayoutParams igps = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			LinearLayout iv1l = new LinearLayout(this);
			iv1l.setGravity(Gravity.CENTER);
			igps.weight = 1;
			indicator.addView(iv1l, igps);

			ImageView iv1 = new ImageView(this);
			indicators[i] = iv1;
			iv1.setImageResource(RR.drawableID("circle"));
			// SRC mode with white paints the dot solid white. switchTo changes the current page's
			// dot to DST, which leaves the drawable's own colours showing.
			iv1.getDrawable().setColorFilter(Color.WHITE, Mode.SRC);
			LinearLayout.LayoutParams igps1 = new LinearLayout.LayoutParams(ViewUtils.rp(10), ViewUtils.rp(10));
			iv1.setScaleType(ScaleType.MATRIX);

			iv1l.addView(iv1, igps1);
		}

		FrameLayout.LayoutParams kys = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indicator.setMinimumWidth(ViewUtils.rp(120));
		kys.gravity = Gravity.CENTER | Gravity.BOTTOM;
		kys.bottomMargin = ViewUtils.rp(56);
		root.addView(indicator, kys);

		setContentView(root);

		// Shows page 0 and sets the starting dot colours.
		switchTo(0);
	}

	/**
	 * On the last page a left swipe ends the tutorial through the overridden finish, which records
	 * it as fully shown. On any other page it slides the next page in from the right.
	 */
	private void next() {
		if (i >= bms.length - 1)
			finish();
		else {
			switcher.setInAnimation(getApplicationContext(), getResources().getIdentifier("ppy_checkin_tutorial_slidein_right",
					"anim", getPackageName()));
			switcher.setOutAnimation(getApplicationContext(), getResources().getIdentifier("ppy_checkin_tutorial_slideout_left",
					"anim", getPackageName()));
			// i is incremented before the call, and switchTo stores the same index again.
			switchTo(++i);
		}
	}

	/**
	 * Does nothing on the first page.
	 */
	private void prev() {
		if (i > 0) {
			switcher.setInAnimation(getApplicationContext(), getResources().getIdentifier("ppy_checkin_tutorial_slidein_left",
					"anim", getPackageName()));
			switcher.setOutAnimation(getApplicationContext(), getResources().getIdentifier("ppy_checkin_tutorial_slideout_right",
					"anim", getPackageName()));

			switchTo(--i);
		}
	}

	/**
	 * Holds the X of the last ACTION_DOWN, or −1 when none is pending. It is reset only after a
	 * swipe fires.
	 */
	private float prevX = -1;

	/**
	 * More than 120 pixels of horizontal travel between down and up counts as a swipe: rightward
	 * goes back and leftward goes forward. For example, down at 300 and up at 150 gives −150, so
	 * next runs.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			prevX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float nextX = event.getX();
			// An up with no recorded down returns false without swiping.
			if (prevX == -1)
				return false;
			if (nextX - prevX > 120) {
				prevX = -1;

				prev();
			} else if (nextX - prevX < -120) {
				prevX = -1;
				next();
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The switcher calls this for each of its child views. Each one is a black, full-size
	 * ImageView that scales the page to fit.
	 */
	@Override
	public View makeView() {

		ImageView v = new ImageView(this);
		v.setBackgroundColor(0xFF000000);
		v.setScaleType(ScaleType.FIT_CENTER);
		v.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return v;

	}

	/**
	 * Index of the page on screen; finish reads it to tell whether the last page was reached.
	 */
	private int i = 0;

	/**
	 * An out-of-range index is ignored, leaving the page and dots unchanged.
	 */
	private void switchTo(int index) {

		if (index < bms.length && index >= 0) {
			i = index;
			switcher.setImageDrawable(bms[i]);
			for (int j = 0; j < bms.length; j++) {
				if (j != i) {
					indicators[j].getDrawable().setColorFilter(Color.WHITE, Mode.SRC);
				} else {
					indicators[j].getDrawable().setColorFilter(Color.WHITE, Mode.DST);
				}
			}
		}

	}

	/**
	 * Runs on both exit paths in this class: swiping past the last page through next, and the exit
	 * dialog's positive button.
	 */
	@Override
	public void finish() {
		super.finish();
		SharedPreferences sharedPreferences = Papaya.getApplicationContext().getSharedPreferences(PREF_NAME,
				MODE_PRIVATE);
		// Reaching the last page sets the counter straight to SHOW_TIMES. Leaving earlier adds one
		// while the counter is at most 4, so it goes from 4 to 5 and then stays at 5.
		if (i == bms.length - 1) {
			sharedPreferences.edit().putInt(PREF_SETTING_SHOWN, SHOW_TIMES).commit();
		} else {
			int shown = sharedPreferences.getInt(PREF_SETTING_SHOWN, 0);
			if (shown <= SHOW_TIMES)
				sharedPreferences.edit().putInt(PREF_SETTING_SHOWN, shown +1).commit();
		}

		// Starts EntryActivity only when the activity manager finds no instance of it, so a second
		// copy is not launched.
		if (PPYActivityManager.findActivity(EntryActivity.class) == null) {
			PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), EntryActivity.class));
		}
	}

	/**
	 * Replaces the default back behaviour with a confirmation dialog, and only the dialog's
	 * positive button leaves the tutorial.
	 */
	@Override
	public void onBackPressed() {
		showFinishDialog(getString(RR.stringID("checkin_tutorial_exit_title")),
				getString(RR.stringID("checkin_tutorial_confirm_exit")));
	}

	private void showFinishDialog(String title, String message) {
		CheckinDialog alertDialog = new CheckinDialog(this, -1);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(getString(RR.stringID("checkin_tutorial_exit")),
				new OnClickListener() {
					@Override
					public void onClick(PPYOverlayCustomDialog dialog, int which) {
						TutorialActivity.this.finish();
					}
				});
		// The cancel listener does nothing, so the tutorial stays on the current page.
		alertDialog.setNegativeButton(getString(RR.stringID("checkin_tutorial_cancel")),
				new OnClickListener() {
					@Override
					public void onClick(PPYOverlayCustomDialog dialog, int which) {}
				});
		alertDialog.show();
	}

}
