package com.jalvedex.chat;

import android.graphics.Bitmap;

import com.jalvedex.base.EntryActivity;

import java.util.Vector;

/**
 * A chat room entry. Every constructed card registers itself in all and stays there until destroy
 * is called.
 */
public class PapayaChatroomCard extends PapayaCard
{
	public static Vector<PapayaCard> all = new Vector<PapayaCard>();
	public int roomid;
	public String name;
	public int current;
	public int maxuser;
	public int attribute;
	/**
	 * Chooses the count gettimeinfo shows: the server's current while false, the local users list
	 * once true.
	 */
	public boolean logged;
	public boolean isadmin;
	public boolean allowall = false;
	public String rule = "";
	public Vector<PapayaUserCard> users = new Vector<PapayaUserCard>();
	public long lastUpdate;
	
	public PapayaChatroomCard(int id, String n, int c, int m, int att, int vip)
	{
		name = n;
		roomid = id;
		current = c;
		maxuser = m;
		attribute = att;
		// Any positive vip makes the user an admin; vip 0 or below does not.
		isadmin = vip > 0;
		state = 1;
		// Starting at the creation time means the first count refresh in gettimeinfo comes no
		// sooner than 60000 ms after the card is made.
		lastUpdate = System.currentTimeMillis();
		all.add(this);
	}
	
	public void destroy()
	{
		all.remove(this);
	}
	
	/**
	 * The shared PapayaUserCard for this id is preferred over the passed one, so ref counts one object
	 * across rooms. A user already in the room is ignored and not counted twice.
	 */
	public void add(PapayaUserCard c)
	{
		PapayaUserCard c2 = PapayaUserCard.get(c.userid);
		if (c2 != null)
		{
			// the shared card takes the user's session of this room, which private chat uses
			c2.sessionid = c.sessionid;
			c = c2;
		}
		if (getuser(c.userid) == null)
		{
			users.add(c);
			// PapayaChatgroupCard increments the same ref on the same shared card, so ref counts
			// rooms and groups together.
			c.ref ++;
		}
	}
	
	public void remove(int uid)
	{
		PapayaUserCard c = getuser(uid);
		if (c != null)
		{
			users.remove(c);
			// ref is decremented only when the user was actually in the room, which keeps it
			// matched with add.
			c.ref --;
		}
	}

	@Override
	public Bitmap getheadimg()
	{
		return null;
	}

	@Override
	public String getname()
	{
		return name;
	}

	@Override
	public String getstatus()
	{
		return null;
	}

	@Override
	public String gettimeinfo()
	{
		String s;
		if (! logged)
		{
			long now = System.currentTimeMillis();
			// While not logged in, refreshing the count (request 80) is throttled to once per
			// 60000 ms. For example, with lastUpdate at 0, calls at 30000 ms send nothing and a
			// call at 61000 ms sends and resets lastUpdate.
			if (now - lastUpdate > 60000)
			{
				lastUpdate = now;
				EntryActivity.papaya.send(80, roomid);
			}
			// Not logged in: the server-reported count, e.g. "12 / 50". Logged in: the locally
			// known user list size.
			s = current + " / " + maxuser;
		}
		else
		{
			// For example, 3 local users in a room of 50 give "3 / 50".
			s = users.size() + " / " + maxuser;
		}
		return s;
	}

	@Override
	public boolean search(String s)
	{
		return false;
	}

	public PapayaUserCard getuser(int userid)
	{
		for (int i = 0; i < users.size(); i ++)
		{
			PapayaUserCard v = users.elementAt(i);
			if (v.userid == userid)
			{
				return v;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first registered room with this id, or null. Rooms taken out by destroy are not
	 * found.
	 */
	public static PapayaChatroomCard get(int roomid)
	{
		for (int i = 0; i < all.size(); i ++)
		{
			// The cast holds as long as only PapayaChatroomCard instances are added to all, which the
			// constructor does.
			PapayaChatroomCard v = (PapayaChatroomCard)all.elementAt(i);
			if (v.roomid == roomid)
			{
				return v;
			}
		}
		return null;
	}
}
