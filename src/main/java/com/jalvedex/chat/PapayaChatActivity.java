/*
 * Runs the chat screen, inside a parent TitleActivity, for the conversation that
 * EntryActivity.papaya.chatting holds at chattingidx; that index and the parallel chattinggroup
 * vector are shared state read by every handler. onCreate wires the buttons, and changeFocusHead
 * picks the controls for the card type and fills the three head images; the arrows move
 * chattingidx and call it again. ChatAdapter draws the card's messages or, while showusers is set,
 * its members, and caches its count until notifyChattingchanged resets it. Dialogs 0 to 6 come
 * from onCreateDialog, so fields such as selecteduser, kick, kickroom, blockgroup and url must be
 * set before the matching showDialog.
 */
package com.jalvedex.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PapayaOtherWebActivity;

import java.util.Vector;

/**
 * Also the item-click listener of the emoticon grid in dialog 0, handled in onItemClick.
 */
public class PapayaChatActivity extends SubActivity implements
		OnItemClickListener {
ListView listtalk;
EditText userText;
/**
 * When true the list shows the room's or group's members instead of its messages; toggled by the
 * users button and kept when focus moves to another chat.
 */
boolean showusers;
/**
 * The open chat screen, set in onCreate and cleared in onDestroy; null otherwise.
 */
public static PapayaChatActivity instance = null;
/**
 * Resource ids and drawables of the 42 emoticon images e0 to e41, filled by getimgdrawable; they
 * are static, so every instance shares them, and setSubItem indexes img with the numbers found in
 * parsed messages.
 */
public static int imgid[] = new int[42];
public static Drawable img[] = new Drawable[42];
/**
 * Text emoticons for the first 15 cells of the emoticon grid; onItemClick appends ic[position] for
 * positions below 15.
 */
public static String ic[] = new String[]{":)",":D",":p",":(",":'(","|-)",":@",":s",":o",":$","(y)","(n)","(h)","8o|","(l)"};
ImageButton statusbtn,toleft,toright;
ImageView headimg,chatnow,chatleft,chatright;
Button photo, photo2,users,block,privatechat,privatechat1;
LinearLayout input;
GridView ims;
/**
 * Photo address taken from a tapped "[Picture ...]" message and loaded into dialog 2 by
 * onPrepareDialog.
 */
String url;
Bitmap urlbitmap;
/**
 * Number of rows RoomuserAdapter shows in dialog 6: 3 (homepage, private chat, allow) or 4 when a
 * room admin long-presses another member and kick is added.
 */
int pvfunctionnum = 0;
/**
 * Group waiting for the block confirmation in dialog 5.
 */
PapayaChatgroupCard blockgroup;
/**
 * Room and member that dialog 3 asks to kick; both are set together by the admin's long press
 * before dialog 6.
 */
PapayaChatroomCard kickroom;
PapayaUserCard kick;
/**
 * Member picked by a long press in the room's member list; read by the dialog 6 actions and by
 * RoomuserAdapter's allow label.
 */
PapayaUserCard selecteduser;

@Override
public int myLayout() {
	return RR.layout("imchat");
}

@Override
public String title() {
	return EntryActivity.instance.getString(RR.string("friendim"));
}

/**
 * Loads drawables e0 to e41 through FriendActivity's resources, so FriendActivity.instance must be
 * non-null; the static arrays are refilled on every call.
 */
private void getimgdrawable(){
	Resources r = FriendActivity.instance.getResources();
	for(int i = 0; i < imgid.length; i ++) {
		imgid[i] = RR.drawable("e" + i);
		img[i] = r.getDrawable(imgid[i]);
	}
}
public PapayaChatActivity(TitleActivity parent) {
	super(parent);
}
/**
 * Clears the static handle so nothing reaches this screen after it closes.
 */
public void onDestroy() {
	instance = null;
}
@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The emoticon drawables must be loaded before any message row or the icon grid is drawn.
		getimgdrawable();
		// Views are looked up in the parent activity, which holds the imchat layout.
		listtalk = (ListView) parent.findViewById(RR.id("list"));
    	listtalk.setFocusable(false);
    	listtalk.setPadding(0, 4, 0, 0);
    	listtalk.setDividerHeight(5);
    	listtalk.setFocusableInTouchMode(false);
    	// The adapter reads chattingidx itself, so the list always shows whichever card is focused
    	// when it draws.
    	listtalk.setAdapter(new ChatAdapter(parent,this));
    	listtalk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int idx, 
                        long id) {
            	// Taps only act in member view, where the position is the member's index: idx 2
            	// opens the home page of users.elementAt(2). Message rows handle their own clicks
            	// in getView.
            	if(showusers) {
    		       PapayaCard v=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
    		       if( v instanceof PapayaChatroomCard) {
       			   PapayaChatroomCard cv = (PapayaChatroomCard) v;
       			   PapayaUserCard u = cv.users.elementAt(idx);
       			   String addr = "static_home?uid="+ u.userid;
       			   PapayaOtherWebActivity.view(addr);
    		       } else if(v instanceof PapayaChatgroupCard) {
    		    	   PapayaChatgroupCard cv = (PapayaChatgroupCard)v;
    		    	   PapayaUserCard u = cv.users.elementAt(idx);
    		    	   String addr = "static_home?uid="+ u.userid; ;
    		    	   PapayaOtherWebActivity.view(addr);
    		       }
            	}
            }
          });
    	input = (LinearLayout) parent.findViewById(RR.id("input"));
    	headimg= (ImageView) parent.findViewById(RR.id("headphoto"));
    	statusbtn = (ImageButton) parent.findViewById(RR.id("statusbtnchat"));
    	statusbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {          
					// Dialog 4 is the status picker.
					parent.showDialog(4);
			}
		});
    	toleft = (ImageButton) parent.findViewById(RR.id("leftarrow"));
    	toleft.setBackgroundColor(Color.TRANSPARENT);
    	// A touch listener rather than a click listener, so the arrow can show its pressed image
    	// on down and its normal image on up; returning false leaves the button's own handling
    	// intact.
    	toleft.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					PapayaChatActivity.this.toleft.setImageResource(RR.drawable("left_down"));
				} else if( event.getAction() == MotionEvent.ACTION_UP) {
					PapayaChatActivity.this.toleft.setImageResource(RR.drawable("left_normal"));
					// The left arrow moves to the next index; changeFocusHead wraps the value size
					// back to 0, so with three chats index 2 goes to 3 and then to 0.
					EntryActivity.papaya.chattingidx ++;
    	        	changeFocusHead();
				}
				return false;
			}
    	});
    	toright = (ImageButton) parent.findViewById(RR.id("rightarrow"));
    	toright.setBackgroundColor(Color.TRANSPARENT);
    	toright.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					PapayaChatActivity.this.toright.setImageResource(RR.drawable("right_down"));
				} else if( event.getAction() == MotionEvent.ACTION_UP) {
					PapayaChatActivity.this.toright.setImageResource(RR.drawable("right_normal"));
					// The right arrow moves to the previous index: with three chats index 0 goes
					// to -1, which changeFocusHead turns into 2.
					EntryActivity.papaya.chattingidx--;
    	        	changeFocusHead();
				}
				return false;
			}
    	});
    	userText = (EditText) parent.findViewById(RR.id("messages"));
    	userText.setOnKeyListener(new View.OnKeyListener() {
    	    public boolean onKey(View view, int keyCode, KeyEvent event) {
    	        // Enter sends only while chattingidx points inside the chatting vector, and an
    	        // empty box sends nothing.
    	        if ((keyCode == KeyEvent.KEYCODE_ENTER) && EntryActivity.papaya.chattingidx>=0 && EntryActivity.papaya.chattingidx<EntryActivity.papaya.chatting.size()) {
    	          if(!PapayaChatActivity.this.userText.getText().toString().equals("")){
	    		    	String content = PapayaChatActivity.this.userText.getText().toString();
		        		PapayaCard v=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
		        		EntryActivity.papaya.sendCardMessage(v, content);
		        		// Clears the box through the UI-thread helper, then drops the cached row
		        		// count so the list redraws.
		        		PapayaChatActivity.this.notifysendmsg("");
		        		PapayaChatActivity.this.notifyChattingchanged();
		            }
    	        }
    	        // Returning false lets the key event still reach the EditText.
    	        return false;
    	    }
    	});
    	chatnow = (ImageView) parent.findViewById(RR.id("chating"));
    	// These are the same lookups as above, so the touch listeners already attached stay in
    	// place.
    	toright = (ImageButton) parent.findViewById(RR.id("rightarrow"));
    	toleft = (ImageButton) parent.findViewById(RR.id("leftarrow"));
    	chatleft = (ImageView) parent.findViewById(RR.id("chatleft"));
    	chatright = (ImageView) parent.findViewById(RR.id("chatright"));
    	// Fixed pixel sizes: 34x42 for the focused head and 25x30 for the neighbouring heads, all
    	// with equal weight.
    	chatnow.setLayoutParams(new LinearLayout.LayoutParams(34,42,1.0f));
    	chatleft.setLayoutParams(new LinearLayout.LayoutParams(25,30,1.0f));
    	chatright.setLayoutParams(new LinearLayout.LayoutParams(25,30,1.0f));
    	Button close = (Button) parent.findViewById(RR.id("closechat"));
    	close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {          
				// Passing true keeps the screen open on the first remaining chat when other chats
				// are left.
				PapayaChatActivity.this.closeChat(true);
			}
		});
    	ImageButton chaticon = (ImageButton) parent.findViewById(RR.id("chaticon"));
    	chaticon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {          
				// Dialog 0 is the emoticon grid.
				PapayaChatActivity.this.parent.showDialog(0);
			}
		});
    	photo = (Button) parent.findViewById(RR.id("takephoto"));
    	photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {          
				// Both photo buttons open dialog 1, the camera or local choice; changeFocusHead
				// decides which button is shown for the card type.
				PapayaChatActivity.this.parent.showDialog(1);
			}
		});
    	photo2 = (Button) parent.findViewById(RR.id("takephoto2"));
    	photo2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {          
				PapayaChatActivity.this.parent.showDialog(1);
			}
		});
    	users = (Button) parent.findViewById(RR.id("listuser"));
    	users.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {          
				// Flips between message view and member view. In member view the button is
				// relabelled with the room or group name, and photo2 and the text input are
				// hidden; going back restores the input and, for groups, photo2.
				showusers = !showusers;
				PapayaCard vv=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(showusers) {
					if(vv instanceof PapayaChatroomCard)
					   users.setText(EntryActivity.instance.getString(RR.string("chatroom")));
					else users.setText(EntryActivity.instance.getString(RR.string("chatgroup")));
					photo2.setVisibility(View.GONE);
					if(vv instanceof PapayaChatroomCard ||  vv instanceof PapayaChatgroupCard)
				       input.setVisibility(View.GONE);
					else input.setVisibility(View.GONE);
				} else {
					users.setText(EntryActivity.instance.getString(RR.string("users")));
					if(vv instanceof PapayaChatgroupCard) photo2.setVisibility(View.VISIBLE);
					input.setVisibility(View.VISIBLE);
				}
				// Drops the cached row count so the list switches between members and messages.
				notifyChattingchanged();
			}
		});
    	privatechat = (Button) parent.findViewById(RR.id("privatechat"));
    	privatechat.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {     
				// Acts only on a chatroom card; the label is chosen from allowall as it stands
				// before chatroomallPrivate is called.
				PapayaCard cv=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(cv instanceof PapayaChatroomCard) {
					PapayaChatroomCard c = (PapayaChatroomCard) cv;
				if(c.allowall)
					privatechat.setText(EntryActivity.instance.getString(RR.string("privateon")));
				   else privatechat.setText(EntryActivity.instance.getString(RR.string("privateoff")));
				   EntryActivity.papaya.chatroomallPrivate(c);
				}
			}
		});

    	privatechat1 = (Button) parent.findViewById(RR.id("privatechat1"));
    	privatechat1.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {     
				// Acts only on a one-to-one user card; the label is chosen from pvallow as it
				// stands before allowchange is called.
				PapayaCard cv=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(cv instanceof PapayaUserCard) {
					PapayaUserCard c = (PapayaUserCard) cv;
					if(EntryActivity.papaya.pvallow.contains(c.userid))
				       privatechat1.setText(EntryActivity.instance.getString(RR.string("allow")));
				    else privatechat1.setText(EntryActivity.instance.getString(RR.string("disallow")));
				   EntryActivity.papaya.allowchange(c);
				}
			}
		});
    	block = (Button) parent.findViewById(RR.id("block"));
    	block.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {     
				PapayaCard vv=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(vv instanceof PapayaChatgroupCard) {
					PapayaChatgroupCard v = (PapayaChatgroupCard)vv;
					// Unblocking happens at once; blocking first asks for confirmation in dialog
					// 5, with the group held in blockgroup.
					if(v.blocked) {
					   block.setText(EntryActivity.instance.getString(RR.string("block")));
					   EntryActivity.papaya.unblockChatGroup(v);
					} else {
						blockgroup = v;
						// Removing first makes onCreateDialog build dialog 5 anew, so its message
						// names the current group and not a cached one.
						parent.removeDialog(5);
						parent.showDialog(5);
					}
				}
			}
		});
    	// Sets the controls and heads for the focused chat, then the user's own avatar in the
    	// header.
    	changeFocusHead();
    	setHeadImg(headimg);
    }

