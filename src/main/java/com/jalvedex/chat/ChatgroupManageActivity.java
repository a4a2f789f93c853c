/*
 * Builds the management screen for one chat group and fills views that belong to the parent
 * activity. It shows the group's name and wires three buttons. One opens a web page for the room,
 * one pushes a member-editing sub-activity on the same card, and one shows the parent's managed
 * dialog 0. onCreateDialog builds that dialog; confirming it sends message 306 with the room id
 * and leaves the screen. Creating the screen also asks for the group's member list when the card
 * holds no users yet.
 */
package com.jalvedex.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.web.PapayaOtherWebActivity;

public class ChatgroupManageActivity extends SubActivity
{
	/**
	 * Shared with the member screen, which reads card.users and card.roomid from the same object.
	 */
	PapayaChatgroupCard card;

	public ChatgroupManageActivity(TitleActivity p, PapayaChatgroupCard c)
	{
		super(p);
		card = c;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		((TextView)parent.findViewById(RR.id("managetitle"))).setText(card.name);
		((Button)parent.findViewById(RR.id("editprofile"))).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				PapayaOtherWebActivity.view("static_newchatgroup?cid="+card.roomid);
			}
		});
		((Button)parent.findViewById(RR.id("editmember"))).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				parent.startSubActivity(new ChatgroupMemberActivity(parent, card));
			}
		});
		((Button)parent.findViewById(RR.id("disband"))).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				parent.showDialog(0);
			}
		});
		// The member list is requested only while it is empty, so reopening the screen with a
		// filled list sends no request.
		if (card.users.size() == 0)
		{
			EntryActivity.papaya.listChatgroup(card);
		}
	}
	
	public void onDestroy()
	{
	}
	
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 0:
			Dialog dialog = new AlertDialog.Builder(parent)
			.setMessage(EntryActivity.instance.getString(RR.string("group_disband_confirm"))+card.name+"?")
		    .setPositiveButton(EntryActivity.instance.getString(RR.string("disband")), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int arg1)
				{
					EntryActivity.papaya.send(306, card.roomid);
					// removeDialog discards the managed dialog, so the next showDialog(0) calls
					// onCreateDialog again and reads card.name afresh.
					parent.removeDialog(0);
					// Returns from this screen after the request is sent.
					parent.back();
				}

			})
		    .setNegativeButton(EntryActivity.instance.getString(RR.string("base_cancel")), new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int arg1) {
		            parent.removeDialog(0);
		        }

		    }).create();
			return dialog;
		// Any id other than 0 has no dialog here.
		default:
			return null;
		}
	}

	public int myLayout()
	{
		return RR.layout("chatgroupmanage");
	}
	
	public String title()
	{
		return EntryActivity.instance.getString(RR.string("manage_group"));
	}

}
