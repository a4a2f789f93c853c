/*
 * A full-screen game screen that holds the GameEngine view, a hidden chat list and a chat input.
 * onCreate reads the game setup from the intent extras and initializes the engine, then either
 * hands the engine to the app's connection thread or starts its own tick thread. The static
 * instance names the live screen; the tick loop, ClickListView and finish all depend on it. Chat
 * lines are added to the adapter on the caller's thread, and the list refresh is posted to the UI
 * thread. A static timer asks the server again with command 36 unless it is stopped within 15
 * seconds.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The game screen. In the app the connection thread (EntryActivity.papaya) ticks the engine; when
 * the SDK's connection started the game, this activity ticks it itself.
 */
public class CanvasActivity extends Activity
{
	public GameEngine engine;
	ClickListView chat;
	EditText chatinput;
	GameChatAdapter content;
	// the SDK's activity manager knows this screen while the SDK runs
	private boolean tracked;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Tracked only when the SDK is initialized and its manager accepts the screen; the same
		// flag gates every lifecycle report, so the manager sees matching calls.
		tracked=SocialInternalBase.getInstance().isInitialized() && PPYActivityManager.onCreated(this);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(RR.layout("gameview"));
		engine=(GameEngine)findViewById(RR.id("gameengine"));
		chat=(ClickListView)findViewById(RR.id("gamechat"));
		chatinput=(EditText)findViewById(RR.id("gamechatinput"));
		content=new GameChatAdapter(this);
		chat.setAdapter(content);
		chat.setVisibility(View.GONE);
		chatinput.setBackgroundResource(RR.drawable("chatinput"));
		chatinput.setVisibility(View.GONE);
		chatinput.setOnKeyListener(new View.OnKeyListener()
		{
			// onKey runs for key down and key up; on the second Enter event the text is already
			// empty, so that call only hides the field. Returning false lets the key go on to
			// default handling.
			public boolean onKey(View v, int KeyCode, KeyEvent event)
			{
				if(KeyCode==KeyEvent.KEYCODE_ENTER)
				{
					String content=chatinput.getText().toString().trim();
					if(content.length()>0)
					{
						// Player 0's own line, shown with the app session's or the SDK session's
						// display name.
						addMessage(0,(EntryActivity.papaya!=null?EntryActivity.papaya.dispname:Papaya.getSession().getDispname())+": "+content);
						send(34,engine.room,content);
						chatinput.setText("");
					}
					chatinput.setVisibility(View.GONE);
				}
				return false;
			}
		});
		Intent intent=getIntent();
		byte[] script=intent.getByteArrayExtra("script");
		int attribute=intent.getIntExtra("attribute",0);
		int tableatt=intent.getIntExtra("tableatt",0);
		String[] pnames=intent.getStringArrayExtra("playernames");
		// Missing name and id arrays become empty so the engine always gets arrays.
		if(pnames==null) pnames=new String[0];
		String[] pids=intent.getStringArrayExtra("playerids");
		if(pids==null) pids=new String[0];
		int roomid=intent.getIntExtra("roomid",0);
		int myid=intent.getIntExtra("myid",0);
		int gameid=intent.getIntExtra("gameid",0);
		int orientation=intent.getIntExtra("orientation",Configuration.ORIENTATION_PORTRAIT);
		setRequestedOrientation(orientation);
		engine.roomattribute=intent.getIntExtra("roomattr",0);
		engine.initialize(orientation,roomid,myid,pnames,pids,script,gameid,attribute,tableatt);
		// Set before the tick thread starts, because its loop runs only while instance is this
		// screen.
		instance=this;
		if(EntryActivity.papaya!=null)
			EntryActivity.papaya.engine=engine;
		else
			tickEngine();
	}

	/**
	 * Ticks the engine about every 50 ms, as the app's connection thread does, until the game
	 * closes.
	 */
	private void tickEngine()
	{
		new Thread("GameEngine"){
			public void run()
			{
				try
				{
					// The loop ends once finish clears instance or a newer screen replaces it.
					while(instance==CanvasActivity.this)
					{
						long t=System.currentTimeMillis();
						engine.tick();
						// Sleeps for what is left of 50 ms, at least 1 ms: a 20 ms tick sleeps 30
						// ms, and a 70 ms tick sleeps 1 ms.
						Thread.sleep(Math.max(1,50-(System.currentTimeMillis()-t)));
					}
				}
				catch(Exception e)
				{
					LogUtils.e(e,"exception in game tick");
				}
			}
		}.start();
	}

	/**
	 * Uses the app's connection when it exists, otherwise the SDK's.
	 */
	private static void send(int cmd,Object... args)
	{
		if(EntryActivity.papaya!=null)
			EntryActivity.papaya.send(cmd,args);
		else
			Papaya.send(cmd,args);
	}

	/**
	 * A single player game (attribute bit 0x2: it quits through its score) can go on while the
	 * connection is down and is resumed when it comes back; a table game cannot.
	 */
	public boolean canPersistent()
	{
		return engine!=null && (engine.gameattribute & 0x2)>0;
	}

	private static Timer checkTimer;

	/**
	 * The server readied the table roomid: unless it stops the check (stop_check_task) within 15
	 * seconds, the client asks to ready the game again (command 36).
	 */
	public static synchronized void start_check_task(final int roomid)
	{
		// Only one check is pending at a time; a cancelled Timer cannot be rescheduled, so a new
		// daemon Timer is made each time.
		stop_check_task();
		checkTimer=new Timer(true);
		checkTimer.schedule(new TimerTask(){
			public void run()
			{
				send(36,roomid);
			}
		},15*1000);
	}

	public static synchronized void stop_check_task()
	{
		if(checkTimer!=null)
		{
			checkTimer.cancel();
			checkTimer=null;
		}
	}
	/**
	 * The adapter list changes on the caller's thread, and the refresh is posted to the UI thread.
	 */
	public void addSystemMessage(String m)
	{
		content.addSystemMessage(m);
		runOnUiThread(new Runnable(){
			public void run()
			{
				content.notifyDataSetChanged();
			}
		});
	}
	public void addMessage(int who,String m)
	{
		content.addMessage(who,m);
		runOnUiThread(new Runnable(){
			public void run()
			{
				content.notifyDataSetChanged();
                // Scrolls to the newest line.
                chat.setSelection(content.messages.size()-1);
			}
		});
	}
	/**
	 * The live game screen, or null once finish has run.
	 */
	public static CanvasActivity instance;
	public void finish()
	{
		super.finish();
		if(tracked)
			PPYActivityManager.onFinished(this);
		// Clearing instance stops the tick loop, and detaching the engine from the app connection
		// stops its ticks, before cleanup runs off the UI thread.
		new Thread(){
			public void run()
			{
				if(instance!=null)
				{
					instance=null;
					if(EntryActivity.papaya!=null)
						EntryActivity.papaya.engine=null;
					engine.cleanup();
				}
			}
		}.start();
	}
    @Override
    public void onResume()
    {
        super.onResume();
        if (tracked)
            PPYActivityManager.onResumed(this);
    }
    @Override
    public void onPause()
    {
        if (tracked)
            PPYActivityManager.onPaused(this);
        super.onPause();
    }
    @Override
    public void onDestroy()
    {
        if (tracked)
            PPYActivityManager.onDestroyed(this);
        super.onDestroy();
        // Tells the open web screen that the game has closed.
        if (PapayaGameWebActivity.instance()!=null)
        {
            PapayaGameWebActivity.instance().onGameClosed();
        }
    }
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Back is consumed, so the key never leaves the game.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
}