/**
 * Closes the focused chat. A chatroom is first logged out through logoutChatroom, the card's
 * messages are cleared, and the entry at chattingidx is dropped from both parallel vectors. With
 * keep true and at least one chat left, focus moves to index 0; otherwise the parent goes back.
 * chattingidx must be in range, since elementAt throws outside it.
 */
public void closeChat(boolean keep) {
	PapayaCard vv=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
   if( vv instanceof PapayaChatroomCard) {
	   EntryActivity.papaya.logoutChatroom((PapayaChatroomCard) vv);
   }
   vv.removeAllmsg();
   EntryActivity.papaya.chatting.removeElementAt(EntryActivity.papaya.chattingidx);
   // chattinggroup runs parallel to chatting, so both must drop the same index to stay aligned.
   EntryActivity.papaya.chattinggroup.removeElementAt(EntryActivity.papaya.chattingidx);
   if(EntryActivity.papaya.chatting.size() >= 1 && keep) {
   	EntryActivity.papaya.chattingidx = 0;
   	changeFocusHead();
   }
   else parent.back();
   // Refreshes the chatting section of the friends list.
   FriendActivity.instance.group.chatting.notifyContentChanged();
}
			/**
			 * Posts to FriendActivity's UI thread, so it can be called from any thread; the box's
			 * text is replaced.
			 */
			protected void notifysendmsg(final String s){
				FriendActivity.instance.runOnUiThread(new Runnable(){
					public void run(){
						userText.setText(s);
					}				
				});
			}
			/**
			 * Like notifysendmsg, but appends to the box, as the emoticon picker needs.
			 */
			protected void notifymsgappend(final String s){
				FriendActivity.instance.runOnUiThread(new Runnable(){
					public void run(){
						userText.append(s);
					}				
				});
			}
