package com.jalvedex.chat;

import java.util.Vector;

/* per account */
public class IMObject {
	public int id; // ID of IM on server side
	public int vid; // IM login object
	public int prot; // protocol
	public String username; // login id
	public String password; // login pw
	public static final int STATE_NOTLOGGED = 0;
	public static final int STATE_LOGGING = 1;
	public static final int STATE_LOGGED = 2;
	public int state; // current login state
	public Vector<IMCard> online; // online friendlist
	public Vector<IMCard> off; // offline friendlist

	/**
	 * Accounts always start not logged in with empty friend lists.
	 */
	public IMObject(Integer id, Integer prot, String username, String password) {
		state = STATE_NOTLOGGED;
		this.prot = prot;
		this.id = id;
		this.username = username;
		this.password = password;
		online = new Vector<IMCard>();
		off = new Vector<IMCard>();
	}
	
	/**
	 * Every card is in off, online ones too, so searching off covers all friends.
	 */
	public IMCard get(String email) {		
		//use off only!
		for (int i = 0; i < off.size(); i++) {
			IMCard u = off.elementAt(i);
			if (u.name.equals(email)) {
				return u;
			}
		}
		return null;
	}
	
}
