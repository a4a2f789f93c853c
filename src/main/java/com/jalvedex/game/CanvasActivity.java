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

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

public class CanvasActivity extends Activity
{
	GameEngine engine;
	ClickListView chat;
	EditText chatinput;
	GameChatAdapter content;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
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
			public boolean onKey(View v, int KeyCode, KeyEvent event)
			{
				if(KeyCode==KeyEvent.KEYCODE_ENTER)
				{
					String content=chatinput.getText().toString().trim();
					if(content.length()>0)
					{
						addMessage(0,EntryActivity.papaya.dispname+": "+content);
						EntryActivity.papaya.send(34,engine.room,content);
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
		if(pnames==null) pnames=new String[0];
		String[] pids=intent.getStringArrayExtra("playerids");
		if(pids==null) pids=new String[0];
		int roomid=intent.getIntExtra("roomid",0);
		int myid=intent.getIntExtra("myid",0);
		int gameid=intent.getIntExtra("gameid",0);
		int orientation=intent.getIntExtra("orientation",Configuration.ORIENTATION_PORTRAIT);
		setRequestedOrientation(orientation);
		engine.initialize(orientation,roomid,myid,pnames,pids,script,gameid,attribute,tableatt);
		EntryActivity.papaya.engine=engine;
		instance=this;
	}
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
                chat.setSelection(content.messages.size()-1);
			}
		});
	}
	public static CanvasActivity instance;
	public void finish()
	{
		super.finish();
		new Thread(){
			public void run()
			{
				if(instance!=null)
				{
					instance=null;
					EntryActivity.papaya.engine=null;
					engine.cleanup();
				}
			}
		}.start();
	}
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (PapayaGameWebActivity.instance()!=null)
        {
            PapayaGameWebActivity.instance().onGameClosed();
        }
    }
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
}