/**
 * Shows the user's own head bitmap from papaya, or the unknown-avatar image while none is loaded.
 */
void setHeadImg(ImageView img) {
	if(EntryActivity.papaya.headimg != null) 
	   img.setImageBitmap(EntryActivity.papaya.headimg);
	else img.setImageResource(RR.drawable("avatar_unknown"));
}

/**
 * Redraws the header for the focused chat. It first wraps chattingidx, -1 to the last chat and
 * size to 0, the two values the arrows can produce. It then shows only the buttons the card type
 * uses and fills the centre head and the side heads. The chatting vector must not be empty.
 */
public void changeFocusHead() {
	setStatusBtn();
   	if(EntryActivity.papaya.chattingidx == -1) EntryActivity.papaya.chattingidx = EntryActivity.papaya.chatting.size() - 1;
	if(EntryActivity.papaya.chattingidx == EntryActivity.papaya.chatting.size()) EntryActivity.papaya.chattingidx = 0;
	int total = EntryActivity.papaya.chatting.size();
	int idx = EntryActivity.papaya.chattingidx;
	// Drops the cached row count, since the focused card may have changed.
	notifyChattingchanged();
	PapayaCard v = EntryActivity.papaya.chatting.elementAt(idx);
	PGroup p = EntryActivity.papaya.chattinggroup.elementAt(idx);
	TextView friendname = (TextView) parent.findViewById(RR.id("friendname"));
    // Group chat: block or unblock and the member list; photo2 is hidden while the group is
    // blocked or its members are listed.
    if(v instanceof PapayaChatgroupCard) {
    	privatechat.setVisibility(View.GONE);
    	privatechat1.setVisibility(View.GONE);
    	PapayaChatgroupCard cc = (PapayaChatgroupCard)v;
    	block.setVisibility(View.VISIBLE);
    	if(cc.blocked) block.setText(EntryActivity.instance.getString(RR.string("unblock")));
    	else block.setText(EntryActivity.instance.getString(RR.string("block")));
    	users.setVisibility(View.VISIBLE);
    	if(!cc.blocked && !showusers) photo2.setVisibility(View.VISIBLE);
    	else photo2.setVisibility(View.GONE);
    	photo.setVisibility(View.GONE);
    	if(showusers){
    		users.setText(EntryActivity.instance.getString(RR.string("chatgroup")));
    		input.setVisibility(View.GONE);
    	}
    } else if(v instanceof PapayaChatroomCard) {
    	// Chatroom: the private-chat toggle and the member list, with no photo button.
    	privatechat.setVisibility(View.VISIBLE);
    	privatechat1.setVisibility(View.GONE);
    	block.setVisibility(View.GONE);
    	photo.setVisibility(View.GONE);
    	users.setVisibility(View.VISIBLE);
    	photo2.setVisibility(View.GONE);
    	if(showusers) {
    		users.setText(EntryActivity.instance.getString(RR.string("chatroom")));
    		input.setVisibility(View.GONE);
    	}
    } else if(v instanceof PapayaUserCard) {
    	// One-to-one user: only the allow toggle, whose label reads disallow when the user is
    	// already in pvallow; the text input is always shown.
    	PapayaUserCard uc = (PapayaUserCard) v;
    	privatechat.setVisibility(View.GONE);
    	privatechat1.setVisibility(View.VISIBLE);
    	if(EntryActivity.papaya.pvallow.contains(uc.userid))
    	  privatechat1.setText(EntryActivity.instance.getString(RR.string("disallow")));
    	else privatechat1.setText(EntryActivity.instance.getString(RR.string("allow")));
    	block.setVisibility(View.GONE);
    	photo.setVisibility(View.GONE);
    	users.setVisibility(View.GONE);
    	photo2.setVisibility(View.GONE);
    	input.setVisibility(View.VISIBLE);
    } else {
    	// Any other card: only the photo button and the input.
    	privatechat.setVisibility(View.GONE);
    	privatechat1.setVisibility(View.GONE);
    	block.setVisibility(View.GONE);
    	photo.setVisibility(View.VISIBLE);
    	users.setVisibility(View.GONE);
    	photo2.setVisibility(View.GONE);
    	input.setVisibility(View.VISIBLE);
    }
    // Names longer than 20 characters are cut to their first 20.
    if(v.getname().length() > 20) friendname.setText(v.getname().substring(0, 20));
    else friendname.setText(v.getname());
    setHead(v,p,chatnow);
    // With a single chat, both arrows and both side heads are hidden.
    if(total == 1) {
    	toright.setVisibility(View.GONE);
    	toleft.setVisibility(View.GONE);
        chatright.setVisibility(View.GONE);
        chatleft.setVisibility(View.GONE);
    }else {
    	toright.setVisibility(View.VISIBLE);
    	toleft.setVisibility(View.VISIBLE);
        // The left head shows the previous chat. At index 0 it wraps to the last chat, except with
        // two chats, where it is hidden. With 4 chats at idx 0 it shows chat 3; with 2 chats at
        // idx 0 it is hidden.
        if(idx-1>=0) {
       	v = EntryActivity.papaya.chatting.elementAt(idx-1);
       	p = EntryActivity.papaya.chattinggroup.elementAt(idx-1);
       	setHead(v,p,chatleft);
       	chatleft.setVisibility(View.VISIBLE);
        } else if(total-1 == idx || total-1 == idx+1) chatleft.setVisibility(View.GONE);
         else {
        	 v = EntryActivity.papaya.chatting.elementAt(total-1);
        	 p = EntryActivity.papaya.chattinggroup.elementAt(total-1);
           	 setHead(v,p,chatleft);
         }
        // The right head mirrors this: the next chat, wrapping from the last index to chat 0
        // unless there are only two chats. With 4 chats at idx 3 it shows chat 0; with 2 chats at
        // idx 1 it is hidden.
        if(idx + 1 < total) {
        	v = EntryActivity.papaya.chatting.elementAt(idx+1);
        	p = EntryActivity.papaya.chattinggroup.elementAt(idx+1);
        	setHead(v,p,chatright);
        	chatright.setVisibility(View.VISIBLE);
        } else if(idx == 0 || idx-1 == 0) chatright.setVisibility(View.GONE);
         else {
        	 v = EntryActivity.papaya.chatting.elementAt(0);
           	 p = EntryActivity.papaya.chattinggroup.elementAt(0);
           	 setHead(v,p,chatright);
         }
    }
}

