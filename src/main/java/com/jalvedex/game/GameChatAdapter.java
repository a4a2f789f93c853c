/*
 * Backs the game chat list with ChatMessage entries: system lines have type 0 and player n's lines
 * type n+1, which picks the player colors in turn. The item count is cached and reset only by
 * notifyDataSetChanged, so the list sees new lines only when the UI thread refreshes it. getView
 * makes a fresh TextView for each row.
 */
package com.jalvedex.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

public class GameChatAdapter extends BaseAdapter
{
	Vector<ChatMessage> messages=new Vector<ChatMessage>();
	boolean visible=false;
	/**
	 * RGB only; ChatMessage.color adds the alpha.
	 */
	int syscolor=0xffffff;
	Vector<Integer> colors=new Vector<Integer>();
	/**
	 * Percent, 0..100, scaled to 0..255 for the color's top byte.
	 */
	int alpha=100;
	int fontsize=14;
	/**
	 * -1 means the count must be recomputed.
	 */
	int count=-1;
	CanvasActivity parent;
	public GameChatAdapter(CanvasActivity p)
	{
		parent=p;
	}
	public void addSystemMessage(String m)
	{
		messages.add(new ChatMessage(this,0,m));
	}
	public void addMessage(int who,String m)
	{
		messages.add(new ChatMessage(this,who+1,m));
	}
	public int getCount()
	{
		if(count!=-1) return count;
		count=messages.size();
		return count;
	}
	public Object getItem(int position)
	{
		return null;
	}
	public long getItemId(int position)
	{
		return position;
	}
	public View getView(int position,View convertView,ViewGroup p)
	{
		ChatMessage msg=messages.elementAt(position);
		TextView tv=new TextView(parent);
		tv.setTextSize(fontsize);
		tv.setText(msg.message);
		tv.setTextColor(msg.color());
		// A transparent background lets the game show through.
		tv.setBackgroundColor(0);
		return tv;
	}
	public void notifyDataSetChanged()
	{
		count=-1;
		super.notifyDataSetChanged();
	}
}
