/*
 * Tests the camera screen opened by the photo links. The preview surface is created by hand, the
 * picture is taken with the centre key, and it is saved from the options menu. The menu is empty
 * until a picture exists. Saving finishes the screen with RESULT_OK and returns the picture as a
 * byte array under "bytes".
 */
package com.jalvedex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalvedex.base.RR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSurfaceView;

/** The camera screen of the photo links (changehp, uploadphoto): a picture goes back as bytes. */
@RunWith(RobolectricTestRunner.class)
public class PapayaWebCameraActivityTest {
	@Test
	public void pictureTakenWithTheKeyIsSavedFromTheMenu() {
		// RR must be set up before the activity's layout looks up its resources.
		RR.setup(RuntimeEnvironment.getApplication()); // as the launcher did before its tab started the camera
		PapayaWebCameraActivity camera = Robolectric.buildActivity(PapayaWebCameraActivity.class).setup().get();
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric never creates the surface, so each registered callback is told about it,
		// with a 480 by 320 size, as a device would report it.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, 0, 480, 320);
		}
		RoboMenu before = new RoboMenu(camera);
		camera.onCreateOptionsMenu(before);
		// Before a picture is taken, the menu has no items.
		assertEquals(0, before.size());

		// The centre key takes the picture, and after that the menu offers saving.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		RoboMenu menu = new RoboMenu(camera);
		camera.onCreateOptionsMenu(menu);
		assertEquals(camera.getString(RR.string("web_camera_menu_save")), menu.getItem(0).getTitle().toString());
		((RoboMenuItem) menu.getItem(0)).click();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera).getResultCode());
		// In this environment the returned picture is an empty byte array, so the test checks only
		// that the extra is present and empty.
		assertArrayEquals(new byte[0], Shadows.shadowOf(camera).getResultIntent().getByteArrayExtra("bytes"));
	}
}