/**
 * Shows the card's own head or, when it has none, the group's default picture. A vCard or IMCard
 * in state 0 is greyed; any other card has its filter cleared, so a view used earlier loses its
 * old grey.
 */
void setHead(PapayaCard v, PGroup p, ImageView view) {
	if(v.getheadimg() != null)
			view.setImageBitmap(v.getheadimg());
		      else if(p.defaultpic != null) view.setImageBitmap(p.defaultpic);
		if(v instanceof vCard && ((vCard)v).state == 0) view.setColorFilter(PGroup.greyFilter);
		else if (v instanceof IMCard && ((IMCard)v).state == 0) view.setColorFilter(PGroup.greyFilter);
		        else view.setColorFilter(null);
}

/**
 * Builds dialogs 0 to 6; any other id yields null. Most handlers call removeDialog after use, so
 * the next showDialog builds the dialog again from the current fields.
 */
@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
		case 0:
			LayoutInflater factory =  LayoutInflater.from(parent);
			final View imView = factory.inflate(RR.layout("chaticon"), null);
			GridView ims = (GridView) imView.findViewById(RR.id("emoticongrid"));
            ims.setAdapter(new IconAdapter(parent));
            // Taps in the grid go to this class's onItemClick, which tells the grids apart by view
            // id.
            ims.setOnItemClickListener(this);
			return new AlertDialog.Builder(parent)
                               .setView(imView)
                               .create();
		case 1:// camera / local
			return new AlertDialog.Builder(parent)
			.setItems(new String[]{EntryActivity.instance.getString(RR.string("fromcamera")),EntryActivity.instance.getString(RR.string("fromlocal"))},
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 takes a photo with the camera, item 1 picks a local one; papaya does
					// both sends.
					if( which == 0 )
						EntryActivity.papaya.sendCamera();
					else if( which == 1)
						EntryActivity.papaya.sendLocal();
					parent.removeDialog(1);
				}
			}).create();            	
		case 2:// show photo
			// The photo viewer; onPrepareDialog loads url each time it is shown, so url must be
			// set first.
			return new PhotoViewDialog(parent);
		case 3:
            return new AlertDialog.Builder(parent)
            .setMessage(EntryActivity.instance.getString(RR.string("kick_confirm")) + " "+kick.getname()+"?")
            .setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
               	   // Request 48 carries the room id and the kicked member's id.
               	   EntryActivity.papaya.send(48, kickroom.roomid, kick.userid);
                       parent.removeDialog(3);
                }
            })
            .setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                       parent.removeDialog(3);
                }
            })
            .create();
		case 4:
			return new AlertDialog.Builder(parent)
			.setAdapter(new StatusAdapter(parent), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Rows 0 to 2 map to states 1 to 3; setStatusBtn draws the matching icon.
					if( which == 0 )
						EntryActivity.papaya.changeState(1);
					else if( which == 1)
						EntryActivity.papaya.changeState(2);
					else if( which == 2)
						EntryActivity.papaya.changeState(3);
					// Dismissed and then removed, so the status list is built again the next time
					// it opens.
					parent.dismissDialog(4);
					parent.removeDialog(4);
				}
			}).create();
		case 5:
			// The tip names blockgroup, so it must be set before showDialog(5).
			return new AlertDialog.Builder(parent).setMessage(LangUtils.format(EntryActivity.instance.getString(RR.string("group_block_tip")),blockgroup.getname())).
			setPositiveButton(EntryActivity.instance.getString(RR.string("block")), new DialogInterface.OnClickListener(){
	               public void onClick(DialogInterface dialog, int arg1) {
	            	   // The button label changes before blockChatGroup is called.
	            	   block.setText(EntryActivity.instance.getString(RR.string("unblock")));
	            	   EntryActivity.papaya.blockChatGroup(blockgroup);
	                   parent.removeDialog(5);
	               }
	           }).
	           setNegativeButton(EntryActivity.instance.getString(RR.string("base_cancel")),  new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int arg1) {
	                   parent.removeDialog(5);
	               }
	           })
	           .create();
		case 6:
			return new AlertDialog.Builder(parent)
			.setAdapter(new RoomuserAdapter(parent), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if( which == 0 )
						goHomepage();
					else if( which == 1)
						EntryActivity.papaya.privatechat(selecteduser);
					else if( which == 2)
						EntryActivity.papaya.allowchange(selecteduser);
					else if( which == 3) {
						// Removing first rebuilds dialog 3 so its message names the current kick
						// target.
						parent.removeDialog(3);
						parent.showDialog(3);
					}
					parent.dismissDialog(6);
					parent.removeDialog(6);
				}
			}).create();
		default:
			return null;
}
}

