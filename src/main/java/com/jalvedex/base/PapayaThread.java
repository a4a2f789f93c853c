/*
 * Runs the client's server session on its own thread. run connects, login finds stored
 * credentials, and trylogin sends command 0. The reply leads to loginsuccess, and after that each
 * pass of roughly 50 ms reads one command vector and hands it to a registered CmdHandler or to the
 * built-in switch. Commands update shared state, chiefly the contact vectors all, old and waitadd,
 * the chatting lists and the chat room, group and IM cards, then post refreshes to activities on
 * their UI threads. Outgoing requests go through send as vectors headed by an Integer code.
 * Contact sync, import and export run on worker threads that hold contactLock, the same lock held
 * around each command.
 */
package com.jalvedex.base;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.MediaStore;

import com.jalvedex.chat.PapayaChatActivity;
import com.jalvedex.chat.PapayaChatgroupCard;
import com.jalvedex.chat.PapayaChatroomCard;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.chat.IMCard;
import com.jalvedex.chat.IMLib;
import com.jalvedex.chat.IMObject;
import com.jalvedex.chat.PGroup;
import com.jalvedex.chat.PapayaCard;
import com.jalvedex.chat.PapayaUserCard;
import com.jalvedex.chat.vCard;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameEngine;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.net.vConnector;
import com.jalvedex.service.PapayaService;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PapayaWebActivity;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * connect passes this object to vConnector.getConnecter, so connection state changes arrive in
 * onConnectionStateUpdated and are relayed from there to the weakly held PPYConnectionDelegate
 * list.
 */
public class PapayaThread extends Thread implements com.jalvedex.net.vConnector.Delegate {
    /**
     * connect passes this port to con.connect together with host, which starts at
     * PapayaConfig.DEFAULT_HOST and is replaced by command 201.
     */
    public static final int serverport = 1237;
    public static final String rmsgameversion = "papayagameversion";
    /**
     * splitStringwithE builds image tokens by wrapping an index between the two imgtag parts, so
     * index 3 becomes "[~3~]".
     */
    public static String[] fonttag = { "(~", "~)" }, imgtag = { "[~", "~]" };
    static final int invitetotal = 2;
    
    /**
     * A handler registered through registerCmds for a command code receives the whole command
     * vector, and the built-in switch in handleCommand is skipped for that code.
     */
    public static interface CmdHandler extends com.jalvedex.base.CmdHandler {
    }
    
    public int version = 137;
    public int model = 6;

    public vConnector con;

    public String sessionid;

    public int w, h;

    static int tick = 0;

    /**
     * These keys name the entries that util.write and util.read persist between launches. logout
     * deletes all of them except rmsentered and rmschatgroupcache.
     */
    final String rmscontact = "papayacontact1";
    final String rmslogin = "papayaaccount1";
    final String rmsim = "papayaim1";
    final String rmsfact = "papayafact";
    final String rmsregister = "papayaregister";
    final String rmsorder = "papayacontactorder";
    final String rmsgameguide = "papayagameguide";
    final String rmsentered = "papayaentered1"; 
    final String rmsmyface = "papayamyface";
    final String rmschatgroupcache = "papayachatgroupcache";
    /**
     * Set by command 62 and passed to the service notification in showPmailnum.
     */
    static int unreadmail = 0;

    protected boolean paused = false;
    protected boolean logged = false;

    /**
     * The sort key handed to insertContact and util.getfield for the all vector. It is saved under
     * rmsorder by saverms and read back at the start of trylogin, and a corrupt entry falls back
     * to 0.
     */
    int order = 0;

    /**
     * Starts as a string resource. The constructor may replace it with the cached value, command
     * 36 replaces it from the server, and saverms writes it back.
     */
    String funnyfact = getstring(RR.string("base_fpapaya"));

    public int gender = -1;
    public String bday = null;
    public int state = 1;
    long idleInterval = 3 * 60 * 1000;
    public IMLib imlib = new IMLib();

    String[] protocol;

    public String dispname, result, status, prompt, svalue;
    String srname;
    public String[] svalue2;

    int query = 0;
    public int result2;

    protected long timer;

    public int userid;

    Vector lphonec;
    Vector sr;
    Vector miniblog = null;
    Vector homegame = new Vector();

    Vector games = new Vector();
    public Vector pvallow = new Vector();
    /**
     * Both tables are keyed by chat group room id and filled by loadrms from the rmschatgroupcache
     * triples. Command 300 reads them to seed each new group card's avatar before asking the
     * server for a newer one.
     */
    Hashtable chatgroupheadrev = new Hashtable();
    Hashtable chatgroupheadbytes = new Hashtable();
    public byte[] cameraReturn;
    /**
     * Maps a user id to the display name learned from command 57. Command 3 reads it to name a
     * sender who is in neither all nor chatting.
     */
    Hashtable unknowns = new Hashtable();

    Vector gaminvite = new Vector();

    Vector iconVector = new Vector(), emoticonV = new Vector();

    Object info = null;

    Bitmap[] img, icons;

    int uiid;
    Uri contactUri;

    String newaddr;

    String invphone;
    byte[] getphoto;

    String host = PapayaConfig.DEFAULT_HOST;
    String pport = "";

    long gametime = 0;
    /**
     * -3 means no game room is pending. checkgametime puts it back to -3 after sending command 36.
     */
    int gameroomid = -3;
    boolean admin = false;
    Vector adminroom = new Vector();
    /**
     * Room ids restored from rmsentered. When command 90 rebuilds the chat room list, request 81
     * lists only the rooms whose id is not in this vector.
     */
    public Vector<Integer> entered=new Vector<Integer>();
    public GameEngine engine = null;

    final int SELECT_IMAGE = 2;
    final int PICK_CONTACT_REQUEST =3;
    final int VIEW_CONTACT_REQUEST =4;
    final int UPLOAD_PICASA_PHOTO =5;
    /**
     * Written whole by saveGameGuide and restored by loadrms.
     */
    public Hashtable<Integer,Integer> displayGuide = new Hashtable<Integer,Integer>();
    
    /**
     * One handler per command code; a later registerCmds for the same code replaces the earlier
     * one. Every read and write synchronizes on the map itself, because handleCommand runs on this
     * thread while callers register from others.
     */
    private HashMap<Integer, CmdHandler> cmdMap = new HashMap<Integer, CmdHandler>(100);
    /**
     * Held by the sync, import and export worker threads and by process_commands around each
     * command, so the contact vectors are never changed by a worker and by a server command at the
     * same time.
     */
    private final Object contactLock = new Object();
    /**
     * Held through WeakReferences, so being registered does not keep a delegate alive.
     * setSessionId prunes entries whose referent has been cleared.
     */
    private final ArrayList<WeakReference<PPYConnectionDelegate>> connectionDelegates = 
    	new ArrayList<WeakReference<PPYConnectionDelegate>>(8);

    /**
     * chatting and chattinggroup are kept parallel: every place in this file that adds a card to
     * chatting also adds the group it belongs to. chattingidx is the position of the card the chat
     * screen works on, and sendPictureFinal sends to that card.
     */
    public Vector<PapayaCard> chatting = new Vector<PapayaCard>();
    public Vector<PGroup> chattinggroup = new Vector<PGroup>();
    public int chattingidx = 0;

    /**
     * The user's own avatar. loadrms restores it from rmsmyface, and command 17 with user id -1
     * replaces it and saves it back.
     */
    public int headrev;
    public Bitmap headimg;

    /**
     * Restores the cached funnyfact. If the read returns null the resource string stays, and a
     * corrupt entry leaves an empty string.
     */
    public PapayaThread() {
        if (util.exist(rmsfact) && 0 == 0) {
            byte[] fb = util.read(rmsfact);
            if (fb != null) {
                try {
                    Vector fact = (Vector) util.loads(fb);
                    funnyfact = (String) fact.elementAt(0);
                } catch (Exception ex) {
                    funnyfact = "";
                }
            }
        }
    }

    /**
     * Reads through EntryActivity.instance. The funnyfact field initializer calls this during
     * construction, so that activity must exist before this thread object is created.
     */
    String getstring(int strid) {
        return EntryActivity.instance.getString(strid);
    }

    /**
     * Layout written: revision, old count, then id and ui for each old card, then all count, then
     * id, ui, an avatar slot and headrev for each card in all. The avatar slot is always written
     * as null. trylogin reads the same order back. Example: one old card and two current cards
     * give 1+1+2+1+8 = 13 elements.
     */
    void savecontacts() {
        Vector s = new Vector();
        int i;

        s.addElement(revision);
        s.addElement(old.size());
        for (i = 0; i < old.size(); i++) {
            vCard v = (vCard) old.elementAt(i);
            s.addElement(v.id);
            s.addElement(v.ui);
        }
        s.addElement(all.size());
        for (i = 0; i < all.size(); i++) {
            vCard v = (vCard) all.elementAt(i);
            s.addElement(v.id);
            s.addElement(v.ui);
            s.addElement(null);
            s.addElement(v.headrev);
        }
        util.write(rmscontact, util.dumps(s));
    }

