package com.jalvedex.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.base.EntryActivity;

import java.util.Vector;

//this is a tmp cache card for user info
public class PapayaUserCard extends PapayaCard {
	/**
	 * Upper bound on cached cards. Past it, one unreferenced card is evicted per new card.
	 */
	public final static int MAX_CARD_SIZE = 200;
	/**
	 * Every constructed card is added here. The constructor is the only place that evicts.
	 */
	public static Vector<PapayaUserCard> all = new Vector<PapayaUserCard>();
	public int userid, sessionid;
	/**
	 * ref is the number of rooms and groups holding this card; only cards with ref 0 can be
	 * evicted.
	 */
	public int ref, headrev = -1, isadmin = 0;
	public String name;
	boolean requested = false;
	/**
	 * Each new card registers itself in all. On overflow, the oldest card with ref 0 is removed,
	 * which may be this new card itself. If every card is referenced, the list grows past the
	 * limit.
	 */
	public PapayaUserCard(int id, String name, int sid) {
		this.name = name;
		this.userid = id;
		this.sessionid = sid;
		all.add(this);
		if (all.size() > MAX_CARD_SIZE) {
			for (int i = 0; i < all.size(); i++) {
				if ( ((PapayaUserCard)all.elementAt(i)).ref == 0) {
					all.remove(i);
					// At most one card is removed per new card. A list that grew past the limit
					// while every card was referenced shrinks by no more than one per
					// construction.
					return;
				}
			}
		}
	}
	
	public int getuserid() {
		return userid;
	}

	/**
	 * Asks for the avatar once per card while headrev is -1. Returns null until headrev is
	 * positive and the avatar bytes are cached.
	 */
	public Bitmap getheadimg()
	 {
	 	if (headrev == -1 && !requested) {
			requested = true;
			EntryActivity.papaya.requestImage(userid, 2, -1);
       }
		
		// headrev 0 also gives null, and unlike -1 it sends no request.
		if (headrev <= 0) return null;
      // The cache key is the userid in decimal, for example "1234" for userid 1234.
      byte[] buffer = EntryActivity.instance.getAvatarCache()
            .loadBytesWithKey(String.valueOf(getuserid()));
      if (buffer == null)
         return null;
      try { 
      return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
      } catch (Exception e) { return null; }
	 }

	public String getname() {
		return name;
	}

	public String getstatus() {
		return null;
	}

	public String gettimeinfo() {
		return null;
	}

	public boolean search(String s) {return false;}
	
	/**
	 * Linear search that returns the first card with a matching userid, or null.
	 */
	public static PapayaUserCard get(int userid) {
		// Only cards still in all are found, and an evicted card always had ref 0.
		int i;
		for (i = 0; i < all.size(); i++) {
			PapayaUserCard v=(PapayaUserCard) all.elementAt(i);
			if (v.userid==userid)
				return v;
		}
		return null;
	}
}
