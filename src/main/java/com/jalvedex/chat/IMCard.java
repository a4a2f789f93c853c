/*
 * Represents one friend of an IM account and keeps the owner's two friend vectors in step with it.
 * Every card goes into the owner's off vector, and into online only while its state is above 0.
 * Both vectors stay sorted by nick, ignoring case, so a change of nick or state removes the card
 * and reinserts it instead of appending it.
 */
package com.jalvedex.chat;

import android.graphics.Bitmap;

import java.util.Vector;

public class IMCard extends PapayaCard {
	public IMObject p; // owning IM account
	public String name; //username of friend
	String nick; //nick
	public String text;
	
	/**
	 * Inserts the card before the first card whose upper-cased nick sorts after its own, so equal
	 * nicks land behind existing ones. For example, "bob" into [amy, Carl] stops at Carl and goes
	 * to index 1.
	 */
	private void add(Vector<IMCard> vt) {
		int i;
		for (i = 0; i < vt.size(); i++) {
			IMCard u = vt.elementAt(i);
			if (u.nick.toUpperCase().compareTo(nick.toUpperCase()) > 0) {
				break;
			}
		}
		if (i < vt.size()) {
			vt.insertElementAt(this, i);
		} else {
			vt.addElement(this);
		}
	}
	
	public IMCard(IMObject pp, String n, String nk, int state, String s) {
		p = pp;
		name = n;
		nick = nk;
		this.state = state;
		text = s;
		add(p.off);
		if (this.state > 0) {
			add(p.online);
		}
	}

	@Override
	public String getname() {
		return nick;
	}
	
	public String getemail() {
		return name;
	}
	
	public void setnick(String nk) {
		if (! nick.equals(nk)) { //nick changed
			nick = nk;
			p.off.remove(this);
			add(p.off);
			if (p.online.contains(this)) {
				p.online.removeElement(this);
				add(p.online);
			}
		}
	}
	
	@Override
	public void setstate(int st) {
		state = st;
		if (state > 0) { //is online
			if (! p.online.contains(this)) {
				add(p.online);
			}
		} else { //disconnect
			if (p.online.contains(this)) {
				p.online.removeElement(this);
			}
		}
	}

	@Override
	public boolean search(String sr) {
		// Case-sensitive substring match on either name or nick; an empty query matches every
		// card.
		return name.indexOf(sr) != -1 || nick.indexOf(sr) != -1;
	}
	
	// icon resource index for the current state
	public int icon() {
		return state == 0 ? 17 : (state == 1 ? 14 : (state == 2 ? 21 : 20));
	}

	@Override
	public Bitmap getheadimg() {
		return null;
	}

	@Override
	public String getstatus() {
		return text;
	}

	@Override
	public String gettimeinfo() {
		return null;
	}

}
