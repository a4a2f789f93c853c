/*
 * Keeps one chat session's state (friends, contacts, open conversations, chat rooms, chat groups,
 * private chats and IM accounts) in step with the server. The constructor registers the session as
 * a connection delegate, and initialize registers the command numbers it handles and builds the
 * cardLists order. From then on handleServerResponse takes each incoming Vector, switches on its
 * first element, updates the matching cards and fires data-state changes so views refresh.
 * Outgoing actions go out through Papaya.send with numeric command codes. The session ID set by
 * command 600 decides isLoggedIn, which gates saving, while logout and onConnectionLost clear the
 * shared lists.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.PPYEventHandlerBase;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.CardList;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupCardList;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.chat.ChatMessage;
import com.jalvedex.chat.ChatMessageIndicatorService;
import com.jalvedex.chat.ChatRoomCard;
import com.jalvedex.chat.ChatRoomCardList;
import com.jalvedex.chat.ChatRoomUserCard;
import com.jalvedex.chat.ChattingCardList;
import com.jalvedex.chat.ContactCardList;
import com.jalvedex.chat.FriendCardList;
import com.jalvedex.chat.IMAccountList;
import com.jalvedex.chat.IMCardList;
import com.jalvedex.chat.IMUserCard;
import com.jalvedex.chat.PrivateChatCardList;
import com.jalvedex.chat.PrivateChatUserCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.chat.UserCardList;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

public class Session extends AbstractDataStateProvider implements CmdHandler, MainThreadCallback, PotpConnectionDelegate {
	/**
	 * A static card for the current user, shared by every Session instance; only getName is
	 * overridden, to return the localized "me" string. getUserID reads its ID, and
	 * clearSessionData resets that ID to 0.
	 */
	public static final UserCard SELF_CARD = new UserCard() {
		@Override
		public String getName() {
			return Papaya.getString("me");
		}
	};

	/**
	 * Starts at -1 for no stored revision. loadCards reads it back, saveCards writes it first,
	 * increaseRevision bumps it, and clearSessionData resets it to -1.
	 */
	private int revision = -1;
	private int gender;
	private String dispname;
	private String birthDay;
	private String sessionID;
	/**
	 * Filled only by loadCards from the first section of stored data; saveCards writes an old-user
	 * count of 0 for that section.
	 */
	private UserCardList oldUsers = new UserCardList();
	private UserCardList allContacts = new UserCardList();
	private FriendCardList friends = new FriendCardList();
	private ContactCardList contacts = new ContactCardList();
	private ChattingCardList chattings = new ChattingCardList();
	private ChatRoomCardList chatRooms = new ChatRoomCardList();
	private ChatGroupCardList chatGroups = new ChatGroupCardList();
	private PrivateChatCardList privateChats = new PrivateChatCardList();
	private IMAccountList ims = new IMAccountList();
	public  FriendCardList appFriends = new FriendCardList();
	public  FriendCardList nonappFriends = new FriendCardList();
	
	/**
	 * Built by refreshCardLists in this order: chattings, then each IM account list, chatGroups,
	 * chatRooms and friends. Because the IM lists are copied in one by one, it has to be rebuilt
	 * whenever ims changes.
	 */
	private List<CardList> cardLists = new ArrayList<CardList>();
	/**
	 * User IDs whose private chats (command 37) are accepted. A message from any other user is
	 * declined by sending command 62 with its sid.
	 */
	private HashSet<Integer> privateChatWhiteList = new HashSet<Integer>(100);
	private HashSet<Integer> acceptedChatRoomRules = new HashSet<Integer>(4);
	public HashMap<Integer, Integer> displayGuide = new HashMap<Integer, Integer>();
	
	private UserCardList waitAdds = new UserCardList();
	/**
	 * Each command 7 payload list is appended here.
	 */
	private List<List> updates = new ArrayList<List>();
	/**
	 * Notified by firePotpSessionUpdated when command 600 sets a session ID; null entries are
	 * skipped there.
	 */
	private WeakArrayList<PotpSessionDelegate> sessionDelegates = new WeakArrayList<PotpSessionDelegate>(4);
	
	/**
	 * Registers with Papaya.papaya so onConnectionLost is called on disconnect, which means
	 * Papaya.papaya must already exist. quit removes the registration.
	 */
	public Session() {
		Papaya.papaya.addConnectionDelegate(this);
	}
	
	/**
	 * Must run before any server response is expected: until registerCommands runs, no command
	 * reaches handleServerResponse, and cardLists stays empty until refreshCardLists fills it.
	 */
	public void initialize() {
		registerCommands();
		refreshCardLists();
	}
	
	public void refreshCardLists() {
		this.cardLists.clear();
		this.cardLists.add(this.chattings);
		this.cardLists.addAll(this.ims);
		this.cardLists.add(this.chatGroups);
		this.cardLists.add(this.chatRooms);
		this.cardLists.add(this.friends);
	}
	
	public void addSessionDelegate(@CheckForNull PotpSessionDelegate d) {
		if (d != null) sessionDelegates.add(d);
	}
	
	public void removeSessionDelegate(@CheckForNull PotpSessionDelegate d) {
		if (d != null) sessionDelegates.remove(d);
	}
	
	/**
	 * Saves cards and IM accounts when logged in; otherwise it only logs a "sessionquit" event.
	 * The delegate removal is guarded because Papaya.papaya may already be gone at shutdown.
	 */
	public void quit() {
		if (isLoggedIn()) {
			saveData();
		} else {
			PPYEventHandlerBase.getInstance().onEvent("sessionquit", null);
		}
		if (Papaya.papaya != null) {
			Papaya.papaya.removeConnectionDelegate(this);
		}
	}

	public String getDispname() {
		return dispname;
	}

	public void setDispname(String dispname) {
		this.dispname = dispname;
	}
	
	public UserCardList getAllContacts() {
		return allContacts;
	}

	public FriendCardList getFriends() {
		return friends;
	}
	
	public FriendCardList getAppFriends() {
		return appFriends;
	}
	
	public FriendCardList getNonappFriends() {
		return nonappFriends;
	}
	
	public ContactCardList getContacts() {
		return contacts;
	}

	public ChattingCardList getChattings() {
		return chattings;
	}

	public ChatRoomCardList getChatRooms() {
		return chatRooms;
	}

	public ChatGroupCardList getChatGroups() {
		return chatGroups;
	}

	public IMAccountList getIms() {
		return ims;
	}

	public PrivateChatCardList getPrivateChats() {
		return privateChats;
	}
	
	public List<CardList> getCardLists() {
		return cardLists;
	}
	
	public HashSet<Integer> getPrivateChatWhiteList() {
		return privateChatWhiteList;
	}
	
	public HashSet<Integer> getAcceptedChatRoomRules() {
		return acceptedChatRoomRules;
	}

	public UserCardList getWaitAdds() {
		return waitAdds;
	}

	/**
	 * True exactly when sessionID is non-empty; command 600 sets it and clearSessionData sets it
	 * to null.
	 */
	public boolean isLoggedIn() {
		return !LangUtils.isEmpty(sessionID);
	}
	
	public int getUserID() {
		return SELF_CARD.getUserID();
	}
	
	/**
	 * logTime holds the earliest time seen, with -1 meaning unset. For example, a logTime of 500
	 * becomes 400 when sending at 400 but stays 500 when sending at 600. The card type then picks
	 * the command: 6 with imID -1 for friends, 6 with the account imID for IM users, 22 for rooms,
	 * 32 by sid for private chats and 308 for groups. The time is sent as a string only for
	 * friends, private chats and groups.
	 */
	public void sendChatMessage(Card c, String msg, long time) {
		if ((c.getLogTime() == -1) || (c.getLogTime() > time)) {
			c.setLogTime(time);
		}
		String t = String.valueOf(time);
		if (c instanceof UserCard) {
			Papaya.send(6, -1, ((UserCard)c).getUserID(), msg, t);
		} else if (c instanceof IMUserCard) {
			Papaya.send(6, ((IMUserCard)c).im.imID, ((IMUserCard)c).username, msg);
		} else if (c instanceof ChatRoomCard) {
			Papaya.send(22, ((ChatRoomCard)c).roomID, msg);
		} else if (c instanceof PrivateChatUserCard) {
			Papaya.send(32, ((PrivateChatUserCard)c).sid, msg, t);
		} else if(c instanceof ChatGroupCard) {
			Papaya.send(308, ((ChatGroupCard)c).groupID, msg, t);
		} else {
			LogUtils.e("Unknown card to send text: " + c);
		}
	}
	
	public void requestChatRecord(Card c, long time) {
		// A non-negative time is reduced by one before sending, so 1000 goes out as 999; -1 and
		// other negatives pass unchanged.
		if (time >= 0) --time;
		if (c instanceof UserCard) {
			if (LogUtils.D)
				LogUtils.d("c instanc of Usercard request Record ");
			// The reply comes back as command 800, whose handler dismisses the progress bar shown
			// here. Both UI calls go through runInHandlerThread.
			Papaya.send(800, ((UserCard)c).getUserID(), time);
			final Card x = c;
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
        			x.showPB();
				}
			});
		}   else if (c instanceof ChatGroupCard) {
				// Group history uses command 802, and the 802 handler dismisses this progress bar.
				Papaya.send(802, ((ChatGroupCard)c).groupID, time);
				final Card x = c;
				ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
        			x.showPB();
				}
			});
			   }
	}
	
	/**
	 * Only friend cards can be blocked; the result arrives as command 801.
	 */
	public void blockSB(Card c) {
		if (c instanceof UserCard) {
			Papaya.send(801, ((UserCard)c).getUserID());
		} 
	}
	
	/**
	 * Command 804 carries an imID slot: -1 for friends, the account imID for IM users and -2 for
	 * groups, the same values command 11 uses to find the card again. A "sending" placeholder is
	 * added only when something was sent, and command 11 later puts the image into it through
	 * lastSubSelfMessage(1).
	 */
	public void sendPhoto(Card c, byte[] bytes, String fingerPrint) {
		boolean sent = true;
		if (c instanceof UserCard) {
			Papaya.send(804, -1, ((UserCard)c).getUserID(), bytes, fingerPrint);
		} else if (c instanceof IMUserCard) {
			Papaya.send(804, ((IMUserCard)c).im.imID, ((IMUserCard)c).username, bytes, fingerPrint);
		} else if(c instanceof ChatGroupCard) {
			Papaya.send(804, -2, ((ChatGroupCard)c).groupID, bytes, fingerPrint);
		} else {
			sent = false; 
		}
		if (sent) { 
			c.addSubSelfChatMessage(Papaya.getString("chat_msg_sending"), 0, 1);
        	c.fireDataStateChanged();
        }
	}
	
	/**
	 * Does nothing unless Papaya is running and the social session is connected. Command 600 sends
	 * device, screen, package, language, user ID and social session key, and the 600 reply sets
	 * sessionID.
	 */
	public void login() {
		if (Papaya.papaya.isRunning() && SocialSessionInternal.getInstance().isConnected()) {
			SocialInternalBase social = SocialInternalBase.getInstance();
			Papaya.send(600, PapayaConfigBase.CHAT_MODEL, 150, 
					SysUtils.ANDROID_ID, social.getApiKey(), 
					SysUtils.WIDTH, PapayaConfigBase.PACKAGE_NAME, SysUtils.HEIGHT, 
					PapayaConfigBase.LANG, getUserID(), SocialSessionInternal.getInstance().getSessionKey());
			PPYEventHandlerBase.getInstance().loginStart(getUserID()+"");
			PPYInterfaceBase.getInstance().resumeGame();
		} 
	}
	
	/**
	 * The logout marker write and credential file deletion share one try block, so if either fails
	 * the error is logged and logout still goes on to Facebook logout, deleting stored keys and
	 * clearing in-memory data.
	 */
	public void logout() {
		if (isLoggedIn()) {
			LogUtils.i("Logging out papaya!");
		}
		try {
			byte[] userStr = util.dumps(1);
			util.write("papayaaccountlogout", userStr);
			
			
			File file = new File(Papaya.getApplicationContext().getFilesDir(),
					SocialConfigBase.FILE_CREDENTIAL);
			IOUtils.deleteFile(file);
			
		} catch (Exception e) {
			LogUtils.e(e, "Failed save logout");
		}
		
		FacebookWrapper.logout();
		clearRMSData();
		clearSessionData();
	}
	
	/**
	 * s[0] is the command number and the remaining elements are positional for each command. The
	 * commands in the first case group are accepted and ignored. Any other number without a case,
	 * including registered ones such as 305, reaches default and is only logged.
	 */
	public void handleServerResponse(Vector<Object> s) {
		int cmd = LangUtils.sgetInt(s, 0);
		switch (cmd) {
		case 0:
		case 1:
		case 2:
		case 17:
		case 57:
		case 58:
		case 200:
		case 10001: {
			break;
		}
		
		// Incoming one-to-one message. A String in s[1] marks a sender who is not a friend: they
		// only get a toast, and only outside ChatActivity. An Integer is a user ID looked up in
		// friends.
		case 3: {
	        String message = LangUtils.sget(s, 2, "");
	        UserCard c = null;
	        int uid = 0;
	        if(s.get(1) instanceof String){//user not friend
	        	if (!(PPYActivityManager.getActiveActivity() instanceof ChatActivity))
	        		ViewUtils.showToast(LangUtils.format("%s : %s", "stranger", message), Toast.LENGTH_LONG);
	        }else if(s.get(1) instanceof Integer){//user is a friend
	        	uid = LangUtils.sgetInt(s, 1, 0);
	        	c = friends.findByUserID(uid);
	        }
	        // The sender's color in s[5] is applied only if the card has none yet (-1).
	        int color = LangUtils.sgetInt(s, 5, 0 );
	        // Only the admin, when not yet a friend, gets a card named "Papaya Admin" created and
	        // added to friends. A stranger leaves c null, so nothing more is done.
	        if(c==null && getAdmin(uid)) {//admin not yet a friend
	        	c = generateUserCard(uid,"Papaya Admin");
	        	friends.add(c);
	        }
	        if (c != null) {
	        	if (c.getColor() == -1) c.setColor(color);
	        	String t = LangUtils.sget(s, 4, "");
	        	// s[4] is a time string, read as 0 if it cannot be parsed. As in sendChatMessage,
	        	// logTime keeps the smallest value.
	        	long time = LangUtils.longValue(t, 0);
	        	if (c.getLogTime() == -1) {
	        		c.setLogTime(time);
	        	} else {
	        		if(c.getLogTime() > time) {
	        			c.setLogTime(time);
	        		}
	        	}
	        	//Handle chat pic
	        	byte[] bytes = (byte[])LangUtils.sget(s,6); 
	        	// s[6] holds image bytes and s[7] the picture ID. Non-empty bytes produce a
	        	// thumbnail and a picture message, and messages from the admin also pass s[8].
	        	int picId = LangUtils.sgetInt(s, 7, 0);
	        	Bitmap bitmap = getThumbnailBitmap(bytes);
	        	if (bitmap != null ) {
	        		if(getAdmin(c.getUserID())) {
	        			c.addAdminPicMessage(c, bitmap, picId, message, LangUtils.sget(s, 8, ""), false);
	        		} else {
	        			c.addChatPicMessage(c, bitmap, picId, message);
	        		}
	        	} else {
	        		if(getAdmin(c.getUserID())) {
	        			c.addAdminMessage(message, LangUtils.sget(s, 8, ""), c, time, false);
	        		} else {
	        			c.addChatMessage(message, c, LangUtils.sgetInt(s, 3, 0), time);
	        		}
	        	}

	        	// We hide new message toast  when the current chat page is the desired page
				if (!((PPYActivityManager.getActiveActivity() instanceof ChatActivity) && 
					c.isChatActive())) {
					// For picture messages the toast shows the localized "image" text instead of
					// the message body.
					ViewUtils.showToast(LangUtils.format("%s : %s", c.getName(), bitmap != null ? Papaya.getString("chat_toast_image") : message), Toast.LENGTH_LONG);
				}
	        	// Adding to chattings puts the sender in the conversation list, and both the list
	        	// and the card fire changes.
	        	chattings.add(c);
	        	chattings.fireDataStateChanged();
	        	c.fireDataStateChanged();
	        }
	        break;
		}
		// IM login result. The account is found by protocol s[2] and username s[3]. A positive
		// imID in s[1] sets state 3; otherwise the state becomes 1, and a failure notice is shown
		// only if the account was pending (state 2, set by addIMAccount).
		case 5: {
			IMCardList im = findIM(LangUtils.sgetInt(s, 2), (String)LangUtils.sget(s, 3));
	        if (im != null) {
	            im.imID = LangUtils.sgetInt(s, 1);
	            if (im.imID > 0) {
	            	im.setImState(3);	
	            } else {
	                if (im.getImState() == 2) {
	                    PPYActivityManager.showInfo(LangUtils.format(Papaya.getString("info_im_failed_login"), im.username));
	                }
	            	im.setImState(1);
	            }
	            fireDataStateChanged();
	        }
			break;
		}
		// IM contact update. The account is found by imID s[1] and the contact by name s[2]; the
		// status text in s[5] is read only when the vector has more than five elements.
		case 6: {
			IMCardList im = findIM(LangUtils.sgetInt(s, 1));
        	if (im != null) {
        		IMUserCard c = im.getIMUser((String)s.get(2));
	            c.displayName = (String)LangUtils.sget(s, 3);
	            c.setState(LangUtils.sgetInt(s, 4));
	            if (s.size() > 5) {
	            	c.imStatus = (String)LangUtils.sget(s, 5);
	            }
	            c.fireDataStateChanged();
	            fireDataStateChanged();
        	}
			break;
		}
		case 7: {
			updates.add((List)s.get(1));
			break;
		}
		// Incoming IM message, stored with color 0 and time 0.
		case 8: {
			IMCardList im = findIM(LangUtils.sgetInt(s, 1));
        	if (im != null) {
        		IMUserCard c = im.getIMUser((String)s.get(2));
        		c.addChatMessage((String)s.get(3), c, 0, 0);
        		c.fireDataStateChanged();
        		fireDataStateChanged();
        	}
			break;
		}
		// Photo upload echo. s[1] selects the card with the same imID values sendPhoto uses: -1
		// for friends, -2 for groups, any other value for an IM account. The image replaces the
		// "sending" placeholder, or a new self picture message is added if no placeholder is
		// found.
		case 11: {
			int imID = LangUtils.sgetInt(s, 1);
			Card c = null;
			if (imID == -1) {
				c = friends.findByUserID(LangUtils.sgetInt(s, 2));
			} else if (imID == -2) {
				c = chatGroups.findByGroupID(LangUtils.sgetInt(s, 2));
			} else {
				IMCardList im = findIM(imID);
				if (im != null) c = im.getIMUser((String)s.get(2));
			}
			byte[] b = (byte[])LangUtils.sget(s, 3);
			int picId = LangUtils.sgetInt(s, 4, 0);
			Bitmap bitmap = getThumbnailBitmap(b);
			
			if (c != null) {
				ChatMessage lastMsg = c.lastSubSelfMessage(1);
				if (lastMsg != null) {
					lastMsg.setImage(bitmap, picId);
				} else {
					if(c instanceof UserCard) {
						c.addSelfPicMessage(bitmap, picId);
					} else
						c.addSelfPicMessage(bitmap, picId);
				}
				c.fireDataStateChanged();
			}
			break;
		}
		// Friends coming online. Every element of s is tried as a user ID, and IDs not found in
		// friends are skipped. Each match is removed and reinserted with insertSort so its sorted
		// position reflects the new state.
		case 13: {
			UserCard c = null;
			int size = s.size();
			for (int i = 0; i < size; ++i) {
				c = friends.findByUserID(LangUtils.sgetInt(s, i));
				if (c != null) {
					c.updateOnline(true);
					friends.remove(c);
					friends.insertSort(c);
					c.fireDataStateChanged();
				}
			}
			friends.fireDataStateChanged();
			fireDataStateChanged();
			break;
		}
		// Friends going offline; works the same way as the online case above.
		case 14: {
			UserCard c = null;
			int size = s.size();
			for (int i = 0; i < size; ++i) {
				c = friends.findByUserID(LangUtils.sgetInt(s, i));
				if (c != null) {
					c.updateOnline(false);
					friends.remove(c);
					friends.insertSort(c);
					c.fireDataStateChanged();
				}
			}
			friends.fireDataStateChanged();
			fireDataStateChanged();
			break;
		}
		// Single miniblog update. The text is in s[3], and the time is set to now in seconds.
		case 15: {
			UserCard c = friends.findByUserID(LangUtils.sgetInt(s, 1));
			if (c != null) {
				c.setMiniblog((String)s.get(3));
				c.setMiniblogTime(System.currentTimeMillis()/1000);
				friends.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		// s[1] is a flat list in groups of four: user ID, text at +2 and age in seconds at +3. The
		// time is now minus the age, so at now = 1000 s an age of 60 gives 940.
		case 16: {
			List list = (List)LangUtils.sget(s, 1);
			for (int i=0; i<list.size(); i+=4) {
				UserCard c = friends.findByUserID(LangUtils.sgetInt(list, i));
				if (c != null) {
					c.setMiniblog((String)list.get(i+2));
					c.setMiniblogTime(System.currentTimeMillis()/1000 - LangUtils.sgetInt(list, i+3));
				}
				friends.fireDataStateChanged();
				fireDataStateChanged();
			}
			friends.fireDataStateChanged();
			break;
		}
		// Room join or leave. content holds the action at 0, user ID at 1 and name at 3, plus sid
		// at 4 and an admin flag at 5 for "login". Only "login" and "logout" change the room;
		// other actions are logged.
		case 25: {
			ChatRoomCard c = chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
	        if (c != null) {
	        	List content = (List)LangUtils.sget(s, 2);
	        	String action = (String)LangUtils.sget(content, 0);
	        	int userID = LangUtils.sgetInt(content, 1);
	        	String name = (String)LangUtils.sget(content, 3);
	        	if ("login".equals(action)) {
	        		ChatRoomUserCard user = new ChatRoomUserCard();
	        		user.userID = userID;
	        		user.sid = LangUtils.sgetInt(content, 4);
	        		user.nickname = name;
	        		user.myFriend = friends.isFriend(userID);
	        		user.admin = LangUtils.sgetInt(content, 5) > 0;
	        		c.addUser(user);
	        		c.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_enter"), name));
	        	} else if ("logout".equals(action)) {
	        		c.removeUser(userID);
	        		c.addSystemMessage(LangUtils.format(Papaya.getString("chat_msg_sys_left"), name));
	        	} else {
	        		LogUtils.e("unknown chatroom action: %s", action);
	        	}
	        	c.fireDataStateChanged();
	        	fireDataStateChanged();
	        }
	        break;

		}
		// Room message. A negative user ID makes s[3] a system message. For an unknown user, a
		// temporary card is built for this message only and is not added to the room.
		case 26: {
			int roomID = LangUtils.sgetInt(s, 1);
			int userID = LangUtils.sgetInt(s, 2);
			ChatRoomCard c = chatRooms.findByRoomID(roomID);
			if (c != null) {
				if (userID < 0) {
					c.addSystemMessage((String)LangUtils.sget(s, 3));
				} else {
					ChatRoomUserCard user = c.findUser(userID);
					if (user == null) {
						user = new ChatRoomUserCard();
						user.userID = userID;
						user.nickname = (String)LangUtils.sget(s, 3);
					}
					c.addChatMessage((String)LangUtils.sget(s, 4), user, LangUtils.sgetInt(s, 5, 0), LangUtils.sgetLong(s, 6, 0));
				}
				c.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;

		}
		// Full user list on joining a room. Existing users are cleared, the room state is set to
		// 1, and each entry supplies user ID at 0, nickname at 2, sid at 4 and admin flag at 5.
		case 27: {
			ChatRoomCard c = chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
			if (c != null) {
				c.users.clear();
				c.setState(1);
				List<List> users = (List<List>)LangUtils.sget(s, 2);
				for (int i = 0; i < users.size(); ++i) {
					List arr = users.get(i);
					ChatRoomUserCard u = new ChatRoomUserCard();
					u.userID = LangUtils.sgetInt(arr, 0);
					u.sid = LangUtils.sgetInt(arr, 4);
					u.myFriend = friends.isFriend(u.userID);
					u.nickname = (String)LangUtils.sget(arr, 2);
					u.admin = LangUtils.sgetInt(arr, 5) > 0;
					c.addUser(u);
				}
				c.addSystemMessage(Papaya.getString("chat_msg_sys_you_joined") + c.name);
				c.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;

		}
		// Every element from s[1] on is a friend's user ID whose state becomes 2; 29 and 72 below
		// do the same with states 1 and 3.
		case 28: {
			int size = s.size();
			for (int i = 1; i < size; ++i) {
				UserCard c = friends.findByUserID(LangUtils.intValue(s.get(i)));
				if (c != null)
					c.setState(2);
			}
			fireDataStateChanged();
			break;
		}

		case 29: {
			int size = s.size();
			for (int i = 1; i < size; ++i) {
				UserCard c = friends.findByUserID(LangUtils.intValue(s.get(i)));
				if (c != null)
					c.setState(1);
			}
			fireDataStateChanged();
			break;
		}

		// Logs out of the room named by s[1] and posts the server text from s[3] as a system
		// message.
		case 34: {
			ChatRoomCard c = chatRooms.findByRoomID(LangUtils.sgetInt(s, 1));
			if (c != null) {
				c.logout();
				c.addSystemMessage((String)LangUtils.sget(s, 3));
				c.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;
		}
		// Private chat message, declined with command 62 unless uid is whitelisted. An unknown sid
		// creates a card that is added to both chattings and privateChats. A content[0] of -1
		// marks a user message; anything else is posted as a system message.
		case 37: {
			int sid = LangUtils.sgetInt(s, 1);
			int uid = LangUtils.sgetInt(s, 2);
			String name = (String)LangUtils.sget(s, 3);
			List content = (List)LangUtils.sget(s, 4);
			if (!privateChatWhiteList.contains(uid)) {
				Papaya.send(62, sid);
				break;
			}
			
			PrivateChatUserCard c1 = privateChats.findBySID(sid);

			if (c1 == null) {
				c1 = new PrivateChatUserCard();
				c1.sid = sid;
				c1.userID = uid;
				c1.nickname = name;
				chattings.add(c1);
				privateChats.add(c1);
				chattings.fireDataStateChanged();
				fireDataStateChanged();
			}
	        if (c1 != null) {
	        	int type = LangUtils.sgetInt(content, 0);
	        	String msg = (String)LangUtils.sget(content, 1);
	        	if (type == -1)
	        		c1.addChatMessage(msg, c1, LangUtils.sgetInt(s, 5), LangUtils.sgetLong(s, 6, 0));
	        	else
	        		c1.addSystemMessage(msg);
	        	c1.fireDataStateChanged();
	        	fireDataStateChanged();
	        }
			break;

		}
		// Kick result. arr holds room ID, username and result, and the kicked user's ID comes from
		// s[3]. A positive result removes that user; otherwise a failure message is posted.
		case 56: { 
			List arr = (List)LangUtils.sget(s, 1);
			int roomID = LangUtils.sgetInt(arr, 0);
			String username = (String)LangUtils.sget(arr, 1);
			int result = LangUtils.sgetInt(arr, 2);
			int userID = LangUtils.sgetInt(s, 3);
			ChatRoomCard c = chatRooms.findByRoomID(roomID);
			if (c != null) {
				if (result > 0) {
					c.removeUser(userID);
					c.addSystemMessage(username + Papaya.getString("base_kickout"));
				} else {
					c.addSystemMessage(Papaya.getString("chat_msg_sys_fail_kick") + username);
				}
				c.fireDataStateChanged();
				fireDataStateChanged();
			}
			break;

		}
		case 59: {
			int roomID = LangUtils.sgetInt(s, 1);
			ChatRoomCard c = chatRooms.findByRoomID(roomID);
			if (c != null) {
				c.logout();
				c.fireDataStateChanged();
				c.addSystemMessage(Papaya.getString("base_meout"));
				fireDataStateChanged();
			}
			break;
		}
		case 72: {
			int size = s.size();
			for (int i = 1; i < size; ++i) {
				UserCard c = friends.findByUserID(LangUtils.intValue(s.get(i)));
				if (c != null)
					c.setState(3);
			}
			fireDataStateChanged();
			break;
		}
		// Flat triples of user ID, miniblog text and time, handed to friends.updateMiniblog.
		case 80: {
			List miniblogs = (List)s.get(1);
			for (int i = 0; i < miniblogs.size(); i += 3) {
				friends.updateMiniblog(LangUtils.intValue(miniblogs.get(i)), (String)miniblogs.get(i + 1),
						LangUtils.intValue(miniblogs.get(i + 2)));
			}
			fireDataStateChanged();
			break;
		}
		// Replaces the room list. Each room supplies ID, name, active count, capacity, attribute,
		// admin flag and rule at indexes 0 to 6. Only the session's own listeners are fired, not
		// chatRooms'.
		case 90: {
			chatRooms.clear();
			List content = (List)s.get(1);
			for (int i = 0; i < content.size(); ++i) {
				List room = (List)LangUtils.sget(content, i);
				ChatRoomCard c = new ChatRoomCard();
				c.roomID = LangUtils.sgetInt(room, 0);
				c.name = (String)LangUtils.sget(room, 1);
				c.activeUserCount = LangUtils.sgetInt(room, 2);
				c.capacity = LangUtils.sgetInt(room, 3);
				c.attribute = LangUtils.sgetInt(room, 4);
				c.admin = LangUtils.sgetInt(room, 5) > 0;
				c.rule = (String)LangUtils.sget(room, 6);
				chatRooms.add(c);
			}
			fireDataStateChanged();
			break;

		}
		// Pairs start at index 1, and the i % 2 == 1 test skips the command at index 0. For
		// example, [91, 7, 12, 9, 3] sets room 7 to 12 active users and room 9 to 3.
		case 91: {
			for (int i = 0; i < s.size(); ++i) {
				if (i % 2 == 1) {
					int roomID = LangUtils.sgetInt(s, i);
					ChatRoomCard c = chatRooms.findByRoomID(roomID);
					if (c != null) {
						c.activeUserCount = LangUtils.sgetInt(s, i + 1);
						c.fireDataStateChanged();
					}
				}
			}
			fireDataStateChanged();
			break;

		}
		// Same pair layout as 91, but the values are room rules; only the room cards fire, not the
		// session.
		case 92: {
			int size = s.size();
			for (int i = 1; i < size; ++i) {
				if (i % 2 == 1) {
					int roomID = LangUtils.sgetInt(s, i);
					String rule = (String)LangUtils.sget(s, i + 1);
					ChatRoomCard c = chatRooms.findByRoomID(roomID);
					if (c != null) {
						c.rule = rule;
						c.fireDataStateChanged();
					}
				}
			}
			break;

		}
		case 93: {
			gender = LangUtils.sgetInt(s, 1);
			birthDay = LangUtils.stringValue(LangUtils.sget(s, 2));
			break;
		}
		// Replaces the group list, whereas command 313 appends through the same addChatGroups
		// without clearing.
		case 300: {
			chatGroups.clear();
			addChatGroups(s);
			break;
		}
		// Leave-group result. A non-zero result shows the server message, or a default message if
		// there is none. Zero raises CHAT_CHANGE_BLOCK and closes the active ChatActivity.
		case 303: {
			int result = LangUtils.sgetInt(s, 2);
			if (result != 0) {
				String msg = (String)LangUtils.sget(s, 3);
				if (msg == null) msg = Papaya.getString("alert_chatgroup_failed_leave");
				PPYActivityManager.showInfo(msg);
			} else {
				ChatActivity.CHAT_CHANGE_BLOCK = true;
				Activity activity = PPYActivityManager.getActiveActivity();
				if (activity instanceof ChatActivity) {                
					activity.finish();
				}
			}
			break;
		}
		case 306:
		case 307:
		case 314: {
			int groupID = LangUtils.sgetInt(s, 1);
			removeChatGroup(groupID);
			break;
		}
		// Group messages. An unknown group gets a card named "group_" plus its ID. Each entry from
		// s[2] on holds sender ID, name, text, color, time string, image bytes and picture ID, and
		// the text is prefixed with the sender's title.
		case 309: {
			int gid = LangUtils.sgetInt(s, 1);
			ChatGroupCard c1 = chatGroups.findByGroupID(gid);
	        if (c1 == null) {
	        	if (LogUtils.D) {
	        		LogUtils.w("c == null create a new grouo chat ");
	        	}
	        	c1 = generateGroupCard(gid, "group_"+gid);
		        chatGroups.add(c1);
	        }
	        if (c1 != null) {
	        	for (int i = 2; i < s.size(); i++) {
	        		List data = (List)LangUtils.sget(s, i);
					ChatGroupUserCard c = c1.getUserCard(LangUtils.sgetInt(data, 0), (String)data.get(1));
					c.setState(1);
					
					String t = LangUtils.sget(data, 4, "");
					long time = LangUtils.longValue(t, 0);
					if (c1.getLogTime() == -1) {
	            		c1.setLogTime(time);
	            	} else {
	            		if(c1.getLogTime() > time) {
	            			c1.setLogTime(time);
	            		}
	            	}
					int color = LangUtils.sgetInt(data, 3);
					if (c.getColor() == -1) c.setColor(color);
	        		String msg = (String)LangUtils.sget(data, 2);
	        		msg = c.getTitle() + ": " + msg;
	        		Bitmap bitmap = getThumbnailBitmap((byte[])LangUtils.sget(data, 5));
	        		int picId = LangUtils.sgetInt(data, 6, 0);
	        		if (bitmap != null ) {
	        			c1.addChatPicMessage(c, bitmap, picId, msg);
	        		} else {
	        			c1.addChatMessage(msg , c, 0, time);
	        		}
				}
				c1.fireDataStateChanged();
				fireDataStateChanged();
	        } 
			
			break;
		}
		// Updates the group fields of matching groups from each entry, or adds a new card when no
		// group matches the ID at index 0.
		case 312: {
			for (int i = 1; i < s.size(); i++) {
	    		List l = (List)LangUtils.sget(s, i);
	    		ChatGroupCard c = chatGroups.findByGroupID(LangUtils.sgetInt(l, 0));
	    		if (c == null)  {
	    			c = new ChatGroupCard();
	    			chatGroups.add(c);
	    		} 
	    		c.isAdmin = LangUtils.sgetInt(l, 1) == 1;
	    		c.attribute = LangUtils.sgetInt(l, 2);
	    		c.name = (String)LangUtils.sget(l, 3);
	    		c.activeUserCount = LangUtils.sgetInt(l, 4);
	    		c.size = LangUtils.sgetInt(l, 5);
	    		c.description = (String)LangUtils.sget(l, 6);
	    		c.memberAttribute  = LangUtils.sgetInt(l, 7);
	    		c.fireDataStateChanged();
	    	}
			fireDataStateChanged();
			break;
		}
		case 313: {
			addChatGroups(s);
			break;
		}
		case 317: {
			ChatGroupCard group = chatGroups.findByGroupID(LangUtils.sgetInt(s, 1));
			if (group != null) {
				group.addSystemMessage((String)s.get(2));
				group.fireDataStateChanged();
			}
			break;
		}
		// Login reply. s[1] becomes the session ID and delegates receive the old and new values.
		// The self card goes to state 1 and its friend entry is re-sorted; then command 82 is sent
		// and the login dialog is removed.
		case 600: { 
			String old = sessionID;
			sessionID = (String)LangUtils.sget(s, 1);
			
			firePotpSessionUpdated(old, sessionID);
			
			SELF_CARD.setState(1);
			SELF_CARD.fireDataStateChanged();
			UserCard c = friends.findByUserID(SELF_CARD.getUserID());
			if (c != null) {
				friends.remove(c);
				friends.insertSort(c);
			}
			Papaya.send(82);
			PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_LOGIN);
			break;
		}

        // Friend chat history. s[2] is a list of records, s[3] the batch time string and s[4] a
        // color. A time of -1 or a batch smaller than 20 marks the end of the log. A batch whose
        // time equals the current logTime is skipped, and after the checks logTime is set to the
        // batch time.
        case 800: {
        	UserCard uc;
        	int uid = LangUtils.sgetInt(s, 1, 0);
        	int color = LangUtils.sgetInt(s, 4, 0);
            uc = friends.findByUserID(uid);
            final UserCard card = uc;
            Vector<Vector<Object>> l = (Vector<Vector<Object>>)LangUtils.sget(s, 2);
            String t = LangUtils.sget(s, 3, "");
            long time = LangUtils.longValue(t, 0);
            if (uc != null) {
            	ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						card.dismissPB();
					}
				});
            	if (time == -1) {
            		uc.setEndLog(true); 
            	}
            	if (uc.getLogTime() != time) { // to avoid repeat
            		if (uc.getLogTime() == -1)
            			uc.setLogTime(time);
            		else if (uc.getLogTime() >= time) {
	            		uc.setLogTime(time);
            		    }
	            	uc.setLogTime(time);
            		if (uc.getColor() == -1) {
            			uc.setColor(color);
            		}
	            	if (l.size() < 20) {
	                	uc.setEndLog(true); 
               		}
            	// Each record holds a direction flag (1 means from the friend, otherwise from
            	// self), text, time string, image bytes and picture ID. History goes through the
            	// insert methods, whereas live messages use the add methods.
            	for (Vector<Object> i : l) {
	                if (uc != null) {
			        		String _t = LangUtils.sget(i, 2, "");
			        		long _time = LangUtils.longValue(_t, 0);
	
			        		byte[] bytes = (byte[])LangUtils.sget(i,3); 
			        		int picId = LangUtils.sgetInt(i, 4, 0);
			        		Bitmap bitmap = getThumbnailBitmap(bytes);
			        		if (bitmap != null ) {
				        			if (LangUtils.sgetInt(i, 0, 0) == 1)
				        				uc.insertChatPicMessage(uc, bitmap, picId);
				        			else
				        				uc.insertSelfPicMessage(bitmap, picId);
		        			} else {
		        		if (LangUtils.sgetInt(i, 0, 0) == 1) {
		        			if(getAdmin(uc.getUserID())) {
		        				uc.addAdminMessage(LangUtils.sget(i, 1, ""), "", uc, _time, true);
		        			} else
		        				uc.insertChatMessage(LangUtils.sget(i, 1, ""), uc, 0, _time);
		        		} else
		        			uc.insertSelfMessage(LangUtils.sget(i, 1, ""), _time);
	                   }
	                	chattings.add(uc);
			        	chattings.fireDataStateChanged();
			        	uc.fireDataStateChanged();
		        }
		    }
        	}
            }
            break;
        }
        
        // Block result, shown only for a known friend. A ret of -1 means failure, 1 means now
        // blocked (the active chat closes), and any other value means unblocked. In the unblocked
        // case, dialog 7 opens if that friend still blocks this user and their chat is active.
        case 801: {
            UserCard u_c = friends.findByUserID(LangUtils.sgetInt(s, 1, 0));
            int ret = LangUtils.sgetInt(s, 2);
            String msg = "";
            if (u_c != null) {
            	if (ret == -1) {
            		if (u_c.isBlocked()) {
            			msg = Papaya.getString("chat_block_failed");
            		} else {
            			msg = Papaya.getString("chat_block_failed");
            		}
            	} else {
            		boolean block = ret == 1;
            		ChatActivity.CHAT_CHANGE_BLOCK = true;
        			if (!block ) {
            			msg =  Papaya.getString("chat_unblock_succ"); 
                		Activity activity = PPYActivityManager.getActiveActivity();
            			if (activity instanceof ChatActivity && u_c.isBlockedMe() && u_c.isChatActive()) {                
            				// if the current SB is blocked by the user
            				activity.showDialog(7);
            			}
            		} else if(block){
            			msg = Papaya.getString("chat_block_succ");
                		Activity activity = PPYActivityManager.getActiveActivity();
            			if (activity instanceof ChatActivity) {                
            				activity.finish();
            			}
            		}
            		msg = LangUtils.format(msg, u_c.getTitle());
    				u_c.setBlocked(block);
            	}
            	ViewUtils.showToast(msg, Toast.LENGTH_LONG);
            }
        	break;
        }

        // Group chat history. Each record holds color, sender ID, name, text, time string, image
        // bytes and picture ID. The end-of-log, repeat and logTime rules match those for friends,
        // except that logTime only moves earlier here.
        case 802: {
        	int groupid = LangUtils.sgetInt(s, 1, 0);
        	final ChatGroupCard group = chatGroups.findByGroupID(groupid);
        	Vector<Vector<Object>> l = (Vector<Vector<Object>>)LangUtils.sget(s, 2);
        	String t = LangUtils.sget(s, 3, "");
        	long time = LangUtils.longValue(t, 0);
        	if (group != null) {
        		ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						group.dismissPB();
					}
				});
        		if (time == -1) {
        			group.setEndLog(true);
        		}
        		if (group.getLogTime() != time) { // to avoid repeat
        			if (group.getLogTime() == -1)
        				group.setLogTime(time);
        			else if (group.getLogTime() > time)
        				group.setLogTime(time);
        			if (l.size() < 20) {
        				group.setEndLog(true);
        			}
        			for (Vector<Object> i : l) {
        				int color = LangUtils.sgetInt(i, 0, 0);
        				int uid = LangUtils.sgetInt(i, 1, 0);
        				String name = LangUtils.sget(i, 2, "");
        				CharSequence msg = LangUtils.sget(i, 3, "");
        				String _t = LangUtils.sget(i, 4, "");
        				long _time = LangUtils.longValue(_t, 0);
        				ChatGroupUserCard gc = group.getUserCard(uid, name);
        				if (gc != null) {
        					if (gc.getColor() == -1) gc.setColor(color);
        					byte[] bytes = (byte[])LangUtils.sget(i, 5);
        					int picId = LangUtils.sgetInt(i, 6, 0);
        					Bitmap bitmap = getThumbnailBitmap(bytes);
        					// Records from this user are stored as self messages with the
        					// localized prefix; all others get the sender's title as prefix.
        					if (uid != SELF_CARD.getUserID()) {
        						msg = gc.getTitle() + ": " + msg;
        						if (bitmap != null)
        							group.insertChatPicMessage(gc, bitmap, picId);
        						else
        							group.insertChatMessage(msg, gc, 0, _time);
        					} else {
        						msg = Papaya.getString("chat_msg_prefix") + msg;
        						if (bitmap != null)
        							group.insertSelfPicMessage(bitmap, picId);
        						else
        							group.insertSelfMessage(msg, _time);
        					}
        				}
        				group.setState(1);
        				chattings.fireDataStateChanged();
        				group.fireDataStateChanged();
        			}
        		}
        	}
        	break;
        }

		// Friend count badge; only a positive count updates the "friends" tab.
		case 803: {
			int size = LangUtils.sgetInt(s, 1, 0);
			if (size > 0) {
			    setFriendValue("friends", String.valueOf(size));
			}
			break;
		}
        
        // Removes the group picture message with that ID; only the group case (isSingle 0) is
        // handled.
        case 805: {
        	int isSingle = LangUtils.sgetInt(s, 1, -1);
        	int id = LangUtils.sgetInt(s, 2, 0);
        	int picId = LangUtils.sgetInt(s, 3, 0);
        	if (isSingle == 0) {
                ChatGroupCard cg = chatGroups.findByGroupID(id);
                if (cg != null) {
                	cg.removeMessageByPicId(picId);
                }
        	}
        	break;
        }
       
        // Friend or group membership change. single is 1 for a friend and 0 for a group; add is 1
        // to insert and 0 to remove. An unknown ID first gets a fresh card built from the ID and
        // the name in s[4].
        case 806: {
        	ChatActivity.CHAT_CHANGE_BLOCK = true;
        	int single = LangUtils.sgetInt(s, 1, -1);
        	int add = LangUtils.sgetInt(s, 2, -1);
        	int userId = LangUtils.sgetInt(s, 3, 0);
        	String name = LangUtils.sget(s, 4, "");
        	
        	if (single == 1) {
        		UserCard uc = friends.findByUserID(userId);
				if (uc == null) {
					uc = generateUserCard(userId, name);
				}
        		if (add == 1) {
        			if (uc != null) {
        				friends.insertSort(uc);
        			}
        		} else if (add == 0) {
        			friends.remove(uc);
        		}
        	} else if(single == 0) {
        		ChatGroupCard gc = chatGroups.findByGroupID(userId);
        		if (gc == null) {
					gc = generateGroupCard(userId, name);
				}
        		if (add == 1) {
        			if (gc != null) {
        				chatGroups.add(gc);
        			}
        		} else if (add == 0) {
        			chatGroups.remove(gc);
        		}
        	}
        	
        	break;
        }
        // Records whether the friend in s[1] has blocked this user (ret 1).
        case 807:{
        	ChatActivity.CHAT_CHANGE_BLOCK = true;
        	UserCard u_c = friends.findByUserID(LangUtils.sgetInt(s, 1, 0));
            int ret = LangUtils.sgetInt(s, 2, 0);
            if(u_c != null) {
            	u_c.setBlockedMe(ret == 1);
            }
            break;
        }
		default:
			LogUtils.e("Unknown cmd: " + cmd);
			break;
		}
	}
	
	/**
	 * Runs on the handler thread because it touches EntryActivity; it does nothing if that
	 * activity is not currently found.
	 */
	private void setFriendValue(final String tabName, final String value){
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				EntryActivity a = PPYActivityManager.findActivity(EntryActivity.class);
				if (LogUtils.D)
					LogUtils.d("setFriendValue EntryActivity = %s value = %s",a,value);
				if (a != null) {
					a.setLocalBadgeValue(tabName, value);
					a.refreshBadgeValues(); 
				}
			}
		});
	}
	
	
	public void onConnectionEstablished() {
		// Do nothing here
	}

	/**
	 * Drops open conversations and groups, marks IM accounts (state 1), the self card (state 0),
	 * rooms and friends as offline, then refreshes the unread indicator before firing changes.
	 */
	public void onConnectionLost() {
		chattings.clear();
		for (int i = 0; i < ims.size(); i++) {
			ims.get(i).setImState(1);
		}
		SELF_CARD.setState(0);
		chatGroups.clear();
		chatRooms.setCardStates(0);
		friends.setCardStates(0);
		ChatMessageIndicatorService.refreshUnread();
		chattings.fireDataStateChanged();
		SELF_CARD.fireDataStateChanged();
		fireDataStateChanged();
	}

	/**
	 * A user ID of 0 marks a plain contact rather than a friend, which picks the second list to
	 * remove from; allContacts is always updated.
	 */
	public void removeUserCard(UserCard c) {
		if (c != null) {
			allContacts.remove(c);
			if (c.getUserID() != 0)
				friends.remove(c);
			else
				contacts.remove(c);
		}
	}

	public void increaseRevision() {
		++revision;
	}

	/**
	 * Mirror of removeUserCard: inserts sorted into allContacts and then into friends or contacts
	 * by the same user ID test.
	 */
	public void insertUserCard(@CheckForNull UserCard c) {
		if (c != null) {
			allContacts.insertSort(c);
			if (c.getUserID() != 0)
				friends.insertSort(c);
			else
				contacts.insertSort(c);
		}
	}

	/**
	 * Linear search by account imID; returns null when none matches, and callers in
	 * handleServerResponse check for that.
	 */
	@CheckForNull
	public IMCardList findIM(int imID) {
		for (int i = 0; i < ims.size(); ++i) {
			IMCardList im = ims.get(i);
			if (im.imID == imID)
				return im;
		}
		return null;
	}

	/**
	 * Matches on both protocol and username, with LangUtils.equal for the name, so the same
	 * username on two protocols counts as two accounts.
	 */
	@CheckForNull
	public IMCardList findIM(int protocol, String username) {
		for (int i = 0; i < ims.size(); ++i) {
			IMCardList im = ims.get(i);
			if (im.protocal == protocol && LangUtils.equal(im.username, username))
				return im;
		}
		return null;
	}

	/**
	 * A duplicate protocol/username pair is ignored. A new account is added to cardLists by
	 * refreshCardLists, sent to the server with command 4, held in state 2 until command 5
	 * answers, and saved to "papayaim1".
	 */
	public void addIMAccount(int protocol, String name, String password) {
		if (findIM(protocol, name) == null) {
			IMCardList im = new IMCardList();
			im.protocal = protocol;
			im.username = name;
			im.password = password;
			ims.add(im);
			refreshCardLists();
			Papaya.send(4, protocol, name, password);
			im.setImState(2);
			fireDataStateChanged();
			ims.saveToFile("papayaim1");
		}
	}

	/**
	 * Takes the account's contacts out of open conversations and marks it closed (state 1); the
	 * account itself stays in ims.
	 */
	public void closeIM(IMCardList im) {
		for (IMUserCard c : im.toList())
			chattings.remove(c);
		im.setImState(1);
		chattings.fireDataStateChanged();
		fireDataStateChanged();
	}

	/**
	 * The block flags are 1 for true. The chat opens at the card's index in chattings, so the card
	 * must be added before indexOf is called.
	 */
	public void startChat(int uid, int block, int block_me) {
		UserCard c = friends.findByUserID(uid);
		if(c == null && getAdmin(uid)) {
        	c = generateUserCard(uid,"Papaya Admin");
        	friends.add(c);
        }
		if (c != null) {
			c.setBlocked(block == 1);
			c.setBlockedMe(block_me == 1);
			chattings.add(c);
			PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class)
					.putExtra("active", chattings.indexOf(c)).putExtra("no_title", true));
		}
	}
	
	/**
	 * An existing group card still gets its name overwritten with the one passed in before the
	 * chat opens.
	 */
	public void startGroupChat(int groupid, String name) {
		ChatGroupCard c = chatGroups.findByGroupID(groupid);
		if (c == null) {
			if (LogUtils.D) {
        		LogUtils.w("c == null create a new group chat ");
        	}
			c = generateGroupCard(groupid, name);
			chatGroups.add(c);
		}
		if (c != null) {
			c.name = name;
			chattings.add(c);
			PPYActivityManager.startActivity(new Intent(Papaya.getApplicationContext(), ChatActivity.class)
					.putExtra("active", chattings.indexOf(c)).putExtra("no_title",
							true));
		}
	}
	
	/**
	 * cmd[1] holds app friends and cmd[2] non-app friends. friends receives both, while appFriends
	 * and nonappFriends each keep their own part.
	 */
	public void reupdateFriendList(JSONArray cmd) {
		friends.clear();
		appFriends.clear();
		nonappFriends.clear();
		friends.addUserFromJSON(cmd.optJSONArray(1), 0);
		appFriends.addUserFromJSON(cmd.optJSONArray(1), 0);
		friends.addUserFromJSON(cmd.optJSONArray(2), 0);
		nonappFriends.addUserFromJSON(cmd.optJSONArray(2), 0);
		if (LogUtils.D) {
			LogUtils.d("friends updated: friend %d, app_friend %d, nonapp_friend %d", 
					friends.size(), appFriends.size(), nonappFriends.size());
		}
		friends.fireDataStateChanged();
		fireDataStateChanged();
	}

	/**
	 * Synchronized so concurrent callers cannot interleave loading; cards are read only when
	 * loadLogin returns true.
	 */
	synchronized public void loadCoreData() {
		if (loadLogin()) {
			loadCards();
		}
	}

	/**
	 * Restores IM accounts, then rebuilds cardLists so they appear; any failure is logged.
	 */
	public void loadMiscData() {
		try {
			ims.loadFromFile("papayaim1");
			refreshCardLists();
			fireDataStateChanged();
		} catch (Exception e) {
			LogUtils.e(e, "Failed in loadMiscData");
		}
	}

	public void saveLogin() {
	}

	public void saveGameGuide() {
	}
	
	/**
	 * Writes contacts, the game guide and IM accounts, but only while a session ID is present.
	 */
	public void saveData() {
		if (isLoggedIn()) {
			saveCards();
			saveGameGuide();
			ims.saveToFile("papayaim1");
		}
	}

	/**
	 * isSingle 1 looks the ID up as a friend user ID; any other value looks it up as a group ID.
	 */
	public void markChatRead(int isSingle, int id) {
		Card c = null;
		if (isSingle == 1) {
			c = friends.findByUserID(id);
		} else {
			c = chatGroups.findByGroupID(id);
		}
		if (c != null && c.messages != null)
			c.messages.setUnread(0);
	}
	
	/**
	 * Checks only open conversations and returns at the first card with unread messages.
	 */
	public boolean hasUnreadChatMsg() {
		for (int i = 0; i < chattings.size(); ++i) {
			Card c = chattings.get(i);
			if (c.messages != null && c.messages.getUnread() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stored layout: revision, an old-user count of 0, the contact count, then four slots per
	 * contact (contact ID, UI map, null, 0). For two contacts that is 3 + 8 = 11 elements; the
	 * four-slot stride must match loadCards.
	 */
	private void saveCards() {
		try {
			Vector v = new Vector();
			v.add(revision);
			v.add(0);
			v.add(allContacts.size());
			for (int i=0; i<allContacts.size(); ++i) {
				UserCard c = allContacts.get(i);
				v.add(c.getContactID());
				v.add(c.getUI());
				v.add(null);
				v.add(0);
			}
			byte[] userList = util.dumps(v);
			util.write("papayacontact1", userList);
		} catch (Exception e) {
			LogUtils.e(e, "Failed in saveCards");
		}
	}
	
	/**
	 * Reads the layout saveCards writes. Old users use two slots each and current contacts four. A
	 * user ID above 0 puts a card in friends, otherwise in contacts, and both lists are sorted at
	 * the end. An exception is logged, and lists filled up to that point stay filled.
	 */
	private void loadCards() {
		try {
			List data = (List)IOUtils.loadPotpStorage("papayacontact1");
			if (data != null) {
				oldUsers.clear();
				allContacts.clear();
				friends.clear();
				contacts.clear();
				int j = 0;
				revision = (Integer)data.get(j++);
				int totalOld = (Integer)data.get(j++);
				for (int i=0; i<totalOld; ++i) {
					UserCard card = new UserCard((HashMap<Integer, Object>)data.get(j + 1));
					card.setContactID((Integer)data.get(j));
					oldUsers.add(card);
					j += 2;
				}
				int total = (Integer)data.get(j++);
				for (int i=0; i<total; ++i) {
					UserCard card = new UserCard((HashMap<Integer, Object>)data.get(j + 1));
					card.setContactID((Integer)data.get(j));
					allContacts.add(card);
					if (card.getUserID()>0) {
						friends.add(card);
					} else {
						contacts.add(card);
					}
					j += 4;
				}
				friends.sort();
				contacts.sort();
				LogUtils.i("load storage: old %d, all %d, friends %d, contacts %d", 
						oldUsers.size(), allContacts.size(), friends.size(), contacts.size());
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to load cards from storage");
		}
	}
	
	private boolean loadLogin() {
		return false;
	}

	/**
	 * Each number listed here is routed to handleServerResponse.
	 */
	private void registerCommands() {
		Papaya.papaya.registerCmds(this, 0, 1, 2, 3, 5, 6, 7, 8, 11, 13, 14, 15, 16, 17, 25, 26, 27, 28, 29, 34, 37,
				56, 57, 58, 59, 72, 80, 90, 91, 92, 93, 200, 300, 303, 305, 306, 307, 309, 310, 311, 312, 313, 314,
				317, 600, 601, 800, 801, 802, 803, 805, 806, 807, 10001);
	}
	
	/**
	 * Index 0 is skipped as the command. Each entry supplies group ID, admin flag (1 is true),
	 * attribute, name, active count, size, description and member attribute.
	 */
	public void addChatGroups(@NonNull List s) {
		for (int i = 1; i < s.size(); i++) {
    		List l = (List)LangUtils.sget(s, i);
    		ChatGroupCard c = new ChatGroupCard();
    		c.groupID = LangUtils.sgetInt(l, 0);
    		c.isAdmin = LangUtils.sgetInt(l, 1) == 1;
    		c.attribute = LangUtils.sgetInt(l, 2);
    		c.name = (String)LangUtils.sget(l, 3);
    		c.activeUserCount = LangUtils.sgetInt(l, 4);
    		c.size = LangUtils.sgetInt(l, 5);
    		c.description = (String)LangUtils.sget(l, 6);
    		c.memberAttribute  = LangUtils.sgetInt(l, 7);
    		chatGroups.add(c);
    	}
		chatGroups.fireDataStateChanged();
		fireDataStateChanged();
	}
	
	/**
	 * Removes the group from open conversations as well as from the group list; an unknown ID does
	 * nothing.
	 */
	private void removeChatGroup(int groupID) {
		ChatGroupCard group = chatGroups.findByGroupID(groupID);
		if (group != null) {
			chattings.remove(group);
			chatGroups.remove(group);
			chattings.fireDataStateChanged();
			fireDataStateChanged();
		}
	}
	
	/**
	 * Chat rooms, chat groups, private chats and the whitelists are left as they are; only
	 * contact, friend, conversation and IM data plus the login state are reset.
	 */
	private void clearSessionData() {
		allContacts.clear();
		friends.clear();
		appFriends.clear();
		nonappFriends.clear();
		contacts.clear();
		chattings.clear();
		ims.clear();
		refreshCardLists();
		revision = -1;
		sessionID = null;
		SELF_CARD.setUserID(0);
	}

	private void clearRMSData() {
		util.del("papayacontact1");
		util.del("papayaaccount1");
		util.del("papayaim1");
		util.del("papayafact");
		util.del("papayacontactorder");
		util.del("papayaregister");
	}
	/**
	 * The size is read once before the loop. Delegates that also implement MainThreadCallback are
	 * called through runInHandlerThread; others are called at once on the caller's thread.
	 */
	private void firePotpSessionUpdated(final String old, final String newID) {
		int size = sessionDelegates.size();
		for (int i = 0; i < size; i++) {
			final PotpSessionDelegate d = sessionDelegates.get(i);
			if (d != null) {
				if (d instanceof MainThreadCallback) {
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							d.onPotpSessionUpdated(old, newID);
						}
					});
				} else {
					d.onPotpSessionUpdated(old, newID);
				}
			}
		}
	}
	/**
	 * True only for user ID 55; that card gets admin message handling and may be created on
	 * demand.
	 */
	public static boolean getAdmin(int uid) {
    	 return (uid == 55);
    }
	
	/**
	 * Null or empty bytes return null, which callers treat as "no image". Otherwise the bytes are
	 * decoded and the corners rounded with radius rp(5).
	 */
	private Bitmap getThumbnailBitmap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) return null;
		
		Bitmap bitmap = ViewUtils.createBitmapFromBytes(bytes);
		bitmap = ViewUtils.getRoundedCornerBitmap(bitmap, ViewUtils.rp(5));
		return bitmap;
	}
	
	/**
	 * Builds a minimal card: entry 0 of the UI map is set to an empty string and entry 1 to the
	 * name, then the user ID is set.
	 */
	private UserCard generateUserCard(int id, String name) {
		HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
		ui.put(0, "");
		ui.put(1, name);
		UserCard c = new UserCard(ui);
		c.setUserID(id);
		return c;
	}
	
	/**
	 * Only the ID and name are set; the rest of the group's fields stay at their defaults.
	 */
	private ChatGroupCard generateGroupCard(int id, String name) {
		ChatGroupCard c = new ChatGroupCard();
		c.groupID = id;
		c.name = name;
		return c;
	}
}
