package com.jalvedex.base;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WeakArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Versions of the user avatars (type 2) and chat group icons (type 4). An unknown version is asked
 * from the server with command 71 (id, type, -1), the request of PapayaThread.requestImage; the
 * reply 17 (id, type, version[, image bytes]) is kept and told to the delegates that wait for that
 * image. Requests made before the chat login are sent again when Session logs in.
 */
public class ImageVersion implements CmdHandler, PotpSessionDelegate, MainThreadCallback {
	public interface Delegate {
		/**
		 * @return false to stop receiving updates of this image
		 */
		boolean onImageUpdated(int type, int id, int version);
	}

	private final HashMap<Long, Integer> versions = new HashMap<Long, Integer>(64);
	private final HashMap<Long, WeakArrayList<Delegate>> delegates = new HashMap<Long, WeakArrayList<Delegate>>(16);
	private final HashSet<Long> requested = new HashSet<Long>(64);

	public ImageVersion() {
		if (Papaya.papaya != null) {
			Papaya.papaya.registerCmds(this, 17);
		}
		if (Papaya.getSession() != null) {
			Papaya.getSession().addSessionDelegate(this);
		}
	}

	private static long key(int type, int id) {
		// Type in the high 32 bits, id in the low 32. The mask stops a negative id from filling
		// the high bits. Type 2, id 5 gives 0x0000000200000005.
		return ((long) type << 32) | (id & 0xffffffffL);
	}

	/**
	 * @return the version, 0 for no custom image, or -1 while it is unknown (then it is asked for)
	 */
	public synchronized int getVersion(int type, int id) {
		Integer v = versions.get(key(type, id));
		if (v != null) {
			return v;
		}
		// add is false when the image was already asked for, so only one request is open per image
		// until the reply.
		if (requested.add(key(type, id))) {
			Papaya.send(71, id, type, -1);
		}
		return -1;
	}

	public synchronized void addDelegate(Delegate d, int type, int id) {
		WeakArrayList<Delegate> list = delegates.get(key(type, id));
		if (list == null) {
			list = new WeakArrayList<Delegate>(2);
			delegates.put(key(type, id), list);
		}
		if (!list.contains(d)) {
			list.add(d);
		}
	}

	public synchronized void removeDelegate(Delegate d, int type, int id) {
		WeakArrayList<Delegate> list = delegates.get(key(type, id));
		if (list != null) {
			list.remove(d);
			if (list.isEmpty()) {
				delegates.remove(key(type, id));
			}
		}
	}

	public void handleServerResponse(Vector<Object> cmd) {
		int id = LangUtils.sgetInt(cmd, 1);
		int type = LangUtils.sgetInt(cmd, 2);
		// A reply without a version counts as 0, no custom image.
		int version = LangUtils.sgetInt(cmd, 3, 0);
		WeakArrayList<Delegate> list;
		synchronized (this) {
			versions.put(key(type, id), version);
			requested.remove(key(type, id));
			// The delegates are called outside the lock. Only those that return true are added
			// back, on a new list.
			list = delegates.remove(key(type, id));
		}
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Delegate d = list.get(i);
				if (d != null && d.onImageUpdated(type, id, version)) {
					addDelegate(d, type, id);
				}
			}
		}
	}

	public synchronized void onPotpSessionUpdated(String oldSessionID, String newSessionID) {
		// With no new session there is nobody to resend to; the requests stay pending.
		if (newSessionID != null) {
			for (Long k : requested) {
				// Splits the key back: the low 32 bits are the id, the high bits the type.
				Papaya.send(71, (int) (k & 0xffffffffL), (int) (k >> 32), -1);
			}
		}
	}

	public synchronized void close() {
		if (Papaya.papaya != null) {
			Papaya.papaya.unregisterCmd(this, 17);
		}
		if (Papaya.getSession() != null) {
			Papaya.getSession().removeSessionDelegate(this);
		}
		versions.clear();
		delegates.clear();
		requested.clear();
	}
}
