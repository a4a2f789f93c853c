/*
 * Shows a full-screen camera preview, takes one JPEG when the center, enter or camera key is
 * pressed, and hands it back to the caller through the options menu. The inner Preview opens the
 * camera when its surface is created, sets sizes and starts the preview when the surface changes,
 * and releases the camera when the surface is destroyed. The activity reads Preview's _camera and
 * _previewing fields to decide whether a capture may start. A taken picture stays in _data until
 * the user picks save, which returns it under "bytes" with RESULT_OK, or restart, which resumes
 * the preview and drops it.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvedex.base.CameraActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

public class PapayaWebCameraActivity extends Activity implements
		Camera.PictureCallback {
	private Preview _view;
	/**
	 * Last captured picture; null while previewing, and while null the options menu shows no
	 * items.
	 */
	private byte[] _data;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open so its items follow the current _data; without clear()
		// items would pile up on each open.
		menu.clear();
		onCreateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (_data != null) {
			menu.add(Menu.FIRST, Menu.FIRST, 0,
					RR.string("web_camera_menu_save"))
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									setResult(
											PapayaWebCameraActivity.RESULT_OK,
											new Intent().putExtra("bytes",
													_data));
									finish();
									return true;
								}
							});
			menu.add(Menu.FIRST, Menu.FIRST, 0,
					RR.string("web_camera_menu_restart"))
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									// The platform stops the preview after takePicture, so restart
									// starts it again, re-enables capture and clears _data so the
									// next menu is empty.
									_view._camera.startPreview();
									_view._previewing = true;
									_data = null;
									return true;
								}
							});
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_view = new Preview(this);
		setContentView(_view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			// _previewing is cleared before takePicture so a second key press during capture
			// starts nothing; capture is enabled again only by restart or a new surfaceChanged.
			if (_view._camera != null && _view._previewing) {
				_view._previewing = false;
				_view._camera.takePicture(null, null, this);
			}
			// These keys are consumed even when no capture starts.
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Camera surface whose callbacks own the camera's lifetime; its three fields are read and
	 * changed by the activity as well.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder _holder;
		Camera _camera;
		boolean _previewing;

		Preview(Context context) {
			super(context);
			_holder = getHolder();
			_holder.addCallback(this);
			_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// Pictures are set to JPEG and preview frames to NV21 before the preview is bound to
			// this surface.
			_camera = Camera.open();
			Parameters params = _camera.getParameters();
			params.set("jpeg-quality", 60);
			params.setPictureFormat(ImageFormat.JPEG);
			params.setPreviewFormat(ImageFormat.NV21);
			_camera.setParameters(params);
			try {
				// A failure to bind the preview is printed and not rethrown.
				_camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// The camera is released so other code can open it, and set to null so onKeyDown
			// ignores keys once the surface is gone.
			_camera.stopPreview();
			_previewing = false;
			_camera.release();
			_camera = null;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			Parameters parameters = _camera.getParameters();
			// Preview and picture size each take the supported size closest in area to the surface
			// dimensions.
			Camera.Size preview = CameraActivity.closestSize(parameters.getSupportedPreviewSizes(), w, h);
			Camera.Size picture = CameraActivity.closestSize(parameters.getSupportedPictureSizes(), w, h);
			parameters.setPreviewSize(preview.width, preview.height);
			parameters.setPictureSize(picture.width, picture.height);
			_camera.setParameters(parameters);
			// The preview starts only here, after sizes are set, and only then does onKeyDown
			// allow a capture.
			_camera.startPreview();
			_previewing = true;
		}
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		_data = data;
		LogUtils.d("%s", data);
		// Now that _data is set, the menu opens with save and restart.
		openOptionsMenu(); // request to get old or save!
	}
}
