package com.jalvedex.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

/**
 * Every constructed group registers itself in the static list; destroy() must be called to remove
 * it, or get() keeps finding it.
 */
public class PapayaChatgroupCard extends PapayaCard {
	/**
	 * Holds PapayaCard, but get() casts every element to PapayaChatgroupCard, so only instances of
	 * this class may be added here.
	 */
	public static Vector<PapayaCard>	all = new Vector<PapayaCard>();
	public int 			roomid;
	public String 		desc;
	public int      	current;
	public int			attribute;
	public int			maxuser;
	public boolean		leaving;
	public int			myatt;
	public boolean		blocked;
	public boolean		isadmin;
	public int			headrev = -1;
	public byte[] 		headbytes;
	public Vector<PapayaUserCard> users = new Vector<PapayaUserCard>();
	public String		name;
	public long			lastUpdate;
	public PapayaChatgroupCard(int id, int admin, int att, String name, int cu, int max, String desc, int myatt) {
		this.name = name;      
		this.roomid = id;
		this.current = cu;
		this.maxuser = max;
		this.attribute = att;
		this.myatt = myatt;
		// Bit 0 of myatt marks the group as blocked; for example myatt 3 gives blocked true.
		this.blocked = (this.myatt & 1) > 0;
		this.isadmin = admin > 0;
		this.desc = desc;
		state = 1;
		// A new group starts with its creation time as its last update.
		this.lastUpdate = System.currentTimeMillis();
		all.add(this);
	}
	public void destroy() {
		all.remove(this);
	}
	/**
	 * Reuses an existing card for the same user id so one object is shared across groups; ref
	 * counts the groups holding it, and a duplicate add leaves ref unchanged.
	 */
	public void add(PapayaUserCard user){
		// get() returns the first cached card with this userid. That card may be the one passed
		// in, since every PapayaUserCard registers itself when constructed.
		PapayaUserCard old = PapayaUserCard.get(user.userid);
		if (old != null)
			user = old;
		// The duplicate check runs after the swap to the shared card, so it matches by userid
		// whichever object was passed.
		if (getuser(user.userid) == null){
			users.add(user);
			user.ref++;
		}
	}
	/**
	 * An id that is not in the group changes nothing, so ref drops only after a matching add.
	 */
	public void remove(int id){
		PapayaUserCard user = getuser(id);
		if (user != null){
			users.remove(user);
			user.ref--;
		}
	}
	public Bitmap getheadimg(){
	    Bitmap img = null;
	    // Returns null when there are no bytes or they do not decode as an image.
	    if (headbytes == null) {
	      return null;
	    } else {
	      try {
	        img = BitmapFactory.decodeByteArray(headbytes, 0, headbytes.length);
	      } catch (Exception e) { }
	      return img;
	    }
	}
	@Override
	public String getname(){
		return name;
	}
	@Override
	public String getstatus(){
		return desc;
	}
	@Override
	public String gettimeinfo(){
		return null;
	}
	@Override
	public boolean search(String key){
		return false;
	}
	/**
	 * Linear scan; when two cards share a roomid, the first one added wins.
	 */
	public static PapayaChatgroupCard get(int id){
		for (int i = 0; i < all.size(); i++){
			PapayaChatgroupCard card = (PapayaChatgroupCard)all.elementAt(i);
			if (card.roomid == id)
				return card;
		}
		return null;
	}
	public PapayaUserCard getuser(int id){
		for (int i = 0; i < users.size(); i++){
			PapayaUserCard user = users.elementAt(i);
			if (user.userid == id)
				return user;
		}
		return null;
	}
}
