/*
 * Keeps the user's IM accounts and the login state of each one. dumps and loads turn the list into
 * a flat serialized vector and back. logged and logfail find an account by protocol plus username
 * to finish or undo a login.
 */
package com.jalvedex.chat;

import com.jalvedex.utils.util;

import java.util.Vector;

/* library for all IM accounts */
public class IMLib {
	Vector<IMObject> lib;

	public IMLib() {
		lib = new Vector<IMObject>();
	}

	/**
	 * Each account becomes four consecutive entries (id, prot, username, password), so two
	 * accounts give eight; state, vid and friend lists are not kept.
	 */
	public byte[] dumps() {
		Vector x = new Vector();
		for (int i = 0; i < lib.size(); i++) {
			IMObject a = lib.elementAt(i);
			x.add(a.id);
			x.add(a.prot);
			x.add(a.username);
			x.add(a.password);
		}
		return util.dumps(x);
	}
	
	public void loads(byte []data) {
		clear();
		
		Vector x = (Vector) util.loads(data);
		
		for (int i = 0; i < x.size(); i += 4) {
			IMObject a = new IMObject(
					(Integer) x.elementAt(i),
					(Integer) x.elementAt(i + 1),
					(String) x.elementAt(i + 2),
					(String) x.elementAt(i + 3));
			lib.add(a);
		}
	}
	
	public void clear() {
		lib.removeAllElements();
	}
	
	/**
	 * An id of -1 marks an account with no server id yet; state 1 is STATE_LOGGING.
	 */
	public void add(Integer prot, String username, String password) {
		IMObject a = new IMObject(-1, prot, username, password);
		a.state = 1;
		lib.add(a);
	}
	
	public void logged(int id, int prot, String username) {
		for (int i = 0; i < lib.size(); i++) {
			IMObject a = lib.elementAt(i);
			if (a.prot == prot && a.username.equals(username)) {
				a.state = 2;
				a.id = id;
				return;
			}
		}
	}

	/**
	 * Only an account that never received a server id (id 0 or below, as add leaves it) is
	 * dropped, and only then is true returned.
	 */
	public boolean logfail(int prot, String username) {
		for (int i = 0; i < lib.size(); i++) {
			IMObject a = lib.elementAt(i);
			if (a.prot == prot && a.username.equals(username)) {
				a.state = 0;
				a.online.removeAllElements();
				a.off.removeAllElements();
				if (a.id <= 0) {
					/* remove undefined entry */
					lib.remove(a);
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	public IMObject get(int id) {
		for (int i = 0; i < lib.size(); i++) {
			IMObject a = lib.elementAt(i);
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}
	
	IMObject getvid(int vid) {
		for (int i = 0; i < lib.size(); i++) {
			IMObject a = lib.elementAt(i);
			if (a.vid == vid) {
				return a;
			}
		}
		return null;
	}
	
	void delete(IMObject x) {
		lib.remove(x);
	}
}
