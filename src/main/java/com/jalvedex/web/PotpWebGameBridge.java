/*
 * Connects the web UI, the game server and the game canvas. handlePapayaUrl turns papaya URL types
 * into server commands, and it remembers the controller and web view for every URL it handles.
 * handleServerResponse reposts each server reply to the handler thread, where the command id
 * selects an action. That action can drive the running CanvasActivity engine, call back into page
 * JavaScript, or navigate to another page. Shared state includes the "tid" key in the connection
 * database, which holds the current table, and urlAfterGuide, which is saved when a guide is
 * requested and opened once by onGameClosed.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.RR;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URL;
import java.util.Vector;

public class PotpWebGameBridge extends PotpWebGameBridgeBase implements CmdHandler 
{
  /**
   * Registering with the Papaya singleton routes the listed ids here; any id that reaches the
   * dispatcher without a case is only logged.
   */
  public PotpWebGameBridge()
  {
    // server command ids handled by handlerServerResponseInUIThread
    Papaya.papaya.registerCmds(this, 121, 22, 38, 39, 40, 41, 43, 44, 46, 51, 52, 53, 55, 64, 65, 69, 74, 78, 79,
    81, 82, 84, 86, 183, 510); 
  }
	  
  @Override
  public void startScript(byte[] data)
  {
	  // While a game runs, a script whose Arrays.hashCode differs from the engine's stored hash
	  // restarts the canvas with the same room and players; an identical script does nothing.
	  if (this.ingame())
	  {
		  if (java.util.Arrays.hashCode(data) != CanvasActivity.instance.engine.hashCode)
		  {
			  // These fields must be copied before finish, because the relaunch passes them on.
			  int room = CanvasActivity.instance.engine.room; 
			  int myid = CanvasActivity.instance.engine.myid;
			  String[] names = CanvasActivity.instance.engine.names;
			  String[] ids = CanvasActivity.instance.engine.ids;
			  int gameid = CanvasActivity.instance.engine.gameid;
			  int gamea = CanvasActivity.instance.engine.gameattribute;
			  int rooma = CanvasActivity.instance.engine.roomattribute;
			  CanvasActivity.instance.finish();
			  this.startGame(room, myid, names, ids, data, gameid , gamea, rooma);
		  }
	  }
	  else		  
	  {
		  // Attribute 130 is binary 10000010, so bits 0x40, 4 and 8 are all clear: no
		  // reinitialize, no forced finish and no landscape extra.
		  this.startGame(0, 0, null, null, data, 0, 130, 0);
	  }	  
  }
  
  @Override
  public void startGame(int rid, int myid, String[] names, String[] userids, byte[] data, int gid, int attributes, int roomattr)
  {
	// same game already running: only reinitialize the room
	if ((attributes & 0x40) > 0 && this.ingame() && CanvasActivity.instance.engine.gameid == gid)
	{
	  CanvasActivity.instance.engine.reinitialize(rid);
	}
	else if (!this.ingame() || java.util.Arrays.hashCode(data) != CanvasActivity.instance.engine.hashCode)
	{
	  // Bit 4 closes any running canvas before the new one is started.
	  if ((attributes & 4) > 0)
	  {
		  if (CanvasActivity.instance != null)
			  CanvasActivity.instance.finish();
	  }
	  Intent intent = new Intent(Papaya.getApplicationContext(), CanvasActivity.class);
	  intent.putExtra("script", data).putExtra("attribute", attributes).putExtra("roomid", rid).putExtra("myid", myid).putExtra("gameid", gid).putExtra("playernames", names).putExtra("playerids", userids).putExtra("roomattr", roomattr);
	  // Bit 8 adds a landscape orientation extra; for example, attributes 12 (4|8) finish the old
	  // canvas and request landscape.
	  if((attributes & 8) > 0)
		  intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	  PPYActivityManager.startActivity(intent);	  
	}
  }
  
  @Override
  public boolean handlePapayaUrl(@NonNull WebViewController viewController, @NonNull PPYWebView v, String urlType, String param, String relativeUrl, URL baseUrl)
  {
	// Only the final else clears this flag. Known types whose parameter fails to parse still count
	// as handled, so they also replace the stored controller and web view.
	boolean handled = true;
	if ("joingametable".equals(urlType))
	{
	  // -1 from parseInt is treated as no valid id, so nothing is sent and the loading view is not
	  // shown.
	  int roomid = LangUtils.parseInt(param);
	  if (roomid != -1)
	  {
		  Papaya.send(65, roomid);
		  viewController.showLoading();		  
	  }	  
	}
	else if ("leavegametable".equals(urlType))
	{
	  // The stored table id is cleared first. The optional return URL is escaped by jsString so it
	  // cannot end the quoted JS string early.
	  WebDatabaseManager.getInstance().connectionDB().kvSave("tid", null, -1);
	  int roomid = LangUtils.parseInt(param);
	  if (roomid != -1){
		  Papaya.send(35, roomid);
	  }
	  
	  if(relativeUrl != null){
		  viewController.callJS(LangUtils.format("document.location='papaya://slidetoleft?%s'", jsString(relativeUrl)));
	  } 
	}
	else if ("playnow".equals(urlType))
	{		
	  int gameid = LangUtils.parseInt(param);		
	  if(gameid != -1)
	  {
		  Papaya.send(66, gameid);
		  viewController.showLoading();
	  }
	}
	else if("playsinglegame".equals(urlType))
	{
		// With a game running, the parameter is ignored: the canvas is brought to the front and
		// the engine gets an "onback" call.
		if(ingame())
		{
			Activity mCanvas = PPYActivityManager.findActivity(CanvasActivity.class);
			if(mCanvas != null){
				// bring the running game back to the front
				Intent notificationIntent = new Intent(Papaya.getApplicationContext(), CanvasActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    Papaya.getApplicationContext().startActivity(notificationIntent);
			    
			    CanvasActivity.instance.engine.call("onback", null);
			}
		}
		else
		{
		  int gameid = LangUtils.parseInt(param);
		  if(gameid != -1){
			// The MD5 of a cached script goes with the request when one exists; case 121 later
			// saves any new payload or, when the payload is null, falls back to this cache.
			String md5 = null;
			byte[] script = CacheManager.getGameCache().getScript(gameid);
			if (script != null)
				md5 = IOUtils.md5(script);
			if (LangUtils.isNotEmpty(md5))
				Papaya.send(56, 0, gameid, md5);
			else
				Papaya.send(56, 0, gameid);

			viewController.showLoading();
		  }
		}
	}
	else if ("cancelplay".equals(urlType))
	{
		Database db = WebDatabaseManager.getInstance().connectionDB();
		// The table id saved by the join replies (cases 40 and 51) is read, then cleared.
		int roomid = db.kvInt("tid", -1);
		db.kvSave("tid", null);
		if(roomid != -1){
			Papaya.send(35, roomid);
		}				  
	}
	else if ("invitefriend".equals(urlType))
	{
	  if (param != null) 
	  {
		  // The parameter is "gameid~friendid"; for example, "12~345" sends (43, 345, 12), with
		  // the friend id first. Any other number of parts sends nothing.
		  String [] items = param.split("~");
		  if (items.length == 2)
		  {
			  int gameid = LangUtils.parseInt(items[0]);		
			  int friendid = LangUtils.parseInt(items[1]);	
			  if (gameid != -1 && friendid != -1)
				  Papaya.send(43, friendid, gameid);
		  }
	  }
	}
	else if ("creategametable".equals(urlType))
	{
	  final Activity activity = viewController.getOwnerActivity();
	  if (activity != null)
	  {
		// Parsed before the dialog so the click listener can use it; it is sent as parsed, even if
		// it is -1.
		final int parentid = LangUtils.parseInt(param);
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(activity);
	    customBuilder.setTitle(Papaya.getApplicationContext().getString(RR.stringID("createtable")));
	    customBuilder.setIcon(RR.drawableID("alert_icon_check"));
	    customBuilder.setNegativeButton(Papaya.getApplicationContext().getString(RR.stringID("base_cancel")), new android.content.DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		dialog.dismiss();
	    	}	    	
	    })
	    .setPositiveButton(Papaya.getApplicationContext().getString(RR.stringID("create")), new android.content.DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		// An empty table name leaves the dialog open and sends nothing.
	    		EditText et = (EditText) ((CustomDialog)dialog).findViewById(RR.id("tablename"));
	    		String name = et.getText().toString();
	    		if(name != null && name.length() > 0){
	    			dialog.dismiss();
	    			Papaya.send(41, name, parentid, 9, 1, 0);
	    			viewController.showLoading();
	    		}
	    	}
	    });
	    customBuilder.setView(activity.getLayoutInflater().inflate(RR.layoutID("dialog_edittext"), null))
	    .create().show();
	  }
	}
	else if ("rereadygame".equals(urlType))
	{
	  int roomid = LangUtils.parseInt(param);
	  if (roomid != -1){
		  Papaya.send(36, roomid);
	  }
	}
	else if ("startsinglegame".equals(urlType))
	{
	  int gameid = LangUtils.parseInt(param);
	  if (gameid != -1){
		  Papaya.send(56, 0, gameid);
	  }
	}
	else if ("howtoplay".equals(urlType))
	{
	  int gameid = LangUtils.parseInt(param);
	  if (gameid != -1)
	  {
		  Papaya.send(74, gameid);
		  viewController.showLoading();
	  }
	}
	else if ("entertablelist".equals(urlType))
	{
	  int gameid = LangUtils.parseInt(param);
	  if (gameid != -1)
	  {
		// show the guide the first time the table list is entered
		if (!Papaya.getSession().displayGuide.containsKey(gameid))
		{
		  // The guide is marked as shown and saved before the request, so it is offered once per
		  // game. The target URL is kept until onGameClosed opens it.
		  Papaya.getSession().displayGuide.put(gameid, 1);
		  Papaya.getSession().saveGameGuide();
		  Papaya.send(74, gameid);
		  viewController.showLoading();
		  urlAfterGuide = relativeUrl;
		}
		else if (!LangUtils.isEmpty(relativeUrl))
		  openUrl(relativeUrl);
	  }
	}
    else
      handled = false;
	// The stored controller is what later server replies use to hide loading, run JS and find the
	// owner activity.
	if (handled)
	{
	  this.controller = viewController;
	  this.webView = v;
	}
	return handled;
  }	  
	  
	@Override
	public void handleServerResponse(final Vector<Object> data) 
	{
		// Replies are handled through ViewUtils.runInHandlerThread, so dialogs, activities and JS
		// calls run on that handler's thread.
		ViewUtils.runInHandlerThread(new Runnable() 
		{			
			public void run() 
			{				
				handlerServerResponseInUIThread(data);
			}
		});
	}

	@Override
	public void handlerServerResponseInUIThread(final Vector<Object> data) 
	{
		// Element 0 is always the command id; the layout of the other elements differs per
		// command.
		int cmd = LangUtils.intValue(data.get(0));
		Activity activity = controller != null ? controller.getOwnerActivity() : null;
		switch(cmd)
		{
			// Layout is [cmd, name, result, script]; only result 1 starts the script, and any
			// other value is logged.
			case 510:
				String sur = (String)data.get(1);
				int ret = LangUtils.intValue(data.get(2));
				if(ret == 1) 
				{
					byte[] script = (byte[])data.get(3);
					LogUtils.d("get script %s, len: %d", sur, script.length);
					this.startScript(script);					
				}
				else 
				{
					LogUtils.e("Failed to load script %s", sur);
				}
				break;
			case 22:
				{
					// The whole vector goes to the engine only if it belongs to the room now
					// running.
					int roomid = LangUtils.intValue(data.get(1));
					if (this.ingame() && CanvasActivity.instance.engine.room == roomid)
						CanvasActivity.instance.engine.handleGameScript(data);		
				}
				break;			
			case 40:
			{
				int roomid = LangUtils.intValue(data.get(1));
				// Join succeeded: the table id is stored, and the page gets flag 0, unlike the
				// failure codes 1 to 5 sent by case 44.
				WebDatabaseManager.getInstance().connectionDB().kvSaveInt("tid", roomid, -1);
				this.hideLoading();
				int flag = 0;
				callJS(LangUtils.format("joingametable(%d,%d);", roomid, flag));
			}
			break;
			case 39:
			{
			  int roomid = LangUtils.intValue(data.get(1));
			  Vector<?> vdata = (Vector<?>)data.get(2);
			  String reason = (String) vdata.get(0);			  			  
			  // Both "logout" and "left" send command 36 for the room; any other reason sends
			  // nothing.
			  if ("logout".equals(reason)){
				  Papaya.send(36, roomid);				  
				  break;
			  }

			  if ("left".equals(reason))
				  Papaya.send(36, roomid);
			}
			break;
			case 41:
			{
			  int roomid = LangUtils.intValue(data.get(1));
			  Vector<?> vdata = (Vector<?>)data.get(2);
			  int uid = LangUtils.intValue(vdata.get(0));
			  if (this.ingame() && CanvasActivity.instance.engine.room == roomid)
			  {
				// The first element of the nested vector is read as a message type: -2 adds a
				// system message and -1 a normal message; other types are dropped.
				int type = (Integer)vdata.elementAt(0);
				String text = (String)vdata.elementAt(1);
				if (type == -2) 
				  CanvasActivity.instance.addSystemMessage(text);
				else if (type == -1) {
				  CanvasActivity.instance.addMessage(0, text);
				}
			  }
			}
			break;
			case 44:
			{
				int roomid = LangUtils.intValue(data.get(1));
				String reason = (String)data.get(2);
				// Failure reasons map to page codes: del→1, full→2, exist→3, more→4, logout→5. A
				// numeric reason such as "7" passes through as 7, and one whose value is 0
				// produces no call, though loading is still hidden.
				this.hideLoading();
				if ("del".equals(reason))
					callJS(LangUtils.format("joingametable(%d,1);", roomid));
				else if ("full".equals(reason))
					callJS(LangUtils.format("joingametable(%d,2);", roomid));
				else if ("exist".equals(reason))
					callJS(LangUtils.format("joingametable(%d,3);", roomid));
				else if ("more".equals(reason))
					callJS(LangUtils.format("joingametable(%d,4);", roomid));
				else if ("logout".equals(reason))
					callJS(LangUtils.format("joingametable(%d,5);", roomid));
				else if (LangUtils.intValue(reason) != 0)
					callJS(LangUtils.format("joingametable(%d,%d);", roomid, LangUtils.intValue(reason)));
			}
			break;
			// The value at index 1 is handed to the canvas check task; case 86 stops it.
			case 84:
				CanvasActivity.start_check_task(LangUtils.intValue(data.get(1)));
				break;
			case 86:
				CanvasActivity.stop_check_task();
				break;
			case 79:
			{
			  int roomid = LangUtils.intValue(data.get(1));					
			  int userscore = LangUtils.intValue(data.get(2));					
			  // Scores are applied only to the engine of the matching room.
			  if (this.ingame() && CanvasActivity.instance.engine.room == roomid)
			  {
				CanvasActivity.instance.engine._userScore = userscore;						
			  }  					
			}
			break;
			case 43:
			{
				// Nested layout: [0] room id, [1] table name, [6] max users. The name is escaped
				// for the single-quoted JS argument.
				Vector<?> vdata = (Vector<?>)data.get(2);
				int roomid = LangUtils.intValue(vdata.get(0));
		        int maxuser = LangUtils.intValue(vdata.get(6));
		        this.hideLoading();
		        this.callJS(LangUtils.format("creategametable(%d,'%s','%d')", roomid, jsString(vdata.get(1)), maxuser));
			}
	        break;
			case 53:
			{
			  int roomid = LangUtils.intValue(data.get(1));					
			  int userscore = LangUtils.intValue(data.get(2));	
			  if (this.ingame() && CanvasActivity.instance.engine.room == roomid)
			  {
				// The game id is read before finish. Games 51 and 53 go to a lobby page whose id
				// is gameid*100, so 51 opens static_gamelobby_5100. Other games open the
				// multiplayer score page when the reply has more than three elements, and the hall
				// of fame otherwise.
				int gameid = CanvasActivity.instance.engine.gameid;
				if (CanvasActivity.instance != null)
					CanvasActivity.instance.finish();
				if (gameid == 51 || gameid == 53)
				{
					openUrl(LangUtils.format("static_gamelobby_%d", gameid*100));						
				}
				else
				{
		          if(data.size()>3)
		            openUrl(LangUtils.format("static_multigamescore_%d?tid=%d&score=%d", gameid, roomid, userscore));
		          else 
		            openUrl(LangUtils.format("static_halloffame_%d?tid=%d&score=%d", gameid, roomid, userscore));
				}										
			  }	  						
			}
			break;
			case 65:
			{
			  int roomid = LangUtils.intValue(data.get(1));
			  int userscore = LangUtils.intValue(data.get(2));
			  if (this.ingame() && CanvasActivity.instance.engine.room == roomid)
			  {
				// Single-player end: the canvas closes and the score page opens with room and
				// score as query values.
				int gameid = CanvasActivity.instance.engine.gameid;
				CanvasActivity.instance.finish();
				openUrl(LangUtils.format("static_singlegamescore_%d?tid=%d&score=%d", gameid, roomid, userscore));
			  }
			}
			break;
			case 121:
			{
				// Layout: [2] room, [3] own id, [4] names, [5] player ids, [6] script, [7] game
				// id, [9] attributes, [10] room attributes. A null script is loaded from the game
				// cache; a non-null one replaces the cached copy before launch.
				int rid = LangUtils.intValue(data.get(2));
				int myid = LangUtils.intValue(data.get(3));
                String[] names = (String[])data.get(4);
                String[] ids = (String[])data.get(5);
				byte[] payload = (byte[])data.get(6);
				int gameid = LangUtils.intValue(data.get(7));
				if (payload == null) 
				{
					LogUtils.i("load local script: " + gameid);
					payload = CacheManager.getGameCache().getScript(gameid);
				}
				else
				{
					LogUtils.i("save updated script: " + gameid + ", " + IOUtils.md5(payload));
					CacheManager.getGameCache().saveScript(gameid, payload);
				}
		        
                int attr = LangUtils.intValue(data.get(9));
                int roomattr = LangUtils.intValue(data.get(10));
                
                this.startGame(rid, myid, names, ids, payload, gameid, attr, roomattr);
                hideLoading();
			}
			break;
			case 51:
			{
			  int roomid = LangUtils.intValue(data.get(1));	
			  // A room id of 0 or less means no table was found: the stored id is cleared and the
			  // page gets playnow(-1). Otherwise the real id comes from the nested vector and is
			  // stored, and the client joins with command 65.
			  if(roomid <= 0){
			  	  WebDatabaseManager.getInstance().connectionDB().kvSave("tid", null, -1);
				  controller.hideLoading();
				  callJS("playnow(-1);");
			  }
			  else{				  
			  	  Vector<?> vdata = (Vector<?>)data.get(2);
			  	  roomid = LangUtils.intValue(vdata.get(0));
			  	  WebDatabaseManager.getInstance().connectionDB().kvSaveInt("tid", roomid, -1);
	              Papaya.send(65, roomid);
	              this.hideLoading();
		          callJS(LangUtils.format("playnow(%d);", roomid));
			  }
			}
			break;
			case 52:
			case 82:
				// These two commands only dismiss the loading view; 64 is accepted and ignored.
				this.hideLoading();
				break;
			case 64:			
				break;
			case 55:
			{
			  int roomid = LangUtils.intValue(data.get(1));					
			  int userscore = LangUtils.intValue(data.get(2));	
			  if (this.ingame() && CanvasActivity.instance.engine.room == roomid)
			  {
				// Sets the opponent score, again only for the matching room.
				CanvasActivity.instance.engine.foescore = userscore;
			  }						
			}
				break;
			case 78:
			{
				int roomid = LangUtils.intValue(data.get(1));
				if(this.ingame() && CanvasActivity.instance.engine.room == roomid) {
					// The player lists are replaced before the engine's "join" call so the script
					// sees the new lineup; element 2 is passed as the argument.
					CanvasActivity.instance.engine.ids = (String[])data.get(4);
					CanvasActivity.instance.engine.names = (String[])data.get(3);
					CanvasActivity.instance.engine.call("join", new Object[]{data.get(2)});
				}
			}
				break;
			case 81:
			{
				int roomid = LangUtils.intValue(data.get(1));
				String[] names = (String[])data.get(3);
				String[] players = (String[])data.get(4);
				if(this.ingame() && CanvasActivity.instance.engine.room == roomid) {
					// Same as case 78, but the engine gets a "leave" call.
					CanvasActivity.instance.engine.ids = players;
					CanvasActivity.instance.engine.names = names;
					CanvasActivity.instance.engine.call("leave", new Object[]{data.get(2)});
				}
			}
				break;
			case 74:
			{
				int gameID = LangUtils.intValue(data.get(1));
				// Reply to a guide request: the game is requested at once, with the same id as its
				// parameter.
				Papaya.send(56, 0, gameID);				
			}
				break;
			case 46:
			{
				// Invitation layout: [2] and [5] fill the message, [3] is sent back either way,
				// and [4] is the game id. Reject sends game id 0, and no dialog appears without an
				// owner activity.
				final Vector<?> carryData = (Vector<?>)data.get(1);
				if(activity != null){
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(activity);
			        customBuilder.setTitle(Papaya.getApplicationContext().getString(RR.stringID("gameinvite")));
			        customBuilder.setMessage(LangUtils.format(Papaya.getString(RR.stringID("invitesplay")), carryData.get(2),carryData.get(5)));
			        customBuilder.setNegativeButton(Papaya.getString(RR.stringID("reject")), new android.content.DialogInterface.OnClickListener(){
			        	public void onClick(DialogInterface dialog, int which) 
			        	{
			        		dialog.dismiss();			        		
			        		Papaya.send(56, carryData.get(3), 0);				        		
			        	}			        	
			        })
			        .setPositiveButton(Papaya.getApplicationContext().getString(RR.stringID("accept")), new android.content.DialogInterface.OnClickListener(){
			        	public void onClick(DialogInterface dialog, int which) 
			        	{
			        		dialog.dismiss();				        		
			        		int gameID = LangUtils.intValue(carryData.get(4));
			        		Papaya.send(56, carryData.get(3), gameID);
			        	}
			        });
			        customBuilder.create().show();		
				}
			}		
				break;
			case 183:
			{
				this.hideLoading();
				// Guide scripts launch only while no game is running; a null script means no guide,
				// so the saved URL is opened at once.
				if (!this.ingame())
				{
					Object guideScript = data.get(1);
					if (guideScript != null)
					{
						int attr = LangUtils.intValue(data.get(2));
						Intent intent = new Intent(Papaya.getApplicationContext(), CanvasActivity.class);
						intent.putExtra("script", (byte[])guideScript).putExtra("attribute", attr);
						// Bit 8 requests landscape, as in startGame.
						if ((attr & 8) > 0)
							intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						PPYActivityManager.startActivity(intent);
					}
					else
						onGameClosed();
				}
				else
					LogUtils.w("duplicate active games");
			}
				break;
			default:
				LogUtils.w("unknown cmd %d", cmd);
				break;
		}
	}
	
  @Override
  public void onGameClosed()
  {
	// urlAfterGuide is used once and cleared, so a later closed game does not open it again.
	if (!LangUtils.isEmpty(urlAfterGuide))
	{
	  openUrl(urlAfterGuide);
	  urlAfterGuide = null;
	}
  }
  
  @Override
  public void openUrl(String url)
  {
	// Before any URL has been handled there is no controller, so openPRIALink gets a null
	// activity.
	Activity activity = controller != null ? controller.getOwnerActivity() : null;  
	PPYActivityManager.openPRIALink(activity, url);
  }
    
  private void hideLoading()
  {
	  if (controller != null)
		  controller.hideLoading();
  }
  
  private boolean ingame()
  {
	// A canvas without an engine does not count as a running game, so the engine checks elsewhere
	// depend on this.
	return CanvasActivity.instance != null && CanvasActivity.instance.engine != null;
  }	  

  private static String jsString(Object value)
  {
	String s = String.valueOf(value);
	StringBuilder sb = new StringBuilder(s.length() + 16);
	for (int i = 0; i < s.length(); i++)
	{
	  char c = s.charAt(i);
	  switch (c)
	  {
		case '\\': sb.append("\\\\"); break;
		case '\'': sb.append("\\'"); break;
		case '"': sb.append("\\\""); break;
		case '\n': sb.append("\\n"); break;
		case '\r': sb.append("\\r"); break;
		case '<': sb.append("\\x3c"); break;
		case '>': sb.append("\\x3e"); break;
		default:
		  if (c < 0x20 || c == 0x2028 || c == 0x2029)
			sb.append(String.format("\\u%04x", (int) c));
		  else
			sb.append(c);
	  }
	}
	return sb.toString();
  }
}