/**
 * Opens the selected member's home page, static_home with the user id, in the web activity.
 */
protected void goHomepage() {
	String addr = "static_home?uid="+ selecteduser.userid;
	PapayaOtherWebActivity.view(addr);
}

/**
 * Runs before every show, even for a dialog kept from earlier, so dialog 2 always loads the
 * current url.
 */
@Override
protected void onPrepareDialog(int id, Dialog dlg){
	LogUtils.d("%d", id);
	switch(id){
	case 2:
		((PhotoViewDialog)dlg).loadRequest(url);
		break;
	}    	                
}

/**
 * Positions 0 to 14 of the emoticon grid append the text emoticons in ic. From 15 on, the position
 * minus 15 is wrapped in PapayaThread.imgtag, so position 20 gives number 5. Any other grid
 * appends its position wrapped in fonttag. The box is then set to its current text and the picker
 * closed.
 */
public void onItemClick(AdapterView<?> adapterView, View view, int position,
		long id) {
	if(adapterView.getId() == RR.id("emoticongrid")){
		if(position < 15)
			notifymsgappend(ic[position]);
		else notifymsgappend(PapayaThread.imgtag[0]+(position-15)+PapayaThread.imgtag[1]);
	}
	else notifymsgappend(PapayaThread.fonttag[0]+(position)+PapayaThread.fonttag[1]);
		notifysendmsg(userText.getText().toString());
	// Dismissed and removed, so the grid is built again next time.
	parent.dismissDialog(0);
	parent.removeDialog(0);
}

