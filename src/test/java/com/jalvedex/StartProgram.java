/*
 * Runs the app under Robolectric as a device launch would, and captures what it shows. start()
 * brings up StubServer on stubs/server/data unless the port is taken, and afterwards stops it only
 * if it started it. run() optionally saves a login and builds EntryActivity from a launcher
 * intent. For start.seconds it then keeps idling the main looper, running started services and
 * launching each activity the app asks for; that activity becomes the top screen. Finally it
 * prints the visible texts of the top window and of any showing dialog, and renders both into a
 * 480x800 PNG, with pageText supplying web page text to printTexts and drawPages.
 */
package com.jalvedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;

import stubserver.StubServer;

/**
 * The start command (see README): Robolectric, the host here, runs PPYApplication and the launcher
 * base.EntryActivity as Android would, with the stand-in server of stubs/server (started here
 * unless it runs already) and a saved login (start.account, default alice:apple), runs the main looper for a while (start.seconds, default 10),
 * prints the texts on the screen and writes target/screen.png. Not a test: surefire runs it only when
 * asked for with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	/**
	 * Size in pixels of the screenshot; the top window is measured to exactly this size, and a
	 * dialog gets nine tenths of the width.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	@Test
	public void start() throws Exception {
		StubServer server = null;
		try {
			// A BindException means the port is in use and is taken as a server already running;
			// server then stays null, so the finally block stops only a server this run started.
			server = StubServer.start(new File("stubs/server/data"));
		} catch (BindException e) {
			System.out.println("==== the stand-in server runs already");
		}
		try {
			run();
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private void run() throws Exception {
		// Boolean.getBoolean is true only when the system property start.log is "true" (in any
		// case); Robolectric's log output then goes to the console.
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		AndroidHost.prepare();
		// a login saved by an earlier run (start.account=name:password; empty for none)
		String account = System.getProperty("start.account", "alice:apple");
		// The value is split at the first colon, so "alice:apple" saves name alice with password
		// apple, and "a:b:c" saves a with password b:c; a value with no colon, such as the empty
		// string, saves nothing.
		if (account.contains(":")) {
			AndroidHost.saveLogin(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), EntryActivity.class);
		// setup() takes the activity through create, start and resume; top tracks the activity
		// whose window is captured at the end.
		Activity top = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
		// The run length is wall-clock time: the default 10 sets a deadline 10 000 ms from now.
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
		while (System.currentTimeMillis() < end) {
			AndroidHost.idle();
			AndroidHost.runStartedServices();
			// Each started intent is taken once; an intent without a component, such as an
			// implicit one, is dropped, and the top screen stays as it is.
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				top = AndroidHost.launch(next);
			}
			// The pause lets background threads and the server progress in real time between
			// looper passes; with the default length the loop turns about 100 times.
			Thread.sleep(100);
		}
		AndroidHost.idle();

		View screen = top.getWindow().getDecorView();
		// The latest dialog can belong to any activity or be closed already, so it is used only
		// while isShowing() holds.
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

	/**
	 * Walks the view tree depth first, adding one space of indent per level; a view that is not
	 * VISIBLE is skipped along with all its children. A web view prints its base URL and page text
	 * when it was given data, and otherwise its last loaded URL; a text view prints only non-empty
	 * text.
	 */
	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView) {
			ShadowWebView web = Shadows.shadowOf((WebView) v);
			String text = pageText((WebView) v);
			// Runs of whitespace, newlines included, collapse to one space, so each page prints on
			// one line.
			System.out.println(indent + "[web page " + (text != null ? web.getLastLoadDataWithBaseURL().baseUrl + ": "
					+ text.replaceAll("\\s+", " ") : web.getLastLoadedUrl()) + "]");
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

	/** Text of the page a web view holds; Robolectric's web view draws none. */
	private static String pageText(WebView v) {
		ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(v).getLastLoadDataWithBaseURL();
		// Strips head, script and style blocks (DOTALL, lazy matching, and \1 requires the
		// matching closing tag). Each opening br, p, div, li or h-and-digit tag becomes a newline
		// and every other tag a space; spaces and tabs then collapse, newlines stay, and the
		// result is trimmed. For example, "<p>Hi <b>you</b></p>" becomes "\nHi  you  " and then
		// "Hi you". The method returns null when no data was loaded.
		return page == null ? null : page.data.replaceAll("(?s)<head.*?</head>|<(script|style).*?</\\1>", " ")
				.replaceAll("<(br|p|div|h\\d|li)[^>]*>", "\n").replaceAll("<[^>]*>", " ").replaceAll("[ \t]+", " ").trim();
	}

	/** Shows the text of each loaded page where its web view stands, plainly, as a page would. */
	private static void drawPages(View v, Canvas canvas) {
		// Like printTexts, this skips invisible subtrees. It stops descending at a web view with
		// loaded text and paints that text over what screen.draw left there; for any other group
		// it recurses into the children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView && pageText((WebView) v) != null) {
			// Robolectric's web view measures nothing; it fills its parent here
			View area = v.getWidth() > 0 ? v : (View) v.getParent();
			// getLocationInWindow gives the offset inside the decor view, which matches canvas
			// coordinates because writePng lays the screen out at 0,0.
			int[] at = new int[2];
			area.getLocationInWindow(at);
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(22);
			// Lines wrap at the area width less 32, leaving 16 pixels on each side to match the
			// translate below; a 480-wide area gives 448-pixel lines.
			StaticLayout text = StaticLayout.Builder.obtain(pageText((WebView) v), 0, pageText((WebView) v).length(),
					paint, area.getWidth() - 32).build();
			canvas.save();
			// The clip keeps long text inside the view's bounds; restore then undoes both the clip
			// and the translate before the next sibling is drawn.
			canvas.clipRect(at[0], at[1], at[0] + area.getWidth(), at[1] + area.getHeight());
			canvas.drawColor(Color.WHITE);
			canvas.translate(at[0] + 16, at[1] + 16);
			text.draw(canvas);
			canvas.restore();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				drawPages(((ViewGroup) v).getChildAt(i), canvas);
			}
		}
	}

	/**
	 * The width is exact and the height at most the given value, so a dialog takes the height its
	 * content needs; the max with 1 keeps the laid-out height at one pixel or more even when it
	 * measures zero.
	 */
	private static void layout(View v, int width, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, v.getMeasuredWidth(), Math.max(v.getMeasuredHeight(), 1));
	}

	/**
	 * Paints black, lays the top window out at exactly 480x800, draws it and overlays page texts;
	 * if a dialog is given, it dims everything with half-transparent black and draws the dialog on
	 * top.
	 */
	private static void writePng(View screen, View dialog, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, WIDTH, HEIGHT);
		screen.draw(canvas);
		drawPages(screen, canvas);
		if (dialog != null) {
			layout(dialog, WIDTH * 9 / 10, HEIGHT);
			canvas.drawColor(0x80000000);
			canvas.save();
			// The dialog is 432 pixels wide, so a left offset of 24 centres it. Its height is at
			// most 800, so the offset is never negative; a 300-high dialog starts at y 250.
			canvas.translate(WIDTH / 20, (HEIGHT - dialog.getHeight()) / 2);
			dialog.draw(canvas);
			canvas.restore();
		}
		// Creates target if it is missing; the quality argument has no effect for PNG, which is
		// lossless.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
