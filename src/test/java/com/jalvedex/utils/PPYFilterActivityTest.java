/*
 * Tests the photo filter screen end to end under Robolectric. A stub server and an SDK web screen
 * come up first, then the filter screen is built from an intent that carries an image URI and a
 * request code. A filter button click starts a render behind a loading dialog. Once the dialog
 * closes, confirming returns the request code and the path of a JPEG whose pixels are compared
 * with the source. The same intent is reused for a second photo, for the unfiltered button and for
 * cancel.
 */
package com.jalvedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.base.RR;
import com.jalvedex.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PPYFilterActivityTest {
	@Test
	public void aFilterIsRenderedByTheNativeLibrariesAndItsFileReturned() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			// a screen of the SDK is up, as the caller of the filter screen is
			AndroidHost.prepare();
			PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_home");
			Activity screen = AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));

			// the photo to filter: a picture that the content resolver opens
			Uri photo = Uri.parse("android.resource://" + screen.getPackageName() + "/" + RR.drawableID("photo"));
			Bitmap before = BitmapFactory.decodeResource(screen.getResources(), RR.drawableID("photo"));
			// The request code 9 is checked later to come back unchanged in the result intent.
			Intent ask = new Intent(screen, PPYFilterActivity.class).putExtra("image", photo.toString())
					.putExtra("requestCode", 9);
			PPYFilterActivity filters = Robolectric.buildActivity(PPYFilterActivity.class, ask).setup().get();
			// the third button is filter 10, a negative; the loading dialog shows while it renders
			filters.findViewById(RR.id("filterImageButton3")).performClick();
			// The dialog is captured straight after the click, while the render is still running,
			// so it can be seen showing before the wait below.
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			AndroidHost.await(() -> !loading.isShowing());
			filters.findViewById(RR.id("filterbuttonok")).performClick();
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(filters).getResultCode());
			Intent result = Shadows.shadowOf(filters).getResultIntent();
			assertEquals(9, result.getIntExtra("requestCode", 0));
			String path = result.getStringExtra("path");
			assertTrue(path, path.endsWith("/ppy_tmp_image/filter10.jpg"));
			Bitmap after;
			try (FileInputStream in = new FileInputStream(path)) {
				after = BitmapFactory.decodeStream(in);
			}
			// A negative maps each channel c to 255 - c, so a source red of 200 should read about
			// 55. The tolerance of 24 absorbs JPEG compression loss.
			int was = before.getPixel(8, 8), is = after.getPixel(8, 8);
			assertEquals(255 - Color.red(was), Color.red(is), 24);
			assertEquals(255 - Color.blue(was), Color.blue(is), 24);

			// opened again for another photo, the same filter renders that photo
			Uri other = Uri.parse("android.resource://" + screen.getPackageName() + "/" + RR.drawableID("avatar_default"));
			Bitmap otherBefore = BitmapFactory.decodeResource(screen.getResources(), RR.drawableID("avatar_default"));
			// The Intent copy constructor keeps the extras, so the request code stays 9 and only
			// the image extra is replaced.
			PPYFilterActivity second = Robolectric.buildActivity(PPYFilterActivity.class,
					new Intent(ask).putExtra("image", other.toString())).setup().get();
			second.findViewById(RR.id("filterImageButton3")).performClick();
			// The latest dialog is looked up on each poll, because this second screen opens its
			// own loading dialog.
			AndroidHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
			second.findViewById(RR.id("filterbuttonok")).performClick();
			try (FileInputStream in = new FileInputStream(Shadows.shadowOf(second).getResultIntent().getStringExtra("path"))) {
				after = BitmapFactory.decodeStream(in);
			}
			assertEquals(255 - Color.red(otherBefore.getPixel(8, 8)), Color.red(after.getPixel(8, 8)), 24);

			// the first button is the photo as it came; cancel returns nothing
			PPYFilterActivity again = Robolectric.buildActivity(PPYFilterActivity.class, ask).setup().get();
			again.findViewById(RR.id("filterImageButton1")).performClick();
			again.findViewById(RR.id("filterbuttonok")).performClick();
			// With the first button the result path is the incoming URI string itself, not a
			// rendered file.
			assertEquals(photo.toString(), Shadows.shadowOf(again).getResultIntent().getStringExtra("path"));
			PPYFilterActivity cancelled = Robolectric.buildActivity(PPYFilterActivity.class, ask).setup().get();
			cancelled.findViewById(RR.id("filterbuttoncancel")).performClick();
			assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());

			screen.finish();
		} finally {
			// This runs even when an assertion fails, so no screen or server is left running into
			// later tests.
			AndroidHost.quitAll();
			server.stop();
		}
	}
}
