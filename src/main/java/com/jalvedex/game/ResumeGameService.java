/*
 * Runs when a notification posted by `GameHttpRequestManager.addNotification` is tapped. It
 * cancels every notification, stops itself, and brings the app forward according to which activity
 * is alive. If `CanvasActivity` exists, it also pops the engine callback matching the tapped id
 * and calls it with the id and param, then clears the engine's notifications. With neither
 * activity alive, it opens the "static_home" link instead.
 */
package com.jalvedex.game;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;

public class ResumeGameService extends Service {
	  public static final String EXTRA_NAME = "notification_id";
	  @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }
	  
	  @Override
	  public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);

		Bundle extras = intent.getExtras();
	    // Ids handed out by the manager start at 1, so the default 0 matches no callback.
	    int nid = extras.getInt(EXTRA_NAME, 0);
	    
	    try {
	      NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	      // This clears every posted notification, not only the one that was tapped.
	      manager.cancelAll();
	    } catch (Exception e) {
	      LogUtils.w("Failed in clearNotification:" + e);
	    }
	    
	    // The service does its work once per start and does not stay running.
	    stopSelf();
	    // `CanvasActivity` is checked first, then `EntryActivity`, and only when neither exists
	    // does it fall back to the home link.
	    CanvasActivity activity = PPYActivityManager.findActivity(CanvasActivity.class);
	    if (activity != null) {
	      if (LogUtils.D) LogUtils.d("notify: found entryactivity, start child link directly");
	      Intent notificationIntent = new Intent(Papaya.getApplicationContext(),EntryActivity.class);
	      notificationIntent.setAction(Intent.ACTION_MAIN);
	      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      Papaya.getApplicationContext().startActivity(notificationIntent);
	    
	      if(CanvasActivity.instance != null && CanvasActivity.instance.engine != null){
	    	  // Unlike the HTTP callbacks, a notification callback receives only two arguments:
	    	  // the id and the caller's param.
	    	  NotificationCallback nc = CanvasActivity.instance.engine.popNotification(nid);
	    	  if(nc!=null && nc.func != null)
	    		  CanvasActivity.instance.engine.callfunc(nc.func, new Object[] { nc.id, nc.param });
	    	  // Runs whether or not a matching callback was found.
	    	  CanvasActivity.instance.engine.clearNotification();
	      }
	    
	    } else if (PPYActivityManager.findActivity(EntryActivity.class) != null) {
	      if (LogUtils.D) LogUtils.d("notify: found entry activity");
	      Intent notificationIntent = new Intent(Papaya.getApplicationContext(),EntryActivity.class);
	      notificationIntent.setAction(Intent.ACTION_MAIN);
	      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      Papaya.getApplicationContext().startActivity(notificationIntent);
	    } else {
	      if (LogUtils.D) LogUtils.d("notify: start home");
	      PPYActivityManager.openPRIALink(Papaya.getApplicationContext(), "static_home");
	    }
	  }
	}
