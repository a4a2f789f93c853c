/*
 * Callers reach every hook through getInstance. PPYInterface overrides each method declared here,
 * so the bodies below run only when that class is absent. Both boolean hooks return false, the
 * same result PPYInterface gives when no game engine is running.
 */
package com.jalvedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.utils.LangUtils;

/**
 * No-op defaults used when com.jalvedex.PPYInterface is not present. The instance is chosen once,
 * when the class loads.
 */
public class PPYInterfaceBase implements PPYKeepClass {
	private static PPYInterfaceBase instance = (PPYInterfaceBase) LangUtils
			.newSubClassInstance("com.jalvedex.PPYInterface",
					"com.jalvedex.PPYInterfaceBase");

	public static PPYInterfaceBase getInstance() {
		return instance;
	}

	public boolean gameOnback() {return false;};
	public void tryHideCheckin(Context c) {};
	public void notifyCanvasActivityConnectionLost() {};
	public void resumeGame() {};
	public void sendAppia(Context c, Intent i) {};
	public void quitPotpActivity() {};
	public void makesurePapayaInit() {};
	public void sendThirdReceive(Context c, Intent i) {};
	public boolean isGameOn(){return false;};
	public void initPPYSocial(Context c) {};
	public void showNetErrorDialog(Activity a) {};
	public void setupConfig(Context ctx) {};
}
