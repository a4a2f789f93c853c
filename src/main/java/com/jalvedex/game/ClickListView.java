/*
 * Treats a touch on the chat list that moves less than 20 pixels between down and up as a tap; a
 * tap shows the game screen's chat input, focuses it and opens the soft keyboard. Every event
 * still reaches ListView, so scrolling keeps working.
 */
package com.jalvedex.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

public class ClickListView extends ListView
{
	float downx,downy;
	public ClickListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public boolean onTouchEvent(MotionEvent event)
	{
		int action=event.getAction();
		if(action==MotionEvent.ACTION_DOWN)
		{
			downx=event.getX();
			downy=event.getY();
		}
		else if(action==MotionEvent.ACTION_UP)
		{
			// Sums the x and y distances: a move of 12 and 7 pixels gives 19, which counts as a
			// tap.
			if(Math.abs(event.getX()-downx)+Math.abs(event.getY()-downy)<20)
			{
				if(CanvasActivity.instance!=null)
				{
					CanvasActivity.instance.chatinput.setVisibility(View.VISIBLE);
					CanvasActivity.instance.chatinput.requestFocus();
					InputMethodManager imm=(InputMethodManager)CanvasActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(CanvasActivity.instance.chatinput,0);
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
