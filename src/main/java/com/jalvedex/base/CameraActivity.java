/*
 * Full-screen landscape camera screen. The surface callbacks open the camera, set JPEG picture
 * parameters and start the preview. The DPAD center key, the enter key or the first menu item
 * takes a picture. When the launching intent carries the "com.jalvedex.cid" extra, the JPEG bytes
 * go to EntryActivity.papaya.sendPictureFinal and the activity closes. Without that extra, mode2
 * turns on and the next menu preparation swaps in a second item set, where the picked item stores
 * a code in EntryActivity.papaya.cid before finishing.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import com.jalvedex.utils.LogUtils;

public class CameraActivity extends Activity
	implements SurfaceHolder.Callback, PictureCallback, ShutterCallback
{
    /**
     * Opened in surfaceCreated and released in surfaceDestroyed; surfaceChanged and the capture
     * paths use it in between.
     */
    Camera camera;
    /**
     * Cleared just before takePicture so a second press during capture does nothing; only
     * surfaceChanged sets it again.
     */
    boolean isPreviewRunning = false;
	/**
	 * The intent extra, or -1 when absent; onPrepareOptionsMenu changes -1 to -2 so its item swap
	 * happens only once.
	 */
	int cid;
	/**
	 * Set by onPictureTaken only when cid is -1; it selects the second branch of
	 * onOptionsItemSelected.
	 */
	boolean mode2;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode2 = false;
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(RR.layout("camera"));
        SurfaceView s = (SurfaceView)findViewById(RR.id("cameraview"));
        s.getHolder().addCallback(this);
        // Push buffers is the surface type that older platform versions require for a camera
        // preview.
        s.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);                
        cid = getIntent().getIntExtra("com.jalvedex.cid",-1);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Ids 0 and 1 match the first branch of onOptionsItemSelected.
    	menu.add(0, 0, 0, RR.string("base_ok"));
    	menu.add(0,1,1,RR.string("base_cancel"));
    	return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display; the swap needs both a taken picture and no cid extra.
		if (mode2 && cid == -1)
		{
			cid = -2;
			menu.removeItem(0);
			menu.removeItem(1);
			menu.add(0, 0, 0, RR.string("base_camera_post"));
	    	menu.add(0, 1, 1, RR.string("base_camera_posthome"));
	    	// The swapped menu holds ids 0, 1, 3 and 4.
	    	menu.add(0, 3, 3, RR.string("base_camera_postsend"));
	    	menu.add(0, 4, 4, RR.string("base_cancel"));
	    	return true;
		}
		// Otherwise the menu already built is shown as it is.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        	// Only while the preview runs: camera stays null before surfaceCreated, and a shot
        	// stops the preview.
        	if (camera != null && isPreviewRunning) {
        		isPreviewRunning = false;
        		camera.takePicture(this, null, this);
        	}
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (!mode2)
	    {
	    	switch (item.getItemId()) {
		    case 0:
		        if (camera != null && isPreviewRunning) {
		        	isPreviewRunning = false;
		        	camera.takePicture(this, null, this);
		        }
		        break;
		    case 1:
		    	finish();
		       break;
		    }
	    }
	    else
	    {
	        switch (item.getItemId()) {
		    case 0:
		    	// Each item stores its own code in the shared thread's cid and then closes; id 4
		    	// closes without storing.
		    	EntryActivity.papaya.cid =3053;
		    	finish();
		       break;
		    case 1:
		    	EntryActivity.papaya.cid =3056;
		    	finish();
		       break;	       
		    case 2:
		     	EntryActivity.papaya.cid =3054;
		     	finish();
		       break;   
		    case 3:
		     	EntryActivity.papaya.cid =3055;
		     	finish();
		       break; 
		    case 4:
		     	finish();
		       break; 
	        }
	    }
	    return true;
	}
     
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// XXX stopPreview before making changes
        if (isPreviewRunning) {
        	// Called after surfaceCreated, so camera is expected to be open here.
        	camera.stopPreview();
        }

        Camera.Parameters p = camera.getParameters();
        p.setPictureFormat(PixelFormat.JPEG);  
        p.set("jpeg-quality", 30); 
        // Picture size is the supported size nearest the surface size; parameters the camera rejects
        // make setParameters throw.
        Camera.Size size = closestSize(p.getSupportedPictureSizes(), w, h);
        if (size != null) {
        	p.setPictureSize(size.width, size.height);
        } else {
        	// Used only when the camera reports no supported sizes, so the surface size is tried
        	// directly.
        	p.setPictureSize(w, h);
        }
        camera.setParameters(p);        

        try {
        	camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // A failure is only logged, and the preview is still started.
            LogUtils.e(e, "failed to setPreviewDisplay");
        }
        camera.startPreview();
        // Enables the capture key and the capture menu item.
        isPreviewRunning = true;
	}


	/** The size closest in area to w by h, or null when there are no sizes. */
	public static Camera.Size closestSize(List<Camera.Size> sizes, int w, int h) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				// Ties keep the earlier size because the test is strict. For example, with 640x480
				// and 1280x720 and a surface of 800x480 (384000), the differences are 76800 and
				// 537600, so 640x480 wins.
				if (best == null || Math.abs(s.width * s.height - w * h) < Math.abs(best.width * best.height - w * h)) {
					best = s;
				}
			}
		}
		return best;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Must run before surfaceChanged, which reads the camera's parameters.
		camera = Camera.open();
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
        isPreviewRunning = false;
        // Release follows stopPreview; the field keeps the released object.
        camera.release();
	}

	@Override
	public void onShutter()
	{
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		LogUtils.d("%d",data.length);
		// With a cid, the bytes are delivered and the screen closes. Otherwise the preview stays
		// stopped and the swapped menu comes next.
		if (cid != -1)
		{
			EntryActivity.papaya.sendPictureFinal(data);
			this.finish();
		}
		else
		{
			mode2 = true;
		}		
	}    
}
