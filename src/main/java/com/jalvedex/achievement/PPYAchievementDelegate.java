/*
 * Callback interface through which achievement requests report a loaded list or single
 * achievement, a list failure, the unlock result and a downloaded icon bitmap.
 */
package com.jalvedex.achievement;

import android.graphics.Bitmap;

import java.util.List;

public interface PPYAchievementDelegate {

	public void onListSuccess(List<PPYAchievement> achievements);

	public void onLoadSuccess(PPYAchievement achievement);

	public void onListFailed();

	public void onUnlockSuccess(Boolean ret);

	public void onDownloadIconSuccess(Bitmap bitmap);
}