/**
 * Rows of the chat list, built afresh on each getView call from the card focused at that moment;
 * convertView is not reused.
 */
public class ChatAdapter extends BaseAdapter {
/**
 * Cached row count; -1 means it is recomputed on the next getCount call, and notifyChattingchanged
 * sets it back to -1.
 */
int count = -1;
Context context;
PapayaChatActivity parent;
public ChatAdapter(Context c, PapayaChatActivity p) {
	 context = c;
	 parent = p;
 }

/**
 * Counts a room's or group's members in member view and messages otherwise; an index outside
 * chatting, or a null card, gives 0.
 */
public int getCount() {
	if(count != -1) return count;
	if(EntryActivity.papaya.chattingidx>=0 && EntryActivity.papaya.chattingidx<EntryActivity.papaya.chatting.size()) {
		PapayaCard v=EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
		if(v == null) count = 0;
		else if(parent.showusers){
			if(v instanceof PapayaChatroomCard) 
				count = ((PapayaChatroomCard) v).users.size();
			else if (v instanceof PapayaChatgroupCard) 
				count = ((PapayaChatgroupCard) v).users.size();
			// a card without members shows its messages, as getView draws them
			else count = (v.messages == null) ? 0 : v.messages.size();
		} else count =(v.messages == null)? 0:v.messages.size();
	} else count = 0;
	return count;
}

public Object getItem(int position) {
  return null;
}

public long getItemId(int position) {
  return position;
}

/**
 * Builds one row. In member view, a room or group gets an avatar-and-name row. Otherwise msg.flag
 * picks the layout: 0 and 30 sit on the left with the user's own head, 1 and 31 on the right with
 * the other party's head, and 2 is a plain text line. Rows 30 and 31 show a photo placeholder, and
 * any other flag gives an empty row.
 */
public View getView(final int idx, View convertView, ViewGroup parentView) {
   LinearLayout x = new LinearLayout(context);
   PapayaCard v = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
   PGroup p = EntryActivity.papaya.chattinggroup.elementAt(EntryActivity.papaya.chattingidx);
   if(EntryActivity.papaya.chatting.size() >= EntryActivity.papaya.chattingidx) {
	   if(parent.showusers) {
		   if(v instanceof PapayaChatroomCard) {
			   final PapayaChatroomCard cv = (PapayaChatroomCard) v;
			   // An index outside the member list yields an empty row.
			   if(idx >= 0 && idx < cv.users.size()) {
			   final PapayaUserCard u = cv.users.elementAt(idx);
			
			   ImageView iv = new ImageView(context);
		       iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		       iv.setImageBitmap((u.getheadimg() == null)? 
		    				   FriendActivity.instance.group.papayafriend.defaultpic : u.getheadimg());
		       x.addView(iv);
		       TextView tv = new TextView(context);
			   tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			   tv.setText(u.getname());
			   tv.setTextSize(24);
			   x.addView(tv);
			   x.setOnLongClickListener(new OnLongClickListener(){
				   public boolean onLongClick(View view){
					PapayaChatActivity.this.selecteduser = u;
				   // A long press opens the member menu. A room admin gets four entries, including
				   // kick, for any member but themself; a non-admin gets three. An admin pressing
				   // their own row gets no menu.
				   if(cv.isadmin && EntryActivity.papaya.userid != u.userid) {
					   kickroom= cv;
					   kick = u;
					   pvfunctionnum=4;
					   parent.parent.showDialog(6);
				   } else if(!cv.isadmin) {
					   pvfunctionnum=3;
					   parent.parent.showDialog(6);
				   }
				   return true;
				   }
			   });
			   }
			   return x;
		   } else if(v instanceof PapayaChatgroupCard) {
			   PapayaChatgroupCard cv = (PapayaChatgroupCard)v;
			   PapayaUserCard u = cv.users.elementAt(idx);
				   ImageView iv = new ImageView(context);
				   iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				   iv.setImageBitmap((u.getheadimg() == null)? 
					    		   FriendActivity.instance.group.papayafriend.defaultpic : u.getheadimg());
				   // Group members in state 0 are greyed.
				   if(u.state == 0) iv.setColorFilter(PGroup.greyFilter);
				   x.addView(iv);
				   TextView tv = new TextView(context);
				   tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				   tv.setText(u.getname());
				   tv.setTextSize(24);
				   x.addView(tv);
			   return x;
		   }
	   }
	   final PapayaCard.Message msg = v.messages.elementAt(idx);
	   // Drawing a message row marks the card as read.
	   v.unread = 0;
	   final Vector messages; 
	// Portrait uses the message split for 320-wide lines, landscape the 480 split. Each entry is
	// either a String or a Vector of Strings and emoticon Integers.
	if(ViewUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) messages = msg.split320;
	   else messages = msg.split480;
	   switch(msg.flag) {
	   case 0: {
		   x.setPadding(0, 0,5 , 0);
		   ImageView iv = new ImageView(context);
			setHeadImg(iv);
			iv.setPadding(0, 0, 6, 0);
			iv.setLayoutParams(new LinearLayout.LayoutParams(40,40));
		   x.addView(iv);
		   ImageView imgview = new ImageView(context);
			imgview.setImageResource(RR.drawable("dialog_left"));
			imgview.setPadding(0, 7, 0, 0);
			x.addView(imgview);
	       LinearLayout tx = new LinearLayout(context);
	       tx.setOrientation(LinearLayout.VERTICAL);
	       tx.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	       tx.setBackgroundResource(RR.drawable("dialog"));
	       setSubItem(messages,tx);
	       x.addView(tx);
	       break;
	   }
	   case 1:
		   x.setPadding(5, 0, 0, 0);
		   x.setGravity(Gravity.RIGHT);
		   LinearLayout tx = new LinearLayout(context);
		   tx.setOrientation(LinearLayout.VERTICAL);
	       tx.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	       tx.setBackgroundResource(RR.drawable("dialogopp"));
	       setSubItem(messages,tx);
	       x.addView(tx);
	       ImageView imgview2 = new ImageView(context);
			imgview2.setImageResource(RR.drawable("dialog_right"));
			imgview2.setPadding(0, 7, 0, 0);
			x.addView(imgview2);
		   ImageView iv2 = new ImageView(context);
				// In rooms and groups the sender's head is looked up by msg.userid, falling back
				// to the group's default picture; in other chats the card's own head is used.
				if(msg.userid > 0 && (v instanceof PapayaChatroomCard || v instanceof PapayaChatgroupCard)) {
				   PapayaUserCard u = PapayaUserCard.get(msg.userid);
				   if(u != null && u.getheadimg() != null) iv2.setImageBitmap(u.getheadimg());
				   else if(p.defaultpic != null) iv2.setImageBitmap(p.defaultpic);}
				else setHead(v,p,iv2);
			iv2.setLayoutParams(new LinearLayout.LayoutParams(40,40));
			iv2.setPadding(6,0, 0, 0);
		   x.addView(iv2);
	       break;
	   case 2:
		   TextView tv = new TextView(context);
		   tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   tv.setText(msg.s);
		   tv.setTextSize(16);
		   x.addView(tv);
		   break;
	   case 30:
		   ImageView iview = new ImageView(context);
		   setHeadImg(iview);
			iview.setPadding(0, 0, 6, 0);
			iview.setLayoutParams(new LinearLayout.LayoutParams(40,40));
		   x.addView(iview);
		   ImageView imgview_l = new ImageView(context);
			imgview_l.setImageResource(RR.drawable("dialog_left"));
			imgview_l.setPadding(0, 7, 0, 0);
			x.addView(imgview_l);
		   LinearLayout tx2 = new LinearLayout(context);
	       tx2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	       tx2.setBackgroundResource(RR.drawable("dialog"));
	       TextView tsmsg = new TextView(context);
		   tsmsg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   tsmsg.setText(EntryActivity.instance.getString(RR.string("sentphoto")));
		   tsmsg.setTextSize(16);
		   tsmsg.setTextColor(Color.rgb(0x2c, 0x2c, 0x2c));
		   tx2.addView(tsmsg);
		   ImageView imgmsg = new ImageView(context);
		   imgmsg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   imgmsg.setBackgroundResource(RR.drawable("photo"));
		   tx2.addView(imgmsg);
		   TextView psf = new TextView(context);
		   psf.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   psf.setText(EntryActivity.instance.getString(RR.string("click_to_view")));
		   psf.setTextSize(16);
		   psf.setTextColor(Color.rgb(0x2c, 0x2c, 0x2c));
		   tx2.addView(psf);
	       x.addView(tx2);
	       break;
	   case 31:
		   x.setGravity(Gravity.RIGHT);
		   LinearLayout sx = new LinearLayout(context);
	       sx.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	       sx.setBackgroundResource(RR.drawable("dialogopp"));
	       TextView mytsmsg = new TextView(context);
	       mytsmsg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	       mytsmsg.setText(EntryActivity.instance.getString(RR.string("sentphoto")));
	       mytsmsg.setTextSize(16);
	       mytsmsg.setTextColor(Color.rgb(0x2c, 0x2c, 0x2c));
	       sx.addView(mytsmsg);
		   ImageView imgmsg2 = new ImageView(context);
		   imgmsg2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   imgmsg2.setBackgroundResource(RR.drawable("photo"));
		   sx.addView(imgmsg2);
		   TextView psf2 = new TextView(context);
		   psf2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   psf2.setText(EntryActivity.instance.getString(RR.string("click_to_view")));
		   psf2.setTextSize(16);
		   psf2.setTextColor(Color.rgb(0x2c, 0x2c, 0x2c));
		   sx.addView(psf2);
	       x.addView(sx);
	       ImageView imgview_r = new ImageView(context);
		   imgview_r.setImageResource(RR.drawable("dialog_right"));
		   imgview_r.setPadding(0, 7, 0, 0);
		   x.addView(imgview_r);
		   ImageView ipv = new ImageView(context);
		   setHead(v,p,ipv);
		   ipv.setLayoutParams(new LinearLayout.LayoutParams(40,40));
		   ipv.setPadding(6, 0, 0, 0);
		   x.addView(ipv);
	       break;
	   default:break;
	   }
	   x.setOnClickListener(new OnClickListener(){
		   public void onClick(View view){
			   // A tap on a message whose text holds "[Picture " opens the photo dialog. The
			   // address runs from just after "Picture " to two characters before the end,
			   // trimmed: for "[Picture p1]]", indexOf gives 1, so characters 9 to 11 give "p1".
			   if(msg.s.contains("[Picture ")) {
				   url = msg.s.substring(msg.s.indexOf("Picture ")+8, msg.s.length()-2).trim();
				  parent.parent.showDialog(2);
			   }
		   }
	   });
   }
   return x;
}
/**
 * Adds one row to the bubble for each entry of the split message. A String becomes one text line;
 * a Vector becomes a row of text pieces and 16x16 emoticons from img, and negative numbers are
 * skipped.
 */
void setSubItem(Vector messages, LinearLayout tx) {
	   for(int i=0;i<messages.size();i++) {
		   LinearLayout rx = new LinearLayout(context);
		   rx.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   if(messages.elementAt(i) instanceof String) {
	          TextView tv = new TextView(context);
			  tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			  tv.setText((String) messages.elementAt(i));
			  tv.setTextSize(16);
			  tv.setTextColor(Color.rgb(0x2c, 0x2c, 0x2c));
			   rx.addView(tv);
		}
		   if(messages.elementAt(i) instanceof Vector) {
		      Vector ve = (Vector) messages.elementAt(i);
		  for(int jj=0;jj<ve.size();jj++) {
			   if(ve.elementAt(jj) instanceof String) {
				   // strip a leading CR and a trailing line break
				   String tt = (String) ve.elementAt(jj);
					if(tt.length()>0 && tt.charAt(0) == '\r') tt = tt.substring(1);
					if(tt.length()>0 && tt.charAt(tt.length()-1) == '\n') tt = tt.substring(0, tt.length()-1);
					// A piece ending in CR LF loses both characters, so "hi\r\n" becomes "hi".
					if(tt.length()>0 && tt.charAt(tt.length()-1) == '\r') tt=tt.substring(0, tt.length()-1);
	              TextView tv = new TextView(context);
				  tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				  tv.setText(tt);
				  tv.setTextColor(Color.rgb(0x2c, 0x2c, 0x2c));
				   rx.addView(tv);
			   }
			   else if(ve.elementAt(jj) instanceof Integer) {
				   int et = (Integer) ve.elementAt(jj);
				   if(et>=0) {
				   ImageView ie = new ImageView(context);
				   ie.setLayoutParams(new LinearLayout.LayoutParams(16, 16));
				   // The numbers index img, so they must be below 42.
				   ie.setImageDrawable(img[et]);
				   rx.addView(ie);
				   }
			   }
		   }
		   }
		tx.addView(rx);
	     }
}
 }

