package com.jalvedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): Robolectric, the host here, runs PPYApplication and the launcher
 * base.EntryActivity as Android would, runs the main looper for a while (start.seconds, default 10),
 * prints the texts on the screen and writes target/screen.png. Not a test: surefire runs it only when
 * asked for with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	@Test
	public void start() throws Exception {
		AndroidHost.prepare();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), EntryActivity.class);
		Activity top = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
		while (System.currentTimeMillis() < end) {
			AndroidHost.idle();
			AndroidHost.runStartedServices();
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				top = AndroidHost.launch(next);
			}
			Thread.sleep(100);
		}
		AndroidHost.idle();

		View screen = top.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("==== screen: " + top.getClass().getName());
		printTexts(screen, "");
		if (dialog != null && dialog.isShowing()) {
			System.out.println("==== dialog");
			printTexts(dialog.getWindow().getDecorView(), "");
		}
		File png = new File("target/screen.png");
		writePng(screen, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, png);
		System.out.println("==== screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView) {
			System.out.println(indent + "[web page " + Shadows.shadowOf((WebView) v).getLastLoadedUrl() + "]");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), indent + " ");
			}
		}
	}

	private static void layout(View v, int width, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, v.getMeasuredWidth(), Math.max(v.getMeasuredHeight(), 1));
	}

	private static void writePng(View screen, View dialog, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, WIDTH, HEIGHT);
		screen.draw(canvas);
		if (dialog != null) {
			layout(dialog, WIDTH * 9 / 10, HEIGHT);
			canvas.drawColor(0x80000000);
			canvas.save();
			canvas.translate(WIDTH / 20, (HEIGHT - dialog.getHeight()) / 2);
			dialog.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