    /**
     * Linear search on the local contact id. Returns the first match, or null.
     */
    vCard existid(int id) {
        for (int i = 0; i < all.size(); i++) {
            vCard v = (vCard) all.elementAt(i);
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }

    /**
     * Same search, but compares getuserid, the server user id, rather than the local contact id.
     */
    public vCard existuserid(int id) {
        for (int i = 0; i < all.size(); i++) {
            vCard v = (vCard) all.elementAt(i);
            if (v.getuserid() == id) {
                return v;
            }
        }
        return null;
    }

    
    /**
     * Only vCard entries in chatting are compared; chat room, group and IM cards there are
     * skipped.
     */
    vCard existuseridchatting(int id) {
        for (int i = 0; i < chatting.size(); i++) {
            if (chatting.elementAt(i) instanceof vCard) {
                vCard v = (vCard) chatting.elementAt(i);
                if (v.getuserid() == id) {
                    return v;
                }
            }
        }
        return null;
    }

    vCard existoldid(int id) {
        for (int i = 0; i < old.size(); i++) {
            vCard v = (vCard) old.elementAt(i);
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }

    /**
     * Sorts all in place by key by, then clears info so any pending notice is dropped.
     */
    void sortContacts(int by) {
        try {
            Thread.sleep(50);
        } catch (Exception ex) {
        }
        quicksort(0, all.size() - 1, by);
        info = null;
    }

    /**
     * Hoare-style quicksort with the middle element as pivot. util.getfield(a, b, by) returning
     * true is treated as b ordering before a, which matches how insertContact uses it. Example
     * with pivot x: i moves right past cards that order before x, j moves left past cards that
     * order after x, and the two are swapped. Each half is then sorted recursively.
     */
    void quicksort(int lo, int hi, int by) {
        int i = lo, j = hi;
        vCard x = (vCard) all.elementAt((lo + hi) / 2);
        do {
            while (util.getfield(x, (vCard) all.elementAt(i), by)) {
                i++;
            }
            while (util.getfield((vCard) all.elementAt(j), x, by)) {
                j--;
            }
            if (i <= j) {
                if (i != j) {
                    vCard h = (vCard) all.elementAt(i);
                    all.setElementAt((vCard) all.elementAt(j), i);
                    all.setElementAt(h, j);
                }
                i++;
                j--;
            }
        } while (i <= j);
        if (lo < j) {
            quicksort(lo, j, by);
        }
        if (i < hi) {
            quicksort(i, hi, by);
        }
    }

    /**
     * Matches on the ui value under key 100, the key delContact reads as the user id, and handles
     * null on either side. Returns the index in chatting, or -1.
     */
    public int unknownChattingExist(vCard v){
    for (int i = 0; i < chatting.size(); i++) {
        if(chatting.elementAt(i) instanceof vCard){
        	vCard temp = (vCard) chatting.elementAt(i);
        	Object uid = temp.ui.get(100);
        	if(uid == v.ui.get(100) || (uid != null && uid.equals(v.ui.get(100)))){
        		return i;
        	}
        }        
    }
    return -1;
}

    /**
     * Keeps all sorted as long as it already was. Two fast paths avoid a search: a card that
     * orders before the first entry goes to index 0, and one that orders after the last entry is
     * appended. Anything else goes to util.bsort to find its place. Callers that change a card's
     * sort fields remove it first and then call this again.
     */
    void insertContact(vCard v, int by) {
        if (all.size() == 0) {
            all.addElement(v); 
        } else {
            if (util.getfield((vCard) all.elementAt(0), v, by)) {
                all.insertElementAt(v, 0);
            } else if (util.getfield(v, (vCard) all.elementAt(all.size() - 1), by)) {
                all.addElement(v);
            } else {
                util.bsort(0, all.size() - 1, v, by, all);
            }
        }
    }

    /**
     * Returns null when no IM account exists for id, or when the account has no contact named u.
     */
    IMCard getimchat(int id, String u) {
        IMObject pp = imlib.get(id);
        if (pp != null) {
            return pp.get(u);
        }
        return null;
    }

    vCard gettelvcard(String tel) {
        for (int i = 0; i < all.size(); i++) {
            vCard v = (vCard) all.elementAt(i);
            if (v.hastel(tel)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Matches PapayaUserCard entries in chatting on the chat session id, not on the user id.
     */
    PapayaUserCard getprivatechat(int sid) {
        for (int i = 0; i < chatting.size(); i++) {
            if(chatting.elementAt(i) instanceof PapayaUserCard){
            PapayaUserCard v = (PapayaUserCard) chatting.elementAt(i);
            if (v.sessionid == sid) {
                return v;
            }}
        }
        return null;
    }

    /**
     * Lays a message out as a Vector of lines. A line is a String when it is plain text only, or a
     * Vector of pieces (text, Integer icon indexes and negative Integers). The pixel budget sw is
     * 320-160 = 160 for width 320 and width-220 otherwise (260 for 480). Each icon takes 16 px.
     * cc, the width of "NameRank" divided by 8 minus 1 and never below 2, estimates one
     * character's width and caps the first guess of a break point. Example: width 320 and "hello"
     * measuring 30 px gives [["hello"]].
     */
    Vector splittoView(String s, int width) {
        Vector xx = new Vector();
        Vector viewret = new Vector();
        Paint font = new Paint();
        int cc = (int)font.measureText("NameRank")/8-1,
                n = 0, sw;
        int screenWidth;
        screenWidth = width;
        xx = splitStringwithE(s, 0, 0);
        if (cc < 2) {
            cc = 2;
        }
        n = 0;
        Vector vv = new Vector();
        if (screenWidth == 320) {
            sw = screenWidth - 90 - 70;
        } else {
            sw = screenWidth - 130 - 90;
        }
        while (n < xx.size()) {
            String es = (String) ((Vector) xx.elementAt(n)).elementAt(0);
            int et = ((Integer) ((Vector) xx.elementAt(n)).elementAt(1)).intValue();
            if (et == -1) {
                String tt = es;
                int j, maxj;
                // A newline ends a line, so the break point may go no further than just past the
                // first newline.
                if (tt.indexOf('\n') != -1) {
                    maxj = tt.indexOf('\n') + 1;
                } else {
                    maxj = tt.length();
                }
                if (maxj > 0) {
                    // Wrapping happens when the text is wider than what is left on the line, or
                    // when it holds a newline before its end.
                    if (font.measureText(tt) > sw || maxj < tt.length()) {
                        j = maxj;
                        if (sw / cc < j) {
                            j = sw / cc;
                        }

                        // Grows j while the prefix still fits and is shorter than maxj, then
                        // shrinks it until it fits, keeping at least one character. util.wrapword
                        // then moves the break to a word boundary.
                        for (; font.measureText(tt, 0, j) <= sw && j < maxj; j++) {
                        }
                        for (; j > 1 && font.measureText(tt, 0, j) > sw;) {
                            j--;
                        }
                        j = util.wrapword(tt, j);
                        // A line with nothing placed before it is stored as a bare String;
                        // otherwise the piece list becomes the line.
                        if (vv.size() == 0) {
                            viewret.addElement(tt.substring(0, j));
                        } else {
                            vv.addElement(tt.substring(0, j));
                            viewret.addElement(vv);
                        }

                        vv = new Vector();
                        if (screenWidth == 320) {
                            sw = screenWidth - 90 - 70;
                        } else {
                            sw = screenWidth - 130 - 90;
                        }
                        ((Vector) xx.elementAt(n)).setElementAt(tt.substring(j), 0);
                    } else {
                        // Text that fits and ends in a newline closes the line, and the budget
                        // resets for a fresh line.
                        if (tt.endsWith("\n")) {
                            if (vv.size() > 0) {
                                vv.addElement(tt);
                                viewret.addElement(vv);
                            } else {
                                viewret.addElement(tt);
                            }
                            vv = new Vector();
                            if (screenWidth == 320) {
                                sw = screenWidth - 90 - 70;
                            } else {
                                sw = screenWidth - 130 - 90;
                            }
                        } else {
                            // Text that fits without ending the line stays open on it, and its
                            // width comes off the budget.
                            vv.addElement(tt);
                            sw -= font.measureText(tt);
                        }
                        n++;
                    }
                } else {
                    n++;
                }
            } else if (et == -2) {
                // Stores the number as -(n+1), so 0 becomes -1 and the value never collides with a
                // non-negative icon index.
                vv.addElement(new Integer(-(Integer.parseInt(es) + 1)));
                n++;
            } else {
                // An icon is placed only when at least 16 px are left. Otherwise the line is
                // closed and the same token is tried again on a fresh line, because n does not
                // advance.
                if (sw >= 16) {
                    vv.addElement(new Integer(et));
                    sw -= 16;
                    n++;
                } else {
                    viewret.addElement(vv);
                    vv = new Vector();
                    if (screenWidth == 320) {
                        sw = screenWidth - 90 - 70;
                    } else {
                        sw = screenWidth - 130 - 60;
                    }
                }
            }
            // Once the last token is consumed, the open line is flushed even if it is empty. An
            // input that yields no tokens returns an empty vector.
            if (n == xx.size()) {
                viewret.addElement(vv);
            }
        }

        return viewret;
    }

    /**
     * Splits s into pairs of [text, -1] and [token, index]. The token table has 42 entries:
     * indexes 0-14 are PapayaChatActivity.ic, and 15-41 are the image tokens "[~0~]" through
     * "[~26~]". Example: "hi[~2~]" gives [["hi",-1],["[~2~]",17]].
     */
    Vector splitStringwithE(String s, int start, int ripe) {
        Vector tv, ret = new Vector();
        String pre;
        int k, n;
        String[] ics = new String[42];

        for (int i = 0; i < 42; i++) {
            if (i < 15) {
                ics[i] = PapayaChatActivity.ic[i];
            } else {
                ics[i] = imgtag[0] + (i - 15) + imgtag[1];
            }
        }
        // The first start characters are kept out of tokenizing and joined back onto the front of
        // the result afterwards.
        pre = s.substring(0, start);
        s = s.substring(start);
        while (s.length() > 0) {
            k = s.length();
            n = -1;
            // Finds the token that occurs earliest. Because the comparison is strictly less-than,
            // a tie at the same position goes to the lowest table index.
            for (int i = 0; i < ics.length; i++) {
                if (s.indexOf(ics[i]) > -1 && s.indexOf(ics[i]) < k) {
                    k = s.indexOf(ics[i]);
                    n = i;
                }
            }
            if (n >= 0) {
                tv = new Vector();
                if (k > 0) {
                    tv.addElement(s.substring(0, k));
                    tv.addElement(new Integer(-1));
                    ret.addElement(tv);
                    tv = new Vector();
                }
                tv.addElement(ics[n]);
                tv.addElement(new Integer(n));
                ret.addElement(tv);
                s = s.substring(ics[n].length() + k);
            } else {
                tv = new Vector();
                tv.addElement(s);
                tv.addElement(new Integer(-1));
                ret.addElement(tv);
                break;
            }
        }
        // The kept prefix is merged into a leading text pair, or inserted as its own text pair
        // when the result starts with a token.
        if (start > 0) {
            if (((Integer) ((Vector) ret.elementAt(0)).elementAt(1)).intValue() == -1) {
                ((Vector) ret.elementAt(0)).setElementAt(pre + (String) ((Vector) ret.elementAt(0)).elementAt(0), 0);
            } else {
                tv = new Vector();
                tv.addElement(pre);
                tv.addElement(new Integer(-1));
                ret.insertElementAt(tv, 0);
            }
        }

        return ret;
    }

    /**
     * Lays the text out for both widths 320 and 480 and hands both layouts to the card. Flags used
     * in this file are 0 for the user's own outgoing text, 1 for received text, 2 for notices, 30
     * for a file name and 31 for text starting "[Picture".
     */
    void addmsg(PapayaCard v, String s, int flag, int userid) {
        Vector m = splittoView(s, 320);
        Vector m1 = splittoView(s, 480);

        v.addMessages(s, flag, userid, m, m1);
    }

    void addmsg(PapayaCard v, String s, int flag) {
        addmsg(v, s, flag, 0);
    }

    /**
     * Writes nothing until login has completed, so an empty state cannot overwrite the cache. Chat
     * group avatars are stored as flat triples of room id, headrev and bytes, and only groups
     * holding bytes are included. loadrms reads them back in steps of 3.
     */
    protected void saverms() {
        if (logged) {
            savecontacts();
            util.write(rmsim, imlib.dumps());
            util.write(rmsentered, util.dumps(entered));
            Vector fact = new Vector();
            fact.addElement(funnyfact);
            util.write(rmsfact, util.dumps(fact));

            Vector orders = new Vector();
            orders.addElement(new Integer(order));
            util.write(rmsorder, util.dumps(orders));
            Vector r = new Vector();
            for (int i = 0; i < PapayaChatgroupCard.all.size(); i++) {
                PapayaChatgroupCard v = (PapayaChatgroupCard) PapayaChatgroupCard.all.elementAt(i);
                if (v.headbytes != null) {
                    r.add(v.roomid);
                    r.add(v.headrev);
                    r.add(v.headbytes);
                }
            }
            util.write(rmschatgroupcache, util.dumps(r));
        }
    }

    public void saveGameGuide() {
    	util.write(rmsgameguide,util.dumps(displayGuide));
    }

    /**
     * Shows dialog 3, restores the sort order, and reads the contact cache first only to take its
     * revision for the login request. The cached contacts are rebuilt after the request is sent.
     * Command 0's reply is read by process_commands in this thread's loop, so when trylogin runs
     * on this thread the lists are ready before that reply is handled.
     */
    public void trylogin()
    {
    	// show the login progress dialog
		EntryActivity.instance.showDialogOnUiThread(3);
		byte[] bb;
	if (util.exist(rmsorder) && 0 == 0) {
            byte[] fb = util.read(rmsorder);
            if (fb != null) {
                try {
                    Vector fact = (Vector) util.loads(fb);
                    order = ((Integer) fact.elementAt(0)).intValue();
                } catch (Exception ex) {
                    order = 0;
                }
            }
        }
	Vector books = null;
	if (util.exist(rmscontact) && 0 == 0) {
		bb = util.read(rmscontact);
		if (bb != null) {
			try {
				books = (Vector) util.loads(bb);
				revision = ((Integer) books.elementAt(0)).intValue();
			} catch (Exception ex2) {
			}
		}
	}
	//request login
	send(0, new Integer(model), new Integer(version), phone, pass, new Integer(revision), null, new Integer(320), "en");
    // Stays true until the command 0 reply clears it; login and aftersync check it before clearing
    // info.
    waitcmd = true;
    Vector s=books;
    if(s!=null)
    {
    	try {
			
	        int i, total;
	        chatting.removeAllElements();
	        all.removeAllElements();
	        old.removeAllElements();
	    	// Reads old entries as (id, ui) pairs starting after the revision and count. The ui
	    	// table comes from j+1 and the id from j.
	    	int j = 1;
            total = ((Integer) s.elementAt(j)).intValue();
            j++;
            for (i = 0; i < total; i++) {
                vCard v = new vCard((Hashtable) s.elementAt(j + 1));
                v.id = ((Integer) s.elementAt(j)).intValue();
                old.addElement(v);
                j += 2;
            }
            // Entries in all take four slots each (id, ui, avatar bytes, headrev), read from i1
            // onward. Non-null avatar bytes go to the avatar cache under the user id. Each card is
            // placed with insertContact, so the list comes back sorted by the restored order.
            int i1 = j+1;
            total = ((Integer) s.elementAt(j)).intValue();
            for (i = 0; i < total; i++) {
                vCard v = new vCard((Hashtable) s.elementAt(i1 + 1));
                v.id = ((Integer) s.elementAt(i1)).intValue();
                byte[] b = (byte[]) s.elementAt(i1 + 2);
                if (b != null) {
                    EntryActivity.instance.getAvatarCache().saveBytesWithKey(String.valueOf(v.getuserid()), b);
                }
                v.headrev = ((Integer) s.elementAt(i1 + 3)).intValue() ;
                insertContact(v, order);
                i1 += 4;
            }
    	}
    	catch (Exception ex3) {
            // Any cast or index failure drops the whole cache and resets revision to 0, so the
            // next login asks the server from revision 0.
            revision = 0;
            old = new Vector<vCard>();
            all = new Vector<vCard>();
    }
    }
    }

    /**
     * Used by command 200. It keeps info showing the connection-lost notice while it reconnects,
     * resends the same command 0 login as trylogin, and on a failed connect clears both info and
     * waitcmd.
     */
    protected void relogin() {
    	waitcmd = true;
        info = getstring(RR.string("base_conlost"));
    	if (!connect()) {
    		info = null;
            waitcmd = false;
    	} else {
    		send(0, new Integer(model), new Integer(version), phone, pass, new Integer(revision), null, new Integer(320), "en");
    	}
    }

    /**
     * Credentials come from rmsregister only when rmslogin is missing, and an rmslogin entry then
     * takes priority. A corrupt rmslogin logs the error and clears them. With no phone the login
     * activity is opened on the UI thread unless one already exists; otherwise trylogin runs on
     * this thread.
     */
    void login() {
        byte[] bb;
        Vector s;
        
    	if (!util.exist(rmslogin)) {
    		 if (util.exist(rmsregister) && (bb = util.read(rmsregister)) != null) {
    			 s = (Vector) util.loads(bb);
                 dispname = (String) s.elementAt(0);
                 phone = (String) s.elementAt(1);
                 pass = (byte[]) s.elementAt(2);
                 if (!waitcmd) {
                     info = null;
                 }
    		 } else {
    			 if (!waitcmd) {
    				 first = true;
                     info = null;
    			 }
    		 }
    	}
    	//load email and password from local
    	if (util.exist(rmslogin)) {
            bb = util.read(rmslogin);
            if (bb != null) {
                try {
                    s = (Vector) util.loads(bb);
                    phone = (String) s.get(0);
                    pass = (byte[]) s.get(1);
                } catch (Exception ex) {
                    LogUtils.e(ex, "Failed to load rmslogin");
                    phone = null;
                    pass = null;
                }
            }
        }
    	//if no email and password are saved, open the login activity
        if (phone == null) {
        	EntryActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					if (PapayaLoginWebActivity.instance() == null) {
						//初次登录
						EntryActivity.instance.startActivity(new Intent(EntryActivity.instance, PapayaLoginWebActivity.class));
					}
				}
        	});
        } else {
        	firstSignin = false;
        	trylogin();
        }

        if (phone == null) {
            phone = null;
            actcode = null;
        }
    }


    /**
     * gametime of 0 means no pending timer. Once 15 s (15000 ms) have passed since it was set,
     * command 36 is sent once with the room id and both fields reset.
     */
    void checkgametime() {
    	if (gametime != 0 && System.currentTimeMillis() - gametime >= 15*1000) {
    		gametime = 0;
    		send(36, gameroomid);
    		gameroomid = -3;
    	}
    }

    /**
     * Same two-element layout, phone then pass, that login reads back.
     */
    public void saveLogin() {
 	   Vector s = new Vector();
	   s.addElement(phone);
	   s.addElement(pass);
	   util.write(rmslogin, util.dumps(s));
    }

    /**
     * Called only after a successful login. It first rewrites rmslogin with the credentials just
     * accepted, then restores IM accounts, the own avatar, entered rooms, game guide flags and the
     * chat group avatar cache.
     */
    void loadrms() {
        
        Vector s;
        byte[] bytes;

        s = new Vector();
        s.addElement(phone);
        s.addElement(pass);
        util.write(rmslogin, util.dumps(s));

        if (util.exist(rmsim)) {
            bytes = util.read(rmsim);
            if (bytes != null) {
                imlib.loads(bytes);
            }
        }
        if (util.exist(rmsmyface)) {
        	bytes = util.read(rmsmyface);
        	if (bytes != null) {
        		s = (Vector) util.loads(bytes);
        		headrev = ((Integer) s.elementAt(0)).intValue();
        		bytes = (byte[]) s.elementAt(1);
        		// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so
        		// headimg can be null after this.
        		headimg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        	}	
        }
        if (util.exist(rmsentered)) {
            bytes = util.read(rmsentered);
            if (bytes != null) {
                entered = (Vector) util.loads(bytes);
            }
        }
        if (util.exist(rmsgameguide)) {
        	bytes = util.read(rmsgameguide);
        	if (bytes != null) {
            	displayGuide = (Hashtable)util.loads(bytes);	
        	}
        }
        if (util.exist(rmschatgroupcache)) {
        	bytes = util.read(rmschatgroupcache);
        	if (bytes != null) {
        		Vector r = (Vector)util.loads(bytes);
        		// Reads the flat cache written by saverms in steps of three: room id, head
        		// revision, head bytes.
        		for (int i = 0; i < r.size(); i+=3) {
        			int roomid = (Integer)r.elementAt(i);
        			chatgroupheadrev.put(roomid, r.elementAt(i+1));
        			chatgroupheadbytes.put(roomid, r.elementAt(i+2));
        		}
        	}
        }
    }

    boolean first=false, register=false;
    public boolean firstSignin = false;

    /**
     * Runs from the command 0 handler, so on this thread and inside contactLock. Saved state is
     * loaded before aftersync sets logged, and the own avatar is then requested with the cached
     * revision. The UI runnable dismisses the login dialog, visits tab 2 and leaves tab 1 current,
     * finishes the login activity and refreshes each child's title.
     */
    void loginsuccess() {
    	
    	loadrms();
    	aftersync();
    	requestImage(-1, 2, this.headrev);
    	
    	EntryActivity.instance.runOnUiThread(new Runnable() {
    		
			public void run() {
				EntryActivity.instance.removeDialogOnUiThread(3);
				EntryActivity.instance.setCurrentTab(2);
				EntryActivity.instance.setCurrentTab(1);
				if (PapayaLoginWebActivity.instance() != null)
					PapayaLoginWebActivity.instance().finish();
				for (int i=0; i< EntryActivity.instance.childs.size(); i++)
					EntryActivity.instance.childs.elementAt(i).updateTitle();
			}
    	});
    	
    	// Blocks this thread, and with it all command handling, until FriendActivity exists. Many
    	// handlers dereference FriendActivity.instance without a null check.
    	while (FriendActivity.instance == null) {
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LogUtils.w(e, "Failed to sleep in loginsuccess");
			}
    	}
    	
    	// Device details go out with command 77 together with an MD5 of the device id joined to
    	// PapayaConfig.idstr. Command 300 asks for the chat group list, whose reply is handled by
    	// case 300 below.
    	send(77, EntryActivity.deviceId, EntryActivity.deviceName, EntryActivity.modelName,
    			EntryActivity.modelName, "Android", EntryActivity.versionName, util.getmd5(util.utf8_encode(
    					EntryActivity.deviceId + PapayaConfig.idstr)));
    	send(300);
		send(82);
    }

    /**
     * Delegates are called while connectionDelegates is locked, and entries whose delegate has
     * been collected are removed during the same pass.
     */
    void setSessionId(final String sid) {
    	final String old = sessionid;
    	this.sessionid = sid;
    	synchronized (connectionDelegates) {
    		for (Iterator<WeakReference<PPYConnectionDelegate>> iterator = connectionDelegates.iterator(); iterator.hasNext();) {
    			WeakReference<PPYConnectionDelegate> ref = iterator.next();
        		if (ref.get() == null) {
        			iterator.remove();
        		} else {
        			ref.get().onSessionIdUpdated(old, sid);
        		}
    		}
    	}
    }
    
    /**
     * Null is ignored, and a delegate already present (compared by identity) is not added twice.
     */
    public void addConnectionDelegate(PPYConnectionDelegate delegate) {
    	if (delegate != null) {
    		synchronized (connectionDelegates) {
    			boolean found = false;
    			for (int i=0; i<connectionDelegates.size(); i++) {
    				WeakReference<PPYConnectionDelegate> ref = connectionDelegates.get(i);
    				if (ref.get() == delegate) {
    					found = true;
    					break;
    				}
    			}
    			if (!found) {
    				connectionDelegates.add(new WeakReference<PPYConnectionDelegate>(delegate));
    			}
    		}
    	}
    }
    
    /**
     * Removes only the first entry referring to the same object.
     */
    public void removeConnectionDelegate(PPYConnectionDelegate delegate) {
    	if (delegate != null) {
    		synchronized (connectionDelegates) {
    			for (Iterator<WeakReference<PPYConnectionDelegate>> iterator = connectionDelegates.iterator(); iterator.hasNext();) {
    				WeakReference<PPYConnectionDelegate> ref = iterator.next();
    				if (ref.get() == delegate) {
    					iterator.remove();
    					break;
    				}
    			}
    		}
    	}
    }
    
    //update info at the end of successful login
    void aftersync()
    {
    	// The reward notice is shown only when both first and register are set; any other case
    	// clears info. Setting logged is what lets saverms write again.
    	if (first && register){
            info = getstring(RR.string("base_reward"));
    	}
        else{
            info = null;
    	}
    	first = false;
        logged = true;
        sel = 0;
    }

    boolean connect()
    {
        // Makes up to three attempts, each with a fresh connector from vConnector.getConnecter,
        // and stops at the first one whose state is 2. Dialog 2 is shown for the whole attempt.
        EntryActivity.instance.showDialogOnUiThread(2);
    	for (int i = 0; i < 3; i++) {
            con = vConnector.getConnecter(0, this);
            con.connect(host, serverport);
            // state 2 means connected
            if (con.state() == 2) {
                break;
            }
        }
    	EntryActivity.instance.removeDialogOnUiThread(2);
        return con.state() == 2;
    }

    // sends all full 512-byte chunks and returns the remaining tail
    byte[] sendlarge(byte[] s)
    {
    	// Chunks go out as command 20, each wrapped in a one-element Object array. Example: 1300
    	// bytes sends 0-511 and 512-1023 and returns a 276-byte tail. Exactly 1024 bytes sends one
    	// chunk and returns 512. Input of 512 bytes or less, empty included, comes back as the
    	// same array.
    	byte[] t;
        int i = 0;
        while (s.length - i > 512) {
            t = new byte[512];
            System.arraycopy(s, i, t, 0, 512);
            i += 512;
            send(20, new Object[] { t });
        }

        if (i == 0) {
            t = s;
        } else {
            t = new byte[s.length - i];
            System.arraycopy(s, i, t, 0, s.length - i);
       }
       return t;
    }

    /**
     * Incremented for every contact change sent to the server, replaced by command 2, and sent
     * with each login request.
     */
    int revision;
    public Vector<vCard> all = new Vector<vCard>();
    Vector<vCard> old = new Vector<vCard>();
    /**
     * Queue of contacts sent with command 17 that are still waiting for a server id. Command 1
     * assigns ids to them strictly from the front, so sends and replies must stay in the same
     * order.
     */
    Vector<vCard> waitadd = new Vector<vCard>();
    /**
     * Contact update batches from command 7 wait here and are applied together with the next
     * command 2.
     */
    Vector updates = new Vector();
    public String phone;
    String firstn, last, countrycode, actcode;
    public byte[] pass;
    boolean waitcmd = false;
    String aphone = null;
    int sel = 0;
    boolean needhelpexit = false;
    protected int cid = -1;
    protected String call1, call2;
    boolean keyevent = false;
    boolean needquit = false;
    long lastt;
    public Paint font=new Paint();
    int sel02, sel03, sel04, showscroll=10;
    public int lw = 320, lh = 480;
    boolean inpaint = false;

    /**
     * Compares only cards in all not yet checked in this pass, so each server contact matches at
     * most one phone entry. A match needs an equal name and util.same to hold for every ui field
     * from 2 up to vCard.si.length-1.
     */
    vCard existvcard(vCard v) {
        boolean o;

        for (int i = 0; i < all.size(); i++) {
        	vCard v2 = all.elementAt(i);
            if (!v2.checked) {
                o = true;
                if (!v.getname().equals(v2.getname())) {
                    o = false;
                }
                for (int j = 2; j < vCard.si.length && o; j++) {
                    if ((o && util.same( v.ui.get(new Integer(j)),
                                        v2.ui.get(new Integer(j)), true))) {
                        o = true;
                    } else {
                        o = false;
                    }
                }
                if (o) {
                    return v2;
                }
            }
        }
        return null;
    }

    /**
     * Same comparison against old. Entries with id 0 are skipped, and callers set a matched
     * entry's id to 0, so each old entry is matched at most once per pass.
     */
    vCard existoldvcard(vCard v) {
        boolean o;

        for (int i = 0; i < old.size(); i++) {
        	vCard v2 = old.elementAt(i);
            if (v2.id != 0) {
                o = true;
                if (!v.getname().equals(v2.getname())) {
                    o = false;
                }
                for (int j = 2; j < vCard.si.length && o; j++) {
                    if ( (o && util.same(v.ui.get(new Integer(j)),v2.ui.get(new Integer(j)), true))) {
                        o = true;
                    } else {
                        o = false;
                    }
                }
                if (o) {
                    return v2;
                }
            }
        }
        return null;
    }

    /**
     * Phone contacts matching a checked-free card in all are marked checked. Phone contacts
     * matching neither all nor old are new: they are stamped with the current time under ui key
     * 200 and queued in waitadd. Those matching old are deleted from the phone when their id has
     * left all, or else rewritten with modify. Afterwards, unchecked type-0 cards are written to
     * the phone with create(0). Progress goes to 150 during the scan, then 155, 195 and 200.
     */
    public void syncContacts() {
        int i, total = 0, outnum, tot2=0;
        Vector s = new Vector();

        waitcmd = true;

        for (i = 0; i < all.size(); i++) {
        	vCard v2 = all.elementAt(i);
            v2.checked = false;
        }

        s.addElement(new Integer(17));

        ContentResolver resolver = EntryActivity.instance.getContentResolver();
        Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[]{Contacts.People._ID, Contacts.People.NAME},null, null, null);
        outnum = cur.getCount();
        if (cur.moveToFirst()) {
            do {
                total++;
                vCard v = new vCard(cur.getInt(0), cur.getString(1));
                vCard v2 = existvcard(v);
                if (v2 == null) {
                	v2 = existoldvcard(v);
                    if (v2 == null) {
                        v.ui.put(new Integer(200), new Long((System.currentTimeMillis())));
                        v.checked = true;
                        s.addElement(v.ui);
                        waitadd.addElement(v);
                        // Batches are flushed once they hold 100 ui tables plus the leading 17,
                        // and each batch bumps revision. The ids for a batch come back through
                        // command 1 in waitadd order.
                        if (s.size() > 100) {
                            revision++;
                            con.send(s);
                            s = new Vector();
                            s.addElement(new Integer(17));
                        }
                    }
                    else {
                    	vCard v3 = v2;
                    	v2 = existid(v2.id);
                        if (v2 == null) {
                            try {
                                resolver.delete(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cur.getInt(0)), null, null);
                            } catch (Exception ex) {
                            }
                        } else {
                            try {
                                v2.modify(cur.getInt(0));
                            } catch (Exception ex) {
                            }
                            v2.checked = true;
                        }
                        // Marks this old entry as used so existoldvcard skips it for the rest of
                        // the pass.
                        v3.id = 0;
                    }
                } else {
                    v2.checked = true;
                }
                // Progress is reported only when total divides outnum. Example: with 10 phone
                // contacts, updates go out at totals 1, 2, 5 and 10, giving 15, 30, 75 and 150.
                if (outnum % total == 0) {
                    updateProgress((int)(150.0f * ((float)total / outnum)));
                }
            } while (cur.moveToNext());
        }
        cur.close();
        cur.deactivate();

