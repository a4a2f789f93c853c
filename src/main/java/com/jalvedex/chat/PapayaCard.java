/*
 * Base for every entry shown in a group list. Subclasses supply the picture, name, time and status
 * text, plus search matching. This class holds the state, an unread counter and a capped message
 * history. addMessages raises unread and schedules the message sound; removeAllmsg clears both.
 */
package com.jalvedex.chat;

import android.graphics.Bitmap;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.ViewUtils;

import java.util.Vector;

public abstract class PapayaCard {
	
	abstract public Bitmap getheadimg();
	
	abstract public String getname();
		
	abstract public String gettimeinfo();
	
	abstract public String getstatus();

	public static final int MAX_MESSAGE_SIZE = 200;

	public int unread;
	// offline 0
	public int state;
	public Vector<Message> messages;

	abstract public boolean search(String sr);

	public int getstate() {
		return state;
	}

	public void setstate(int st) {
		state = st;
	}

	public class Message {
		String s;
		int flag;
		int userid;
		Vector<Object> split320;
		Vector<Object> split480;

		public Message(String x, int f, int id, Vector<Object> s320, Vector<Object> s480) {
			s = x;
			flag = f;
			userid = id;
			split320 = s320;
			split480 = s480;
		}
	}

	public void addMessages(String x, int f, int id, Vector<Object> s320, Vector<Object> s480) {
		if (messages == null) {
			messages = new Vector<Message>();
		}
		// The oldest message goes only when more than MAX_MESSAGE_SIZE are already held, so the
		// history peaks at 201.
		if (messages.size() > MAX_MESSAGE_SIZE) {
			messages.remove(0);
		}
		messages.add(new Message(x, f, id, s320, s480));
		unread++;
		final PapayaCard card = PapayaCard.this;
		// The check runs 500 ms later and reads unread at that moment. One-to-one cards play for
		// each pending message while unread is above 0. Rooms and chat groups play only while
		// unread is exactly 1, so three room messages within half a second play nothing. A
		// removeAllmsg in between silences all of them.
		ViewUtils.getHandler().postDelayed(new Runnable() {
			public void run() {
				if (unread > 0) {
					if (!(card instanceof PapayaChatroomCard) && !(card instanceof PapayaChatgroupCard)) {
						EntryActivity.instance.msgPlayer.start();
					} else if (unread == 1) {
						EntryActivity.instance.msgPlayer.start();
					}
				}
			}
		}, 500);
	}

	public void removeAllmsg() {
		unread = 0;
		messages = null;
	}
}