/**
 * Call after any change to the focused chat, its messages or the view mode. Dropping the cached
 * count makes the next getCount recompute it before the list redraws.
 */
public void notifyChattingchanged() {
	ChatAdapter adapter = (ChatAdapter)listtalk.getAdapter();
	adapter.count = -1;
	adapter.notifyDataSetChanged();
}

/**
 * Rows of the member menu in dialog 6. Its size is pvfunctionnum, so row 3 (kick) appears only
 * when that field is 4.
 */
class RoomuserAdapter extends BaseAdapter {
Context context;
public RoomuserAdapter(Context c) {
	 context = c;
 }
public int getCount() {
	return pvfunctionnum;
}
public Object getItem(int position) {
  return null;
}
public long getItemId(int position) {
  return position;
}public View getView(final int idx, View convertView, ViewGroup parentView) {
  LinearLayout x = new LinearLayout(context);

  TextView tv = new TextView(context);
  tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
  switch(idx) {
  case 0:tv.setText(EntryActivity.instance.getString(RR.string("homepage")));break;
  case 1:tv.setText(EntryActivity.instance.getString(RR.string("privatechat")));break;
  // The label reads disallow when the selected member's id is already in pvallow, and allow
  // otherwise.
  case 2:tv.setText((EntryActivity.papaya.pvallow.contains(new Integer(selecteduser.userid)))?EntryActivity.instance.getString(RR.string("disallow"))
		  																	:EntryActivity.instance.getString(RR.string("allow")));break;
  case 3:tv.setText(EntryActivity.instance.getString(RR.string("kick")));
  }
  tv.setTextSize(24);
  x.addView(tv);
  x.setPadding(0, 10, 0,10);
  return x;
} 
}

/**
 * The status icon is the drawable named state_ plus papaya.state, so state 2 gives state_2.
 */
public void setStatusBtn() {
	int rid = RR.drawable("state_" + EntryActivity.papaya.state);
	statusbtn.setImageResource(rid);
}

/**
 * Cells of the emoticon grid in dialog 0, one for each entry of img. A recycled cell is reused,
 * and only its image changes.
 */
public class IconAdapter extends BaseAdapter {
	Context context;
	/** Simple Constructor saving the 'parent' context. */
	public IconAdapter(Context c) {
		context = c;
	}
	public int getCount() {
		return img.length;
	}
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			imageView = new ImageView(context);
			// 20x20 cells with 2 px padding, cropped to fill.
			imageView.setLayoutParams(new GridView.LayoutParams(20, 20));
			imageView.setAdjustViewBounds(false);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(2, 2, 2, 2);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageDrawable(img[position]);
		return imageView;
	}
}
}
