/*
 * A text-input dialog whose done button sends a report. setData records whether the chat is
 * one-to-one, the item id and the card. A click on the negative button removes the matching
 * message from a UserCard, refreshes it, shows a toast and sends the typed text.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

public  class ReportMultipleInputView extends WebMultipleInputView{
	private String url="";
	private boolean isSingleChat = true;
	private int id=0;
	private Card card;
	public ReportMultipleInputView(Context context) {
		super(context);		
		setButton(DialogInterface.BUTTON_NEGATIVE, Papaya.getString("done"), this);
		setTitle(Papaya.getString("chat_report"));
	}
	public void setData(boolean isSChat,int id,Card card){
		isSingleChat = isSChat;
		this.id = id;		
		this.card = card;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {			
		case DialogInterface.BUTTON_NEGATIVE:
			LogUtils.w("click button send 805 report %s id = %d",isSingleChat,id );
			if( card instanceof UserCard ){
				card.removeMessageByPicId(id);
				card.fireDataStateChanged();
			}
			ViewUtils.showToast(Papaya.getString("chat_toast_report"), Toast.LENGTH_SHORT);
			Papaya.send(805, (isSingleChat)?1:0, id,this.editText.getText().toString());
			
			break;		
		}	
	}
}