        updateProgress(155);

        if (s.size() > 1) {
            revision++;
            con.send(s);
        }
        tot2 = 0;
        for (i = 0; i < all.size(); i++) {
        	vCard v = all.elementAt(i);
            if (!v.checked && v.gettype() == 0) {
                tot2++;
                try {
                    v.create(0);
                } catch (Exception ex) {
                    LogUtils.e(ex, "Failed to execute v.create(0)");
                }
                if (tot2 != 0 && all.size() % tot2 == 0) {
                    updateProgress((int)(40.0f * ((float)tot2 / all.size())));
                }
            }
        }

        updateProgress(195);

        // The old snapshot has been fully reconciled against the phone, so it is cleared.
        old.removeAllElements();
        
        updateProgress(200);
        EntryActivity.instance.removeDialogOnUiThread(1);
    }
    
    /**
     * Dialog 1 is shown before the worker starts. The worker holds contactLock for the whole sync,
     * so incoming server commands wait until it finishes.
     */
    public void presyncContacts(){
    	EntryActivity.instance.showDialogOnUiThread(1);
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			synchronized (contactLock) {
    				syncContacts();
    			}
    		}
    	};
    	t.start();
    }
    /**
     * Makes the server list follow the phone. Phone contacts not found in all are sent in command
     * 17 batches as in syncContacts. Type-0 cards in all that match no phone contact are removed
     * locally and their ids sent together in one command 19. No rows are written to or deleted
     * from the phone here.
     */
    public void importContacts() {
        int i, total = 0, outnum, tot2 = 0;
        Vector s = new Vector();

        for (i = 0; i < all.size(); i++) {
        	vCard v2 = all.elementAt(i);
            v2.checked = false;
        }

        s.addElement(new Integer(17));

        ContentResolver resolver = EntryActivity.instance.getContentResolver();
        Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[]{Contacts.People._ID, Contacts.People.NAME},null, null, null);
                
        outnum = cur.getCount();
    
        if (cur.moveToFirst()) {
            do {
                total++;
                vCard v = new vCard(cur.getInt(0), cur.getString(1)); 
                vCard v2 = existvcard(v);
                if (v2 == null) {
                        v.ui.put(new Integer(200), new Long((System.currentTimeMillis())));
                        v.checked = true;
                        s.addElement(v.ui);
                        waitadd.addElement(v);
                        if (s.size() > 100) {
                            revision++;
                            con.send(s);
                            s = new Vector();
                            s.addElement(new Integer(17));
                        }
                } else {
                    v2.checked = true;
                }
                if (outnum % total == 0) {
                    updateProgress((int)(150.0f * ((float)total / outnum)));
                }
            } while (cur.moveToNext());
        }
        cur.close();
        cur.deactivate();
                    
        updateProgress(150);

        if (s.size() > 1) {
            revision++;
            con.send(s);
        }
        
        tot2 = 0;
        s = new Vector();
        s.addElement(new Integer(19));
        for (i = 0; i < all.size(); i++) {
        	vCard v = all.elementAt(i);
            if (!v.checked && v.gettype() == 0) {
                tot2++;
                // The index steps back after each removal so the card that shifted into position i
                // is not skipped.
                all.removeElement(v);
                i--;
                s.addElement(new Integer(v.id));
            }
            
            if (tot2 != 0 && all.size() % tot2 == 0) {
            	updateProgress((int)(40.0f * ((float)tot2 / all.size())));
            }
        }

        updateProgress(195);

        // The removal batch is sent only when at least one card was removed, and it bumps revision
        // once.
        if (tot2 > 0) {
            revision++;
            con.send(s);
        }

        old.removeAllElements();
        
        updateProgress(200);
        EntryActivity.instance.removeDialogOnUiThread(1);
    }
    
    public void preimportContacts() {
    	EntryActivity.instance.showDialogOnUiThread(1);
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			synchronized (contactLock) {
    				importContacts();
    			}
    		}
    	};
    	t.start();	
    }
    
    /**
     * Makes the phone follow the contact list and sends nothing to the server. Phone rows matching
     * no card in all or old are deleted from the provider. Rows matching old are deleted when that
     * id is gone from all, or rewritten otherwise. Unchecked type-0 cards are then created on the
     * phone.
     */
    public void exportContacts() {
    	int i, total = 0, outnum, tot2=0;
        
        for (i = 0; i < all.size(); i++) {
        	vCard v2 = all.elementAt(i);
            v2.checked = false;
        }

        ContentResolver resolver = EntryActivity.instance.getContentResolver();
        Cursor cur = resolver.query(Contacts.People.CONTENT_URI, new String[]{Contacts.People._ID, Contacts.People.NAME},null, null, null);
        outnum = cur.getCount();
        
        if (cur.moveToFirst()) {
            do {
                total++;
                vCard v = new vCard(cur.getInt(0), cur.getString(1));
                vCard v2 = existvcard(v);
                if (v2 == null) {
                	v2 = existoldvcard(v);                	
                    if (v2 == null) {
                        try {
                            resolver.delete(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cur.getInt(0)), null, null);
                        } catch (Exception ex) {LogUtils.w(ex, "Failed to delete");}
                    } else {
                    	vCard v3 = v2;
                    	v2 = existid(v2.id);
                        if (v2 == null) {
                            try {
                                resolver.delete(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cur.getInt(0)), null, null);
                            } catch (Exception ex) {LogUtils.w(ex, "Failed to delete");}
                        } else {
                            try {
                                v2.modify(cur.getInt(0));
                            } catch (Exception ex) {LogUtils.e(ex, "Failed to modify");}
                            v2.checked = true;
                        }
                        v3.id = 0;
                    }
                } else {
                    v2.checked = true;
                }
                // Unlike the other two passes, this one also checks outnum != 0 before reporting
                // progress.
                if (outnum % total == 0 && outnum!=0) {
                	updateProgress((int) (150.0f * ((float) total / outnum)));
                }
            } while (cur.moveToNext());
        }

        cur.close();
        updateProgress(155);

        tot2 = 0;
        for (i = 0; i < all.size(); i++) {
        	vCard v = all.elementAt(i);
            if (!v.checked && v.gettype() == 0) {
                tot2++;
                try {
                    v.create(0);
                } catch (Exception ex) {}
                if (all.size() % tot2 == 0) {
                	updateProgress((int) (40.0f * ((float) tot2 / all.size())));
                }
            }
        }

        old.removeAllElements();

        updateProgress(200);
        EntryActivity.instance.removeDialogOnUiThread(1);
	}
    
    public void preexportContacts() {
    	EntryActivity.instance.showDialogOnUiThread(1);
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			synchronized (contactLock) {
    				exportContacts();
    			}
    		}
    	};
    	t.start();
    }

    /**
     * con.recv can return null when nothing has arrived, and then the pass does nothing. Otherwise
     * the message is deserialized and handled while contactLock is held.
     */
    void process_commands() throws Exception {
        if (needquit) {
        	return ;
        }
        byte[] buf = con.recv();
        if (buf != null) {
        	Vector s = (Vector) util.loads(buf);
        	synchronized (contactLock) {
        		handleCommand(s);
        	}
        }
    }

	/**
	 * A handler registered for the code takes the message in place of the switch. Inside the
	 * switch, any Throwable is logged, so a malformed message cannot end the thread. The return in
	 * case 17 leaves the method directly.
	 */
	private void handleCommand(Vector s) {
        int i, j, k, n, prot, x1, uid, bytes, sta;
        String un, nn, tt, tt1, username;
        Vector pp, pp1, s1;
        byte[] x;
        vCard vv;
        PapayaChatroomCard v;
        PapayaChatgroupCard cg;
        PapayaUserCard cs;
        PapayaCard p;
        IMCard cc;
        int cmd = ((Integer) s.elementAt(0)).intValue();
        CmdHandler handler;
    	synchronized (cmdMap) {
    		handler = cmdMap.get(cmd);
    	}
    	if (handler != null) {
    		handler.handleServerResponse(s);
        } else {
          try {
	        switch (((Integer) s.elementAt(0)).intValue()) {
	        	// Success is signalled by a String session id at index 1, with the protocol list
	        	// at 2, the display name at 3, a key-event flag at 7 and the user id at 9. The
	        	// user id is saved and copied to the service and the widget. On failure, the
	        	// integer code picks the error text, and code 3 uses the server's own text at
	        	// index 2.
	        	case 0:
	        		 if (s.elementAt(1) instanceof String) {
	                     setSessionId((String) s.elementAt(1));
	                     protocol = (String[]) s.elementAt(2);
	                     dispname = (String) s.elementAt(3);
	                     userid = ((Integer) s.elementAt(9)).intValue();
	                     util.write("papayauserid", util.dumps(userid));
	                     PapayaService.userid = userid;
	                     MiniNewsWidgetService.userid = userid;
	                     LogUtils.d("userid %d", userid);
	                     if (((Integer) s.elementAt(7)).intValue() == 1) {
	                         keyevent = true;
	                     }
	                     loginsuccess();
	                 } else {
	                     final int code = LangUtils.intValue(s.elementAt(1));
	                     final Vector tmpS = s;
	                     EntryActivity.instance.runOnUiThread(new Runnable() {
	 						public void run() {
	 							 String errorMsg = getstring(RR.string("base_loginfail"));
	 		                     if (code == 0) {
	 		                         errorMsg = getstring(RR.string("base_failreason"));
	 		                     } else if (code == 1) {
	 		                         errorMsg = getstring(RR.string("base_failreason1"));
	 		                     } else if (code == 2) {
	 		                         errorMsg = getstring(RR.string("base_failreason2"));
	 		                     } else if (code == 3) {
	 		                    	 errorMsg = (String) tmpS.get(2);
	 		                     }
	 		                     EntryActivity.instance.removeDialog(3);
	 							 EntryActivity.instance.startActivity(new Intent(EntryActivity.instance, PapayaLoginWebActivity.class).putExtra("error", errorMsg));
	 						}
	 					});
	                 }
	                 waitcmd = false;
	        		break;
	        	// Pairs of (contact id, user id). A known id gets a non-zero user id under ui key
	        	// 100, is re-inserted to keep all sorted, and has its avatar requested. An unknown
	        	// id is taken as the reply to the oldest waitadd entry and becomes that card's id.
	        	case 1:
	                for (i = 1; i < s.size(); i += 2) {
	                	j = ((Integer) s.elementAt(i)).intValue();
	                	vv = existid(j);
	                    if (vv != null) {
	                        vv.state = 0;
	                        if (((Integer) s.elementAt(i + 1)).intValue() != 0) {
	                            vv.ui.put(new Integer(100), s.elementAt(i + 1));
	                            all.remove(vv);
	                            insertContact(vv, order);
	                            requestImage(vv.getuserid(), 2, vv.headrev);
	                        } else {
	                            all.remove(vv);
	                            insertContact(vv, order);
	                        }
	                    } else {
	                        if (waitadd.size() != 0) {
	                            vv = (vCard) waitadd.elementAt(0);
	                            waitadd.removeElementAt(0);
	                            vv.id = j;
	                            if (((Integer) s.elementAt(i + 1)).intValue() != 0) {
	                                vv.ui.put(new Integer(100), s.elementAt(i + 1));
	                                insertContact(vv, order);
	                            } else {
	                                insertContact(vv, order);
	                            }
	                        }
	                    }
	                }
	                updateUiContacts();
	        		break;
	        	// The int[] at index 2 lists deleted ids; those cards lose friend status and move
	        	// to old. Index 3 is appended to the command 7 queue, and every queued triple (id,
	        	// user id, ui) is applied: known cards are updated and re-sorted, and unknown ids
	        	// become new friend cards.
	        	case 2:
	                revision = ((Integer) s.elementAt(1)).intValue();
	                int[] d = (int[]) s.elementAt(2);
	                for (i = 0; i < d.length; i++) {
	                    vv = existid(d[i]);
	                    if (vv != null) {
	                        vv.friend = false;
	                        all.removeElement(vv);
	                        if (existoldid(vv.id) == null) {
	                            old.addElement(vv);
	                        }
	                    }
	                }

	                updates.addElement(s.elementAt(3));
	                for (int ii = 0; ii < updates.size(); ii++) {
	                	s1 = (Vector) updates.elementAt(ii);
	                    for (i = 0; i < s1.size(); i += 3) {
	                        j = ((Integer) s1.elementAt(i)).intValue();
	                        vv = existid(j);
	                        if (vv != null) {
	                            vv.ui = (Hashtable) s1.elementAt(i + 2);
	                            if (((Integer) s1.elementAt(i + 1)).intValue() != 0) {
	                                vv.ui.put(new Integer(100), s1.elementAt(i + 1));
	                                all.remove(vv);
	                                insertContact(vv, order);
	                            } else {
	                                all.remove(vv);
	                                insertContact(vv, order);
	                            }
	                            // Updated cards get a copy in old when none exists yet. The ui
	                            // table is copied with util.copy, so later edits to the live card
	                            // do not change that entry.
	                            if (existoldid(vv.id) == null) {
	                            	vCard vv1 = new vCard(util.copy(vv.ui));
	                                vv1.id = vv.id;
	                                old.addElement(vv1);
	                            }
	                        } else {
	                            vv = new vCard((Hashtable) s1.elementAt(i + 2));
	                            vv.id = j;
	                            vv.friend = true;
	                            if (((Integer) s1.elementAt(i + 1)).intValue() != 0) {
	                                vv.ui.put(new Integer(100), s1.elementAt(i + 1));
	                                insertContact(vv, order);
	                            } else {
	                                insertContact(vv, order);
	                            }
	                        }
	                    }
	                }
	                updates.removeAllElements();
	                // Requests each distinct user id's avatar once and sends the same ids in a
	                // single command 70. An id of -1 is left out.
	                s1 = new Vector();
	                s1.add(70);
	                for (i = 0; i < all.size(); i++) {
	                	vCard vv1 = (vCard)all.elementAt(i);
	                	int id1 = vv1.getuserid();
	                	if ( id1 != -1 && !s1.contains(id1)) {
		                	requestImage(id1, 2, vv1.headrev);
		                	s1.add(id1);
	                	}
	                }
	                con.send(s1);
	                updateUiContacts();
	                updateUiHead();
	        		break;
	        	// Incoming message. The sender is looked up by phone number when index 1 is a
	        	// String, or by user id when it is an Integer. A sender in neither all nor
	        	// chatting gets a temporary card named from unknowns, or "unknown" while a command
	        	// 50 lookup is sent, and command 57 renames it later.
	        	case 3:
	                tt = (String) s.elementAt(2);
	                vv = null;
	                if (s.elementAt(1) instanceof String) {
	                    vv = gettelvcard((String) s.elementAt(1));
	                } else if (s.elementAt(1) instanceof Integer) {
	                    uid = ((Integer) s.elementAt(1)).intValue();
	                    vv = existuserid(uid);
	                    if (vv == null) {
	                        vv = existuseridchatting(uid);
	                    }
	                    if (vv == null) {
	                        if (unknowns.get(new Integer(uid)) == null) {
	                            send(50, uid);
	                            un = "unknown";
	                        } else {
	                            un = (String) unknowns.get(new Integer(uid));
	                        }
	                        Hashtable<Integer, Object> ui = new Hashtable<Integer, Object>();
	                        ui.put(1, un);
	                        ui.put(100, uid);
	                        vv = new vCard(ui);
	                    }
	                }
	                if (vv != null) {
	                    if (tt.startsWith("[Picture")) {
	                        addmsg(vv, tt, 31);
	                    } else {
	                        addmsg(vv, tt, 1);
	                    }
	                    if (chatting.indexOf(vv) == -1) {
	                        chatting.add(vv);
	                        chattinggroup.add(FriendActivity.instance.group.papayafriend);
	                        updateChattingnow();
	                    }
	                    notifyChattingChanged();
	                }
	        		break;
	        	// x1 >= 0 marks the IM account as logged in under that id. A failure shows dialog
	        	// 3 only when imlib.logfail returns true and FriendActivity exists.
	        	case 5:
	        		 x1 = ((Integer) s.elementAt(1)).intValue();
	        		 prot = ((Integer) s.elementAt(2)).intValue();
	                 username = (String) s.elementAt(3);
	                 
	                 if (x1 >= 0) {
	                     imlib.logged(x1, prot, username);
	                 } else {
	                     if (imlib.logfail(prot, username)) {
	                    	 if(FriendActivity.instance != null){ 
	                              FriendActivity.instance.runOnUiThread(new Runnable() {
	                              public void run() {
	                            	  if(FriendActivity.instance != null){ 
	                            		  FriendActivity.instance.showDialog(3);  
		       						}
	                             }
	                          });
	                     }
	                    }
	                 }
	                 syncIM();
	        		break;
	        	// Presence for one IM contact. A sixth element, when present, is its text, and
	        	// shorter messages use an empty string. A card is built when none exists;
	        	// otherwise nick, state and text are updated in place.
	        	case 6:
	        		un = (String) s.elementAt(2);
	                prot = ((Integer) s.elementAt(1)).intValue();
	                nn = (String) s.elementAt(3);
	                sta = ((Integer) s.elementAt(4)).intValue();
	               
	                if (s.size() < 6) {
	                    tt = "";
	                } else {
	                    tt = (String) s.elementAt(5);
	                }
	                cc = getimchat(prot, un);
	                if (cc == null) {
	                	new IMCard(imlib.get(prot),un,nn,sta,tt);
	                } else {
	                	cc.setnick(nn);
	                	cc.setstate(sta);
	                    cc.text = tt;
	                }
	                updateIM();
	        		break;
	        	case 7:
	                updates.addElement(s.elementAt(1));
	                break;
	        	// IM message. It is dropped when the account or contact is unknown.
	        	case 8:
	             prot = ((Integer) s.elementAt(1)).intValue();
	             un = (String) s.elementAt(2);
	             tt = (String) s.elementAt(3);
	             p = getimchat(prot, un);
	             if (p != null) {
	                 if (tt.startsWith("[Picture")) {
	                     addmsg(p, tt, 31);
	                 } else {
	                     addmsg(p, tt, 1);
	                 }
	                 if (chatting.indexOf(p) == -1) {
	                     chatting.add(p);
	                     chattinggroup.add(getImGroup(prot));
	                     updateChattingnow();
	                 }
	                 notifyChattingChanged();
	             }
	        		break;
	        	// File-sent notice. prot -1 means a Papaya user id, -2 a chat group room id, and
	        	// any other value an IM protocol with a contact name, the same convention
	        	// sendPictureFinal sends. A positive byte count is shown in the notice, followed
	        	// by the file name with flag 30.
	        	case 11:
	                prot = ((Integer) s.elementAt(1)).intValue();
	                username = (String) s.elementAt(3);
	                bytes = ((Integer) s.elementAt(4)).intValue();
	                if (prot == -1) {
	                    p = existuserid(((Integer) s.elementAt(2)).intValue());
	                } else {
	                    if (prot == -2) {
	                        p = PapayaChatgroupCard.get((Integer) s.elementAt(2));
	                    } else {
	                        p = getimchat(prot, (String) s.elementAt(2));
	                    }
	                }
	                if (p != null) {
	                    if (chatting.indexOf(p) == -1) {
	                        chatting.add(p);
	                        if (prot == -1) {
	                            chattinggroup.add(FriendActivity.instance.group.papayafriend);
	                        } else {
	                            chattinggroup.add(getImGroup(prot));
	                        }
	                        updateChattingnow();
	                    }
	                    if (bytes > 0) {
	                        addmsg(p, "[File sent " + bytes + " bytes]", 2);
	                    } else {
	                        addmsg(p, "[File sent]", 2);
	                    }
	                    addmsg(p, username, 30);
	                    notifyChattingChanged();
	                }
	        		break;
	        	// online counts notices rather than being a flag. The first increment moves the
	        	// card to state 1, and command 14 moves it back to 0 only when the count returns
	        	// to zero. Either way the card is re-inserted because its state can change its
	        	// sort position.
	        	case 13:
	                for (i = 1; i < s.size(); i++) {
	                	k = ((Integer) s.elementAt(i)).intValue();
	                	vv = existuserid(k);
	                	if (vv != null) {
	                        vv.online++;
	                        if (vv.online > 0 && vv.state != 1) {
	                            vv.setstate(1);
	                            all.remove(vv);
	                            insertContact(vv, order);
	                        }
	                    }
	                }
	                updateUiContacts();
	        		break;
	        	case 14:
	                for (i = 1; i < s.size(); i++) {
	                	k = ((Integer) s.elementAt(i)).intValue();
	                	vv = existuserid(k);
	                	if (vv != null && vv.online > 0) {
	                        vv.online--;
	                        if (vv.online == 0) {
	                            vv.setstate(0);
	                            all.remove(vv);
	                            insertContact(vv, order);
	                        }
	                    }
	                }
	                updateUiContacts();
	        		break;
	        	case 15:
	                 tt = (String) s.elementAt(2) + " " + s.elementAt(3);
	                 vv = existuserid(((Integer) s.elementAt(1)).intValue());
	                 if (vv != null) {
	                     vv.status = (String) s.elementAt(3) ;
	                     vv.seconds = System.currentTimeMillis()/1000;
	                 }
	        		break;
	        	// Flat list in steps of four: user id, an unused slot, status text, and age in
	        	// seconds. seconds is stored as now minus age, so a status 120 s old gets a
	        	// timestamp 120 s in the past.
	        	case 16:
	        		miniblog = (Vector) s.elementAt(1);
	                for (i = 0; i < miniblog.size(); i += 4) {
	                	vv = existuserid(((Integer) miniblog.elementAt(i)).intValue());
	                    if (vv != null) {
	                        vv.status = (String) miniblog.elementAt(i + 2);
	                        vv.seconds = System.currentTimeMillis()/1000 - ((Long) miniblog.elementAt(i+3)).longValue();
	                    }
	                }
	                timer = System.currentTimeMillis();
	        		break;
	        	// Avatar reply laid out as (id, kind, revision, bytes). Replies with five or fewer
	        	// elements are ignored. Kind 2 updates a contact and any chat room user card with
	        	// that id, and kind 4 updates a chat group. Id -1 is the user's own avatar, which
	        	// is also saved to rmsmyface.
	        	case 17:
	        		uid = ((Integer) s.elementAt(1)).intValue();
	                if(s.size()<=4){
	                    return ;
	                }
	                if (uid != -1) {
	                    int operation = ((Integer) s.elementAt(2)).intValue();
	                    if (operation == 2) {
	                        vv = existuserid(uid);
	                        if (vv != null) {
	                            x = (byte[]) s.elementAt(4);
	                            EntryActivity.instance.getAvatarCache().saveBytesWithKey(String.valueOf(uid), x);
	                            vv.headrev = LangUtils.intValue(s.elementAt(3));
	                            updateUiHead();
	                        }
	                        PapayaUserCard uv = PapayaUserCard.get(uid);
	                        if ( uv != null ) {
		                         x = (byte[]) s.elementAt(4);
		                         EntryActivity.instance.getAvatarCache().saveBytesWithKey(String.valueOf(uid), x);
		                         uv.headrev = LangUtils.intValue(s.elementAt(3));
		                         notifyChattingChanged();
	                        }
	                    } else if (operation == 4) {
	                    	cg = PapayaChatgroupCard.get(uid);
	   	                 	if (cg != null) {
	   	                       	x = (byte[]) s.elementAt(4);
	   	                       	cg.headbytes = x;
	   	                       	cg.headrev = LangUtils.intValue(s.elementAt(3));
	   	                    }
	                    }
	                } else {
	                    x = (byte[]) s.elementAt(4);
	                    headimg = BitmapFactory.decodeByteArray(x, 0, x.length);
	                    headrev = LangUtils.intValue(s.elementAt(3));
	                    s1 = new Vector();
	                    s1.add(headrev);
	                    s1.add(x);
	                    util.write(rmsmyface, util.dumps(s1));
	                    updateUiHead();
	                }
	                break;
	        	case 19:
                    EntryActivity.instance.showInfo((String) s.elementAt(1)); 
	        		break;
	       	    // A user entering or leaving a chat room. pp holds the subcommand, the user id,
	       	    // and for login the name at 3 and a value at 4.
	       	    case 25:
	    	        v = PapayaChatroomCard.get(((Integer) s.elementAt(1)).intValue());
	    	        
	    			pp = (Vector) s.elementAt(2);
	    			String chcmd = (String) pp.elementAt(0);
	                if (chcmd.equals("login")) {
	                	cs = new PapayaUserCard(((Integer) pp.elementAt(1)).intValue(),
                							(String) pp.elementAt(3),
                							((Integer) pp.elementAt(4)).intValue());
	                	v.add(cs);
	                    addmsg(v, cs.getname() + " " +
	                    		  getstring(RR.string("base_enter")), 2);
	                } else if (chcmd.equals("logout")) {
	                	cs = PapayaUserCard.get(((Integer) pp.elementAt(1)).intValue());
	                    v.remove(cs.userid);
	                    addmsg(v, cs.getname() + " " +
	                    		  getstring(RR.string("base_exit")), 2);
	                }
	                notifyChattingChanged();
	        		break;
	       	    // A positive x1 is the speaker's user id, and the text is shown as "name: text".
	       	    // Otherwise index 3 is a notice.
	       	    case 26:
	    	        v = PapayaChatroomCard.get(((Integer) s.elementAt(1)).intValue());
	                if (v != null) {
	                    x1 = ((Integer) s.elementAt(2)).intValue();
	                    if (x1 > 0) {
	                        tt = (String) s.elementAt(3);
	                        tt1 = (String) s.elementAt(4);
	                        addmsg(v, tt + ": " + tt1, 1, x1);
	                    } else {
	                        tt = (String) s.elementAt(3);
	                        addmsg(v, tt, 2);
	                    }
	                    notifyChattingChanged();
	                }
	        		break;
	        	// Marks the room logged and adds one user card per member vector.
	        	case 27:
	                v = PapayaChatroomCard.get(((Integer) s.elementAt(1)).intValue());
	                v.logged = true;
	                pp = (Vector) s.elementAt(2);
	                for (i = 0; i < pp.size(); i++) {
	                    pp1 = (Vector) pp.elementAt(i);
	                    v.add(new PapayaUserCard(((Integer) pp1.elementAt(0)).intValue(),
                    						(String) pp1.elementAt(2),
                    						((Integer) pp1.elementAt(4)).intValue()));
	                }
	        		break;
	        	case 34:
	                v = PapayaChatroomCard.get(((Integer) s.elementAt(1)).intValue());
	                addmsg((PapayaCard)v, (String) s.elementAt(3), 2);
	                notifyChattingChanged();
	        		break;
	        	case 36:
	                funnyfact = (String) s.elementAt(1);
	                break;
	        	// Private message within a chat room. It is shown only when the sender is in
	        	// pvallow; an unknown session opens a chat tab for it. Anyone else gets an
	        	// automatic command 62 back with the session, user id and name. Message flag -1 is
	        	// shown as text and -2 as a notice.
	        	case 37:
	        		int sid = ((Integer) s.elementAt(1)).intValue();
	        		uid = ((Integer) s.elementAt(2)).intValue();
	        		String uname = (String) s.elementAt(3);
	        		Vector vc = (Vector) s.elementAt(4);
	        		int flag = ((Integer) vc.elementAt(0)).intValue();
	        		cs = getprivatechat(sid);
	        		if (pvallow.contains(new Integer(uid))) {
	        			if (cs == null) {
	        				cs = PapayaUserCard.get(uid);
	        				if (cs != null) {
	        					chattingidx = chatting.size();
	        					chatting.add(cs);
	        					chattinggroup.add(FriendActivity.instance.group.chatroom);
	        					updateChattingnow();
	        				}
	        			}
	        			if (flag == -1) {
	        				addmsg(cs, (String) vc.elementAt(1), 1);
	        			} else if (flag == -2) {
	        				addmsg(cs, (String) vc.elementAt(1), 2);
	        			}
	        			notifyChattingChanged();
	        		} else {
	        			send(62, sid, uid, uname);
	        		}
	        		break;
        		// s is replaced by the inner vector: room id at 0, name at 1 and the removed user
        		// at 3. When the removed user is the current user, a second notice is added.
        		case 56:
        	        s = (Vector) s.elementAt(1);
        	        v = PapayaChatroomCard.get(((Integer) s.elementAt(0)).intValue());
        	                        	
        	        addmsg((PapayaCard)v, s.elementAt(1) +
        	        		" " + getstring(RR.string("base_kickout")), 2);
        	        if(((Integer) s.elementAt(3)).intValue() == userid) {
        	         addmsg((PapayaCard)v,  getstring(RR.string("base_meout")), 2);
        	        }
        	        notifyChattingChanged();
        	        break;
	        	// Caches the looked-up name and renames any open temporary chat card for that user
	        	// id.
	        	case 57:
	        		i = ((Integer) s.elementAt(1)).intValue();
	                nn = (String) s.elementAt(2);
	                unknowns.put(new Integer(i), nn);
	                vv = existuseridchatting(i);
	                if (vv != null) {
	                    vv.ui.put(new Integer(1), nn);
	                    updateChattingnow();
	                }
	        		break;
	        	case 58:
	        		uid = ((Integer) s.elementAt(1)).intValue();
	                vv = existuseridchatting(uid);
	                if (vv != null) {
	                    addmsg((PapayaCard)vv, (String) s.elementAt(2), 2);
	                    notifyChattingChanged();
	                }
	        		break;
	        case 62:
	        	unreadmail = ((Integer) s.elementAt(1)).intValue();
	        	showPmailnum();
	        	break;
	        // Upload result. A Number id goes to the home web activity. A String id in the form
	        // "hash-id" goes to PapayaWebActivity, and only when it splits into exactly two parts.
	        // projectType is read only when the message has more than four elements, and result >
	        // 0 means success.
	        case 71:
	        	int result = LangUtils.intValue(s.get(1));
	        	Object uploadId = null;
	        	if(s.size()>=3){
	        		uploadId = s.get(2);
	        	}
	        	if( uploadId instanceof Number ){
	        		int projectType = 0;
	        		if(s.size()>4){
	        			projectType = LangUtils.intValue(s.get(3));
	        		}
	        		final int pt = projectType;
	        		final Object o = uploadId;
	        		if (result > 0) {
	        			ViewUtils.getHandler().runInHandlerThread(new Runnable() {
							public void run() {
										PapayaHomeWebActivity.instance().onImageUploaded(LangUtils.intValue(o),pt);
	        							}
								});
	        		} else{
	        			ViewUtils.getHandler().runInHandlerThread(new Runnable() {
								public void run() {										
											PapayaHomeWebActivity.instance().onImageUploadFailed(LangUtils.intValue(o));
	        										}
								});
	        		}
	        	}
	        	else if( uploadId instanceof String ){
	        		String[] tokens = ((String)uploadId).split("-");
	        		final int hashCode = LangUtils.intValue(tokens[0]);
	        		final int actualUploadId = LangUtils.intValue(tokens[1]);
	        		int projectType = 0;
	        		if(s.size()>4){
	        			projectType = LangUtils.intValue(s.get(3));
	        		}
	        		final int pt = projectType;
	        		if( tokens.length == 2 ){
	        			if(result>0){
	        				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
								public void run() {
									PapayaWebActivity.fireImageUploaded(hashCode, actualUploadId, pt);
								}
	        				});
	        			}
	        			else{
	        				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
								public void run() {
									PapayaWebActivity.fireImageUploadFailed(hashCode, actualUploadId);
								}
	        				});
	        			}
	        		}
	        	}
	        	break;
	        // Steps of three: user id, status text, age in seconds. Unknown user ids are skipped.
	        case 80:
	        	s1 = (Vector) s.elementAt(1);
	            for (i = 0; i < s1.size(); i += 3) {
                    vv = (vCard) existuserid(((Integer) s1.elementAt(i)).intValue());
                    if (vv == null) {
                        continue;
                    }
                    vv.status = (String) (s1.elementAt(i + 1));
                    vv.seconds = System.currentTimeMillis()/1000 - ((Long) s1.elementAt(i+2)).longValue();
	            }
	            break;
	        // The room list is rebuilt from scratch. A command 81 listing the room ids not in
	        // entered is sent only when at least one such room exists.
	        case 90://chatroom
	        	PapayaChatroomCard.all.removeAllElements();
	            pp = (Vector) s.elementAt(1);
	            s1 = new Vector();
	            s1.add(Integer.valueOf(81));
                for (i = 0; i < pp.size(); i++) {
	                pp1 = (Vector) pp.elementAt(i);
	                v = new PapayaChatroomCard(((Integer)pp1.elementAt(0)).intValue(),
	                								(String)pp1.elementAt(1), 
	                								((Integer)pp1.elementAt(2)).intValue(), 
	                								((Integer)pp1.elementAt(3)).intValue(), 
	                								((Integer)pp1.elementAt(4)).intValue(), 
	                								((Integer)pp1.elementAt(5)).intValue());
	                if (!entered.contains(v.roomid)) s1.add(v.roomid);
	            }

	            if(s1.size()>1)
		            con.send(s1);
	            
                FriendActivity.instance.runOnUiThread(new Runnable(){
	            	public void run(){
	            		FriendActivity.instance.group.chatroom.notifyContentChanged();
	            	}
	            });	           
	            break;
	        // Pairs of (room id, current value), each stamped with the time it was received.
	        case 91:
	            for (i = 1; i < s.size(); i += 2) {
	                v = PapayaChatroomCard.get(((Integer)s.elementAt(i)).intValue());
	                v.current = ((Integer)s.elementAt(i+1)).intValue();
	                v.lastUpdate = System.currentTimeMillis();
	            }
                FriendActivity.instance.runOnUiThread(new Runnable(){
	            	public void run(){
	            		FriendActivity.instance.group.chatroom.notifyContentChanged();
	            	}
	            });	           
	            break;
	        case 92:
	            for (i = 1; i < s.size(); i += 2) {
	                v = PapayaChatroomCard.get(((Integer)s.elementAt(i)).intValue());
	                v.rule = (String)s.elementAt(i+1);
	            }
	            break;
	        case 93:
	        	gender = ((Integer)s.elementAt(1)).intValue();
	        	if(s.size() > 2) {
	        		bday = LangUtils.stringValue(s.elementAt(2));
	        		
	        	}
	        	LogUtils.v("get user's gender:%d, birthday:%s", gender, bday);
	        	break;
            case 97:
                newaddr = (String) s.elementAt(1);
                info = s.elementAt(2);
                query = 99;
                break;
            // The sleep holds this thread, so no commands are read for 5 s (5000 ms) before cid is
            // set.
            case 98:
                String res = (String) s.elementAt(1);
                info = res;
                try {
                	Thread.sleep(5000);
                } catch (Exception e) {
                }
                cid = 9999;
                break;
            // Picks the notice for code n and clears aphone and waitcmd whatever the code.
            case 100:
	                n = ((Integer) s.elementAt(1)).intValue();
	                if (n == 0) {
	                	info = "" + getstring(RR.string("base_actsend")) + aphone;
	                } else if (n == 1) {
	                	info = getstring(RR.string("base_actmore"));
	                } else if (n == 2) {
	                	info = getstring(RR.string("base_changephone"));
	                }
	                aphone = null;
	                waitcmd = false;
            	break;
            // Code 0 goes straight to trylogin. Every other code sets a notice and clears waitcmd.
            case 102:
            	n = ((Integer) s.elementAt(1)).intValue();
	            if (n == 0) {
	            	trylogin();
	            } else {
	            	if (n == 1) {
	                        info = getstring(RR.string("base_actmatch"));
	                    } else if (n == 2) {
	                        info = getstring(RR.string("base_notlogin"));
	                    } else if (n == 3) {
	                        info = getstring(RR.string("base_numexist"));
	                    } else {
	                        info = getstring(RR.string("base_changefail"));
	                    }
	                waitcmd = false;
	            }
            	break;
            // Web page and database updates are handed to the handler thread; the message is
            // captured in a final local for the runnable.
            case 106://webpage
            	final Vector d106 = s;
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						PPYWebPageManager.getInstance().updatePagesFromResponse(d106);
					}});
            	break;
            case 107:
            	final Vector d107 = s;
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						PPYWebPageManager.getInstance().checkUpdateRequest(d107);
					}});
            	break;
            case 108://database
            	final Vector d108 = s;
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						PPYWebDatabaseManager.getInstance().serverPushedUpdate(d108);
					}});
            	break;
            case 109:
            	final Vector d109 = s;
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						PPYWebDatabaseManager.getInstance().updateFeatureVisible(d109);
					}});
            	break;
            case 200:
            	relogin();
            	break;
            // Switches to the host sent by the server, closes the current connection ignoring
            // errors, and logs in again only when the new connection succeeds.
            case 201:
            	host = (String) s.elementAt(1);
            	try {
            		con.close();
            	} catch (Exception e) { }
            	if (connect()) {
            		trylogin();
                }
                break;
            // Rebuilds the chat group list. A group with a cached revision takes the cached bytes
            // and asks for anything newer than that revision; any other group asks with -1.
            case 300:
                PapayaChatgroupCard.all.removeAllElements();
                for (i = 1; i < s.size(); i++) {
                    s1 = (Vector) s.elementAt(i);
                    cg = new PapayaChatgroupCard(((Integer)s1.elementAt(0)).intValue(),
                    				((Integer)s1.elementAt(1)).intValue(), 
            						((Integer)s1.elementAt(2)).intValue(), 
            						(String)s1.elementAt(3),
                    				((Integer)s1.elementAt(4)).intValue(),
                    				((Integer)s1.elementAt(5)).intValue(), 
                    				(String)s1.elementAt(6),
                    				((Integer)s1.elementAt(7)).intValue());
                    if (chatgroupheadrev.containsKey(Integer.valueOf(cg.roomid))) {
                    	cg.headrev = ((Integer)chatgroupheadrev.get(cg.roomid)).intValue();
                    	cg.headbytes = (byte[]) chatgroupheadbytes.get(cg.roomid);
                    	requestImage(cg.roomid, 4, cg.headrev);
                    } else {
                    	requestImage(cg.roomid, 4, -1);
                    }

                }
                chatgroupNotifyContentChanged();
                break;
            // Code 0 at index 2 removes the group; any other code shows the server's reason.
            case 303:
            case 306:
            	PapayaChatgroupCard v303 = PapayaChatgroupCard.get(((Integer)s.elementAt(1)).intValue());
                if (v303 != null) {
                	if (((Integer)s.elementAt(2)).intValue() == 0) {
                		v303.destroy();
                		chatgroupNotifyContentChanged();
                    } else {
                    	String reason = (String)s.elementAt(3);
                    	EntryActivity.instance.showInfo(reason);
                    }
                }
            	break;
            // Member vectors of (user id, name, state, admin flag) from index 2 onward.
            case 305://member list
                cg = PapayaChatgroupCard.get(((Integer)s.elementAt(1)).intValue());
                if (cg != null) {
                    for (i = 2; i < s.size(); i++) {
                        Vector member = (Vector)s.elementAt(i);
                        cs = new PapayaUserCard(((Integer)member.elementAt(0)).intValue(), 
                        							(String)member.elementAt(1), 0);
                        cs.state = ((Integer)member.elementAt(2)).intValue();
                        cs.isadmin = ((Integer)member.elementAt(3)).intValue();
                        cg.add(cs);
                    }
                }
            	break;
            case 307://leave
            case 314:
            	cg = PapayaChatgroupCard.get(((Integer)s.elementAt(1)).intValue());
            	if (cg != null) {
                    String msg = (String)s.elementAt(2);
                    EntryActivity.instance.showInfo(msg);
                    cg.destroy();
                    chatgroupNotifyContentChanged();
                }
            	break;
            // A positive user id carries a member message shown as "name: text" and opens the
            // group's chat tab if needed. Otherwise only the chat screen is refreshed.
            case 309:
            	cg = PapayaChatgroupCard.get(((Integer)s.elementAt(1)).intValue());
                if (cg != null) {
                   Vector c = (Vector)s.elementAt(2);
                   int userid309 = ((Integer)c.elementAt(0)).intValue();
                   if (userid309 > 0) {
                        String username309 = (String)c.elementAt(1);
                        String msg = (String)c.elementAt(2);
                        addmsg((PapayaCard)cg, username309 + ": " + msg, 1, userid309);
                        if (chatting.indexOf(cg) == -1) {
                        	chatting.add(cg);
                        	chattinggroup.add(FriendActivity.instance.group.chatgroup);
                        	updateChattingnow();
                        }
                    }
                    notifyChattingChanged();
                }
            	break;
            case 310://join
            case 311:
            	String result310 = (String)s.elementAt(3);
            	EntryActivity.instance.showInfo(result310);
            	break;
            case 313:
            	s1 = (Vector) s.elementAt(1);
                new PapayaChatgroupCard(((Integer)s1.elementAt(0)).intValue(),
                				((Integer)s1.elementAt(1)).intValue(), 
        						((Integer)s1.elementAt(2)).intValue(), 
        						(String)s1.elementAt(3), 
        						((Integer)s1.elementAt(4)).intValue(),
        						((Integer)s1.elementAt(5)).intValue(), 
        						(String)s1.elementAt(6),
        						((Integer)s1.elementAt(7)).intValue());
                chatgroupNotifyContentChanged();
            	break;
            case 317:
            	cg = PapayaChatgroupCard.get(((Integer)s.elementAt(1)).intValue());
            	if (cg != null) {
                    String msg = (String)s.elementAt(2);
                    addmsg((PapayaCard)cg, msg, 2);
                    if (chatting.indexOf(cg) == -1) {
                    	chatting.add(cg);
                    	chattinggroup.add(FriendActivity.instance.group.chatgroup);
                    	updateChattingnow();
                    }
                    notifyChattingChanged();
                }
            	break;
            // Type 1 wraps a zlib-compressed command. The inflated message goes back through
            // handleCommand, so registered handlers apply to it too; other types are logged and
            // dropped.
            case 1000:
            	int compressType = LangUtils.intValue(s.get(1));
            	if( compressType == 1 ){
					x = (byte[]) s.get(2);
					byte[] decompressed = IOUtils.decompressZlib(new ByteArrayInputStream(x));
					if (decompressed != null) {
						handleCommand((Vector) util.loads(decompressed));
					} else {		
						LogUtils.w("failed to decompress %s",s);
					}
            	}
            	else{
            		LogUtils.w("unknown compress type %d",compressType);
            	}
            	break;
            // Only acts when firstSignin is false; it then opens the email-binding page on the
            // Home tab.
            case 10005://email binding
                LogUtils.v("recv email binding request %s", first ? "first" : "not first");
                if(!firstSignin){
                	EntryActivity.instance.runOnUiThread(new Runnable(){
    					public void run() {
									// the Home tab exists once it has been shown, as showMailWindow does
									EntryActivity.instance.setCurrentTab(EntryActivity.IDX_HOME);
									PapayaHomeWebActivity.instance().openUrl(PapayaHomeWebActivity.instance().getWebServerPrefix()+ "static_bundleemail");
    							}
    						});
                }
                else{
                	LogUtils.v("First login, ignore email binding");
                }
                break;
		            default:
		        }
          } catch (Throwable ex) {
        	  LogUtils.e(ex, "process_commands");
          }
        }	   

	}
	
	/**
	 * The activity is checked again inside the runnable because it may be gone by the time the UI
	 * thread runs it.
	 */
	public void updateChattingnow() {
		if (FriendActivity.instance != null) {
			FriendActivity.instance.runOnUiThread(new Runnable(){
	        	public void run(){
	        		if (FriendActivity.instance != null) {
	        			FriendActivity.instance.group.updateChattingnow();
	        		}
	        	}
	        });
		}
	}

	private void chatgroupNotifyContentChanged() {
		FriendActivity.instance.runOnUiThread(new Runnable(){
        	public void run(){
        		FriendActivity.instance.group.chatgroup.notifyContentChanged();
        	}
        });	         
	}

	/**
	 * Maps an IM protocol id to the friend list group of that account's vid.
	 */
	private PGroup getImGroup(int id) {
		return FriendActivity.instance.group.getIM(imlib.get(id).vid);
	}

	private void updateUiHead() {
		if (FriendActivity.instance != null) {
            FriendActivity.instance.runOnUiThread(new Runnable() {
            	 public void run() {
            		 if (FriendActivity.instance != null) {
		            	 FriendActivity.instance.setHeadImg();
		                }
            	 }
            });
        }
	}
	
    /**
     * Sends command 71 with the id, kind and known revision. Kinds used here are 2 for user
     * avatars (id -1 for the user's own) and 4 for chat groups. Replies come back as command 17.
     */
    public void requestImage(int userid,int i,int ver) {
          send(71, userid, i ,ver);
    }
    
    private void updateUiContacts() {
		 if (FriendActivity.instance != null) {
			 FriendActivity.instance.runOnUiThread(new Runnable() {
            	 public void run() {
            		 if (FriendActivity.instance != null) {
            			 FriendActivity.instance.group.updateContacts();
            		 }
            	 }
			 });
         }
	}
	

	/**
	 * A failed first connect pauses the loop and shows dialog 4. While paused, the loop only
	 * sleeps in 100 ms steps. When the connection drops, any open game canvas is finished, then a
	 * reconnect is tried and a re-login follows only if a session had been logged in.
	 */
	public void run() {
		try {
	        if (connect()) {
	            login();
	        } else {
	            paused = true;
	            EntryActivity.instance.showDialogOnUiThread(4);
	        }
	        while (!needquit) {
	            if (paused) {
	                try {
	                	Thread.sleep(100);
	                } catch (InterruptedException ex1) {
	                }
                    continue;
	            }

	            // state 2 means connected
	            if (con.state() != 2) {

	            	if (CanvasActivity.instance != null ) {
	    				EntryActivity.instance.runOnUiThread(new Runnable() {
								
								public void run() {
									if (CanvasActivity.instance != null) 
										CanvasActivity.instance.finish();	
								}
	    				});
	    			}	            	
	            	if (connect()){
	                    if(logged){
	                    	trylogin();
	                    }					                    
	                } else {
	                	paused = true;
	                    EntryActivity.instance.showDialogOnUiThread(4);
	                }
	            }

	            tick++;
	            try {
	                // Any Throwable escaping command processing is swallowed so one pass cannot
	                // end the loop.
	                process_commands();
	            } catch (Throwable t) {
	            }

	            checkgametime();

	            if (engine != null)
	            	engine.tick();

	            if (sel < 0) {
	                sel = 0;
	            }
	            checkIdle();
	            EntryActivity.instance.getWebCache().poll();
	            
	            Thread.yield();
	            
	           
	            // Sleeps for the rest of a 50 ms pass, measured from the last wake-up, and always
	            // at least 1 ms. Example: 20 ms of work leaves a 30 ms sleep.
	            long t = System.currentTimeMillis();
	            try {
	            	Thread.sleep(Math.max(1, 50 - (t - lastt)));
				} catch (InterruptedException e) {
				}
	            lastt = System.currentTimeMillis();
	       }
    	} catch (Exception ex) {
    		LogUtils.e(ex, "exception in PapayaThread");
    	}
    	LogUtils.e("PapayaThread exits");
	}

    /**
     * Deletes the stored session entries and resets logged and first. The connection is left open.
     */
    public void logout() {
		LogUtils.d("Logging out papaya!");
		util.del(rmscontact);
		util.del(rmslogin);
		util.del(rmsim);
		util.del(rmsfact);
		util.del(rmsorder);
		util.del(rmsregister);
		util.del(rmsgameguide);
		util.del(rmsmyface);
		logged = false;
		first = true;
    }
    
    /**
     * UI states 1, 2 and 3 map to server values 29, 28 and 72, sent with command 24; any other
     * state sends 0. The status buttons on both chat screens are then refreshed.
     */
    public void changeState(int st) {
    	int server_state = 0;
        if (st == 1)
        	server_state = 29;
        else if (st == 2)
        	server_state = 28;
        else if (st == 3)
        	server_state = 72;
        send(24, server_state);
        state = st;
        if (FriendActivity.instance != null)
        	FriendActivity.instance.runOnUiThread(new Runnable(){
	        	public void run(){
	        		if (FriendActivity.instance != null)
	        			FriendActivity.instance.setStatusBtn();
	        		if (com.jalvedex.chat.PapayaChatActivity.instance != null)
	        			com.jalvedex.chat.PapayaChatActivity.instance.setStatusBtn();
	        	}
	        });
    }

    void checkIdle() {
    }

    //utilities
    public int fontgetHeight() {
    	// ascent is negative in Paint metrics, so descent minus ascent gives the full line height.
    	return (int) (font.descent()-font.ascent()); 
    }

    public int fontstringWidth(String s) {
        return (int) font.measureText(s);
    }

    public int fontsubstringWidth(String s, int x, int y) {
        return (int) font.measureText(s, x, y);
    }

    /**
     * Shows the text locally with flag 0, then picks the command from the card type: 6 for a
     * contact (-1, user id), 6 for an IM contact (account id, email), 22 for a chat room, 308 for
     * a chat group, and 32 for a private chat.
     */
    public void sendCardMessage(PapayaCard vv, String tt) {
        addmsg(vv, tt, 0);
        if (vv instanceof vCard) {
        	vCard v = (vCard) vv;
            send(6,new Integer(-1), new Integer(v.getuserid()), tt);
        } else if (vv instanceof IMCard) {
            IMCard v = (IMCard) vv;
	        send(6, new Integer(v.p.id), v.getemail(), tt);
        } else if (vv instanceof PapayaChatroomCard) {
            PapayaChatroomCard v = (PapayaChatroomCard) vv;
            send(22, new Integer(v.roomid), tt);
        } else if (vv instanceof PapayaChatgroupCard) {
            PapayaChatgroupCard v = (PapayaChatgroupCard) vv;
            send(308, new Integer(v.roomid), tt);
        } else if (vv instanceof PapayaUserCard) {
            PapayaUserCard v = (PapayaUserCard) vv;
            send(32, new Integer(v.sessionid), tt, new Integer(v.userid), v.getname());
        }
    }
    /**
     * The account is stored locally and the IM list refreshed without waiting for the command 5
     * result.
     */
    public void addnewim(int prot, String username, String password) {
        send(4, prot, username, password);
        imlib.add(prot, username, password);
        syncIM();
    }
    
    public void loginIM(IMObject p) {
    	send(4, p.prot, p.username, p.password);
    	p.state = 1;
    	syncIM();
    }
    
    /**
     * Clears the account's online and offline contact lists locally, and refreshes the IM view at
     * once.
     */
    public void logoffIM(IMObject p) {
    	send(5,p.id);
    	p.state =0;
    	p.online.removeAllElements();
    	p.off.removeAllElements();
    	syncIM();
    }
    
    public void syncIM() {
    	if (FriendActivity.instance != null)
            FriendActivity.instance.runOnUiThread(new Runnable() {
            	 public void run() {
            		 if (FriendActivity.instance != null)
        			 FriendActivity.instance.group.syncIM();
            	 }
            });
    }
    
    public void updateIM() {
		if (FriendActivity.instance != null)
            FriendActivity.instance.runOnUiThread(new Runnable() {
            	 public void run() {
            		 if (FriendActivity.instance != null)
        			 FriendActivity.instance.group.updateIM();
            	 }
            });
    }
    
    /**
     * Posts through FriendActivity, so that activity must exist whenever the chat activity does.
     */
    public void notifyChattingChanged() {
	    if (com.jalvedex.chat.PapayaChatActivity.instance != null) {
	    	FriendActivity.instance.runOnUiThread(new Runnable() {
            	public void run() {
            		if( com.jalvedex.chat.PapayaChatActivity.instance!= null )
            			com.jalvedex.chat.PapayaChatActivity.instance.notifyChattingchanged();
            	}
            });        
        }
    }

    public void updateProgress(final int progress) {
    	if (EntryActivity.instance != null)
    		EntryActivity.instance.runOnUiThread(new Runnable() {
    			public void run() {
    				if (EntryActivity.instance != null)
    					EntryActivity.instance.updateProgress(progress);
    			}
    		});
    }

    /**
     * Builds [cmd, args...] with primitives autoboxed. With no connection the message is logged
     * and dropped.
     */
    public void send(int cmd, Object... args) {
    	if (con != null) {
    		Vector<Object> s = new Vector<Object>();
    		s.add(Integer.valueOf(cmd));
    		for (int i = 0; i < args.length; i++) {
    			s.add(args[i]);
    		}
    		con.send(s);
    	} else {
    		LogUtils.e("connection should NOT be null");
    	}
    }

    public void registerCmds(CmdHandler handler, Integer... cmds) {
    	synchronized (cmdMap) {
    		for (int i = 0; i < cmds.length; i++) {
    			Integer cmd = cmds[i];
    			cmdMap.put(cmd, handler);
    		}
    	}
    }

    /**
     * Removes a code only when the given handler is still the one mapped to it, so a later
     * registration by another handler stays in place.
     */
    public void unregisterCmd(CmdHandler handler, Integer... cmds) {
    	synchronized (cmdMap) {
    		for (int i = 0; i < cmds.length; i++) {
    			Integer cmd = cmds[i];
    			if (cmdMap.get(cmd) == handler) {
    				cmdMap.remove(cmd);
    			}
    		}
    	}
    }

    public void sendCamera() {
    	FriendActivity.instance.startActivity(new Intent(FriendActivity.instance, CameraActivity.class)
    			.putExtra("com.jalvedex.cid", 1));
    }

    /**
     * Request code 2 is the same value as SELECT_IMAGE.
     */
    public void sendLocal() {
    	FriendActivity.instance.startActivityForResult(new Intent("android.intent.action.PICK",
    			MediaStore.Images.Media.INTERNAL_CONTENT_URI), 2);
    }

    /**
     * Everything but the final chunk goes out through sendlarge as command 20, then the tail goes
     * to chatting[chattingidx] with command 7. The target is -1 with a user id for a contact, -2
     * with a room id for a chat group, or the account id with a name for an IM contact.
     */
    public void sendPictureFinal(byte[] bytes) {
    	cameraReturn = sendlarge(bytes);
    	PapayaCard card = chatting.elementAt(chattingidx);
    	if (card instanceof IMCard) {
    		IMCard v = (IMCard) card;
    		send(7, v.p.id, v.name, cameraReturn, "jpg");
    	} else if (card instanceof vCard) {
    		vCard v = (vCard) card;
    		send(7, -1, v.getuserid(), cameraReturn, "jpg");
    	} else if (card instanceof PapayaChatgroupCard) {
    		PapayaChatgroupCard v = (PapayaChatgroupCard) card;
    		send(7, -2, v.roomid, cameraReturn, "jpg");
    	}
    	addmsg(card, "[File sending]", 2);
    	notifyChattingChanged();
    }

    public void checkOnline(PapayaCard v) {
    	if (v instanceof vCard) {
    		if (((vCard) v).getstate() == 0) {
    			addmsg(v, v.getname() + " " + getstring(RR.string("base_status_offline")), 2);
    		} else if (((vCard) v).getstate() == 1) {
    			addmsg(v, v.getname() + " " + getstring(RR.string("base_status_online")), 2);
    		} else {
    			addmsg(v, v.getname() + " " + getstring(RR.string("base_status_busy")), 2);
    		}
    	}
    }

    /**
     * Moves the card to old and sends command 19 with its id, bumping revision. If another card
     * shares its user id and the removed one was not offline, that card takes over the online
     * count and state and is re-sorted.
     */
    public void delContact(PapayaCard v) {
    	if (v != null) {
    		try {
    			all.removeElement(v);
    			if (((vCard) v).ui.get(new Integer(100)) != null) {
    				vCard exu = existuserid((Integer) ((vCard) v).ui.get(new Integer(100)));
    				if (exu != null && ((vCard) v).state > 0) {
    					all.removeElement(exu);
    					exu.online = ((vCard) v).online;
    					exu.state = ((vCard) v).state;
    					insertContact(exu, order);
    				}
    			}
    			if (existoldid(((vCard) v).id) == null) {
    				old.addElement((vCard) v);
    			}
    			revision++;
    			Vector s = new Vector();
    			s.addElement(new Integer(19));
    			s.addElement(new Integer(((vCard) v).id));
    			con.send(s);
    		} catch (Exception e) {
    			LogUtils.e(e, "Failed to delContact");
    		}
    	}
    }

    /**
     * Inserts a placeholder row into the phone contacts and opens the editor with request code 3.
     * uiid -1 makes saveEditContact skip the server update, and contactUri lets deleteTempContact
     * remove the row.
     */
    public void newContact() {
    	uiid = -1;
    	ContentValues values = new ContentValues();
    	values.put("name", getstring(RR.string("base_newcontact")));
    	Uri uri = FriendActivity.instance.getContentResolver().insert(Contacts.People.CONTENT_URI, values);
    	contactUri = uri;
    	FriendActivity.instance.startActivityForResult(new Intent("android.intent.action.EDIT", uri), 3);
    }

    /**
     * Reads the edited row, queues the card in waitadd and sends its ui with command 17, then
     * deletes the temporary row. The server id arrives later through command 1.
     */
    public void insertNewContact(Intent data) {
    	Uri contact = data.getData();
    	Cursor cur = FriendActivity.instance.managedQuery(contact, new String[]{Contacts.People._ID, Contacts.People.NAME}, null, null, null);
    	cur.moveToFirst();
    	cur.getInt(0);
    	cur.getString(1);
    	vCard v = new vCard(cur.getInt(0), cur.getString(1));
    	waitadd.addElement(v);
    	revision++;
    	Vector s = new Vector();
    	s.addElement(new Integer(17));
    	s.addElement(v.ui);
    	con.send(s);
    	FriendActivity.instance.getContentResolver().delete(contact, null, null);
    }

    /**
     * Writes the card to the phone contacts with create(1) and opens it for editing with request
     * code 4. uiid records which card saveEditContact must update.
     */
    public void viewContact(PapayaCard card) {
    	uiid = ((vCard) card).id;
    	new Intent().setAction("android.intent.action.VIEW");
    	Uri uri = ((vCard) card).create(1);
    	contactUri = uri;
    	FriendActivity.instance.startActivityForResult(new Intent("android.intent.action.EDIT", uri), 4);
    }

    /**
     * Sends command 18 with the card id and the edited ui, and replaces the card's ui with it.
     * When the old ui has 1 under key -1, the user id at key 100 and that flag are carried over.
     * headrev becomes -1 and the temporary row is deleted.
     */
    public void saveEditContact(Intent data) {
    	Uri contact = data.getData();
    	Cursor cur = FriendActivity.instance.managedQuery(contact, new String[]{Contacts.People._ID, Contacts.People.NAME}, null, null, null);
    	cur.moveToFirst();
    	cur.getInt(0);
    	cur.getString(1);
    	vCard newcard = new vCard(cur.getInt(0), cur.getString(1));
    	if (uiid >= 0) {
    		vCard v = existid(uiid);
    		if (v != null) {
    			revision++;
    			Vector s = new Vector();
    			s.addElement(new Integer(18));
    			s.addElement(new Integer(uiid));
    			if (v.ui.get(new Integer(-1)) != null && ((Integer) v.ui.get(new Integer(-1))).intValue() == 1) {
    				newcard.ui.put(new Integer(100), v.ui.get(new Integer(100)));
    				newcard.ui.put(new Integer(-1), v.ui.get(new Integer(-1)));
    			}
    			s.addElement(newcard.ui);
    			v.ui = newcard.ui;
    			con.send(s);
    			v.headrev = -1;
    		}
    	}
    	FriendActivity.instance.getContentResolver().delete(contact, null, null);
    }

    public void deleteTempContact() {
    	FriendActivity.instance.getContentResolver().delete(contactUri, null, null);
    }

    /**
     * Switches to tab 2 and opens a chat tab for the contact, or focuses the existing one. It
     * returns early only when that card is already focused and the chat activity is open.
     */
    public void startchat(int uid) {
    	vCard card = existuserid(uid);
    	if (card != null) {
    		EntryActivity.instance.setCurrentTab(2);
    		if (chatting.indexOf(card) == -1) {
    			checkOnline(card);
    			chattingidx = chatting.size();
    			chatting.add(card);
    			chattinggroup.add(FriendActivity.instance.group.papayafriend);
    			updateChattingnow();
    		} else {
    			if (chattingidx == chatting.indexOf(card) && PapayaChatActivity.instance != null) {
    				return;
    			}
    			chattingidx = chatting.indexOf(card);
    		}
    		FriendActivity.instance.startSubActivity(new PapayaChatActivity(FriendActivity.instance));
    	}
    }

    public void loginChatroom(PapayaChatroomCard card) {
    	send(21, card.roomid);
    }

    public void logoutChatroom(PapayaChatroomCard card) {
    	card.logged = false;
    	send(23, card.roomid);
    }

    public void listChatgroup(PapayaChatgroupCard card) {
    	send(305, card.roomid, 0);
    }

    public void blockChatGroup(PapayaChatgroupCard card) {
    	card.blocked = true;
    	send(315, card.roomid, 1);
    }

    public void unblockChatGroup(PapayaChatgroupCard card) {
    	card.blocked = false;
    	send(315, card.roomid, 0);
    }

    public void showPmailnum() {
    	PapayaService.instance.showNotification(unreadmail);
    }

    public void contactcall(String phone) {
    	Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
    	dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	FriendActivity.instance.startActivity(dialIntent);
    }

    public void contactsms(String phone) {
    	Intent smsIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto://" + phone));
    	FriendActivity.instance.startActivity(smsIntent);
    }

    /**
     * Sends all full chunks through sendlarge, then the tail as command 350 with the type "jpeg".
     */
    public void processBeforePicasa(byte[] photo) {
    	byte[] tail = sendlarge(photo);
    	Vector s = new Vector();
    	s.addElement(new Integer(350));
    	s.addElement(tail);
    	s.addElement("jpeg");
    	con.send(s);
    }

    /**
     * Hands the image to a fixed external uploader activity by explicit component and grants it
     * read access to the URI.
     */
    public void uploadtoPicasa(Uri imageURI) {
    	Intent picasaupload = new Intent("android.intent.action.SEND");
    	picasaupload.setType("image/jpeg");
    	picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	picasaupload.putExtra("android.intent.extra.STREAM", imageURI);
    	picasaupload.setComponent(new ComponentName("com.google.android.apps.uploader",
    			"com.google.android.apps.uploader.picasa.PicasaUploadActivity"));
    	EntryActivity.instance.startActivity(picasaupload);
    }

    /**
     * Toggles allowall for the room. Turning it on adds every current member's user id to pvallow,
     * and turning it off removes them. Case 37 then shows or auto-answers private messages from
     * those users.
     */
    public void chatroomallPrivate(PapayaChatroomCard c) {
    	if (!c.allowall) {
    		c.allowall = true;
    		for (int j = 0; j < c.users.size(); j++) {
    			PapayaCard v = c.users.elementAt(j);
    			if (!pvallow.contains(((PapayaUserCard) v).userid)) {
    				pvallow.addElement(((PapayaUserCard) v).userid);
    			}
    		}
    		addmsg(c, getstring(RR.string("privateon_info")), 2);
    	} else {
    		c.allowall = false;
    		for (int j = 0; j < c.users.size(); j++) {
    			PapayaCard v = c.users.elementAt(j);
    			if (pvallow.contains(((PapayaUserCard) v).userid)) {
    				pvallow.removeElement(((PapayaUserCard) v).userid);
    			}
    		}
    		addmsg(c, getstring(RR.string("privateoff_info")), 2);
    	}
    	notifyChattingChanged();
    }

    /**
     * Focuses an existing private chat for the session or adds a new one. The user is allowed in
     * pvallow either way, and PapayaChatActivity.instance must be non-null.
     */
    public void privatechat(PapayaUserCard selecteduser) {
    	PapayaUserCard uc = getprivatechat(selecteduser.sessionid);
    	if (uc != null) {
    		chattingidx = chatting.indexOf(uc);
    	} else {
    		selecteduser.state = 1;
    		chattingidx = chatting.size();
    		chatting.add(selecteduser);
    		chattinggroup.add(FriendActivity.instance.group.chatroom);
    		updateChattingnow();
    	}
    	if (!pvallow.contains(selecteduser.userid)) {
    		pvallow.addElement(selecteduser.userid);
    	}
    	PapayaChatActivity.instance.changeFocusHead();
    }

    public void allowchange(PapayaUserCard selecteduser) {
    	if (pvallow.contains(selecteduser.userid)) {
    		pvallow.removeElement(selecteduser.userid);
    	} else {
    		pvallow.addElement(selecteduser.userid);
    	}
    }

    /**
     * Repeats of the same state are ignored. State 0 tells each live delegate the connection was
     * lost, state 2 that it was established, and every other state is dropped.
     */
    @Override
    public void onConnectionStateUpdated(int oldState, int newState) {
    	if (oldState != newState) {
    		// The delegates are told outside the lock: one that locks itself (PPYWebDatabaseManager)
    		// may be removing itself on another thread at the same time.
    		ArrayList<WeakReference<PPYConnectionDelegate>> delegates;
    		synchronized (connectionDelegates) {
    			delegates = new ArrayList<WeakReference<PPYConnectionDelegate>>(connectionDelegates);
    		}
    		if (newState == 0) {
    			{
    				for (int i = 0; i < delegates.size(); i++) {
    					WeakReference<PPYConnectionDelegate> ref = delegates.get(i);
    					PPYConnectionDelegate d = ref.get();
    					if (d != null) {
    						d.onConnectionLost();
    					}
    				}
    				return;
    			}
    		}
    		if (newState == 2) {
    			{
    				for (int i = 0; i < delegates.size(); i++) {
    					WeakReference<PPYConnectionDelegate> ref = delegates.get(i);
    					PPYConnectionDelegate d = ref.get();
    					if (d != null) {
    						d.onConnectionEstablished();
    					}
    				}
    			}
    		}
    	}
    }
}
