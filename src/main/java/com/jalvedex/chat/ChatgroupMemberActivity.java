/*
 * Edits a chat group's membership in two tabs: friends to invite, and current members to remove.
 * JoinAdapter lists every friend and LeaveAdapter lists the card's users. Each row's checkbox adds
 * or removes that user's id in joins or leaves. Each tab's button puts an opcode and the room id
 * in front of its selected ids and sends the whole vector over the connection, then goes back.
 * With nothing selected the button only goes back.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;

import java.util.Vector;

public class ChatgroupMemberActivity extends SubActivity
{
	PapayaChatgroupCard card;
	/**
	 * Selected user ids to invite. Once sending starts, slots 0 and 1 hold the opcode and room id.
	 */
	Vector<Integer> joins = new Vector<Integer>();
	/**
	 * Selected user ids to remove, laid out the same way as joins when sent.
	 */
	Vector<Integer> leaves = new Vector<Integer>();
	ListView joinlist;
	ListView deletelist;
	int tab;
	
	public ChatgroupMemberActivity(TitleActivity p, PapayaChatgroupCard c)
	{
		super(p);
		card = c;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		TabHost th = (TabHost)parent.findViewById(RR.id("membertitle"));
		th.setup();
		// Each tab spec points at a content view inside this layout, so both lists exist from the
		// start and switching tabs keeps their selections.
		th.addTab(th.newTabSpec("1").setIndicator(EntryActivity.instance.getString(RR.string("group_invite_friends")), parent.getResources().getDrawable(RR.drawable("chatgroup_editprofile"))).setContent(RR.id("chatgroupmemberjoin")));
		th.addTab(th.newTabSpec("2").setIndicator(EntryActivity.instance.getString(RR.string("group_delete_member")), parent.getResources().getDrawable(RR.drawable("chatgroup_disband"))).setContent(RR.id("chatgroupmemberdelete")));
		joinlist = (ListView)parent.findViewById(RR.id("chatgroupmemberjoinlist"));
		deletelist = (ListView)parent.findViewById(RR.id("chatgroupmemberdeletelist"));
		joinlist.setAdapter(new JoinAdapter());
		deletelist.setAdapter(new LeaveAdapter());
		parent.findViewById(RR.id("chatgroupmemberjoinbutton")).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				if (joins.size() > 0)
				{
					// Example: selected ids [12, 40] become [310, roomid, 12, 40] before the send.
					joins.insertElementAt(310, 0);
					joins.insertElementAt(card.roomid, 1);
					EntryActivity.papaya.con.send(joins);
				}
				parent.back();
			}
		});
		parent.findViewById(RR.id("chatgroupmemberleavebutton")).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				if (leaves.size() > 0)
				{
					// Built the same way with opcode 311, for example [311, roomid, 7].
					leaves.insertElementAt(311, 0);
					leaves.insertElementAt(card.roomid, 1);
					EntryActivity.papaya.con.send(leaves);
				}
				parent.back();
			}
		});
	}
	
	public void onDestroy()
	{
	}

	class JoinAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// Rows map one-to-one onto the friend vector that getView indexes by position.
			return FriendActivity.instance.group.papayafriend.all.size();
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			final vCard v = (vCard)FriendActivity.instance.group.papayafriend.all.elementAt(position);
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(RR.layout("chatgroupmembercell"), parent, false);
			}
			TextView tv = (TextView)view.findViewById(RR.id("textname"));
			tv.setText(v.getname());
			ImageView iv = (ImageView)view.findViewById(RR.id("imagehead"));
			if (v.getheadimg() != null)
			{
				iv.setImageBitmap(v.getheadimg());
			}
			else
			{
				iv.setImageBitmap(FriendActivity.instance.group.papayafriend.defaultpic);
			}
			final CheckBox cb = (CheckBox)view.findViewById(RR.id("selectbox"));
			final int userid = v.getuserid();
			// A friend already in the group gets an admin or member label, and the current user
			// gets "me". Neither can be ticked. Only the remaining friends get a visible box.
			final PapayaUserCard uc = card.getuser(userid);
			String c;
			if (uc != null)
			{
				if (uc.isadmin > 0)
				{
					c = EntryActivity.instance.getString(RR.string("administrator"));
				}
				else
				{
					c = EntryActivity.instance.getString(RR.string("member"));
				}
				cb.setVisibility(View.INVISIBLE);
			}
			else if (userid == EntryActivity.papaya.userid)
			{
				c = EntryActivity.instance.getString(RR.string("me"));
				cb.setVisibility(View.INVISIBLE);
			}
			else
			{
				c = "";
				cb.setVisibility(View.VISIBLE);
				// A recycled row still carries the listener for its previous user. Clearing it
				// first stops setChecked from adding or removing that other user's id in joins.
				cb.setOnCheckedChangeListener(null);
				// The int is boxed to an Integer, and contains matches by value, so a selection
				// survives scrolling.
				cb.setChecked(joins.contains(userid));
			}
			TextView tv1 = (TextView)view.findViewById(RR.id("textchar"));
			tv1.setText(c);

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						joins.add(Integer.valueOf(userid));
					}
					else
					{
						// Vector has only removeElement(Object), so userid is boxed and the first
						// equal Integer is removed, not the element at that index.
						joins.removeElement(userid);
					}
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Tapping anywhere on the row toggles a visible box, which goes through the
					// listener above.
					if (cb.getVisibility() == View.VISIBLE)
						cb.setChecked(!cb.isChecked());
				}
			});
			return view;
		}
	}
	
	class LeaveAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return card.users.size();
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			// Rows come straight from the card's users, so this list reflects whatever the card
			// holds when it is drawn.
			final PapayaUserCard v = card.users.elementAt(position);
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(RR.layout("chatgroupmembercell"), parent, false);
			}
			TextView tv = (TextView)view.findViewById(RR.id("textname"));
			tv.setText(v.getname());
			ImageView iv = (ImageView)view.findViewById(RR.id("imagehead"));
			if (v.getheadimg() != null)
			{
				iv.setImageBitmap(v.getheadimg());
			}
			else
			{
				iv.setImageBitmap(FriendActivity.instance.group.papayafriend.defaultpic);
			}
			final CheckBox cb = (CheckBox)view.findViewById(RR.id("selectbox"));
			final int userid = v.getuserid();
			String c;
			// Administrators get a hidden box, so they cannot be picked for removal.
			if (v.isadmin > 0)
			{
				c = EntryActivity.instance.getString(RR.string("administrator"));
				cb.setVisibility(View.INVISIBLE);
			}
			else
			{
				c = EntryActivity.instance.getString(RR.string("member"));
				cb.setVisibility(View.VISIBLE);
			}
			// Cleared before restoring the checked state, for the same recycled-row reason as in
			// the invite list.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(leaves.contains(userid));
			TextView tv1 = (TextView)view.findViewById(RR.id("textchar"));
			tv1.setText(c);

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						leaves.add(Integer.valueOf(userid));
					}
					else
					{
						// Removes by value after boxing, like the invite list.
						leaves.removeElement(userid);
					}
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// A hidden box ignores row taps, so admin rows cannot be toggled this way.
					if (cb.getVisibility() == View.VISIBLE)
						cb.setChecked(!cb.isChecked());
				}
			});
			return view;
		}
	}
	

	public int myLayout()
	{
		return RR.layout("chatgroupmember");
	}
	
	public String title()
	{
		return EntryActivity.instance.getString(RR.string("manage_member"));
	}

}
