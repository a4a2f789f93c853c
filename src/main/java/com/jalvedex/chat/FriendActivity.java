/*
 * Shows the user's own avatar and presence state above a grouped friend list backed by
 * FriendAdapter, and hosts the numbered dialogs and activity results that the list's rows and
 * buttons trigger. The adapter and this activity work as a pair: adapter buttons store the chosen
 * group in group.waitdel and then call showDialog(1) or showDialog(2), and queryRule stores a
 * chatroom card in querycard before dialog 4 reads it. onCreate wires the search, add-IM and
 * status buttons and publishes the activity in the static instance. onResume rebuilds the IM
 * groups from the IM library each time. Picked images and contact edits come back through
 * onActivityResult and are handed to EntryActivity.papaya.
 */
package com.jalvedex.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.io.ByteArrayOutputStream;

public class FriendActivity extends TitleActivity {
	public FriendAdapter group;
	/**
	 * SELECT_IMAGE, PICK_CONTACT_REQUEST and VIEW_CONTACT_REQUEST are the request codes tested in
	 * onActivityResult.
	 */
	public static final int ACT_ADDIM=1,SELECT_IMAGE = 2, PICK_CONTACT_REQUEST=3, VIEW_CONTACT_REQUEST = 4;
	/**
	 * Assigned at the end of onCreate, so it holds the most recently created FriendActivity.
	 */
	public static FriendActivity instance;
    ImageView headimg;
    ImageButton statusbtn,searchbtn;
    /**
     * Chatroom card awaiting the user's answer in dialog 4; queryRule sets it before the dialog is
     * shown, and the dialog's title, message and Yes handler all read it.
     */
    PapayaChatroomCard querycard;
    
    @Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        headimg=(ImageView)findViewById(RR.id("headimg"));
        statusbtn = (ImageButton)findViewById(RR.id("statusbtn"));
        searchbtn = (ImageButton)findViewById(RR.id("searchbtn"));

        final ListView lv = (ListView) findViewById(RR.id("friendlist"));
        lv.setDividerHeight(1);
        group = new FriendAdapter(this);
        lv.setAdapter(group);
        
        searchbtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    	        EditText searchname=(EditText)findViewById(RR.id("searchname"));
    	        String name = searchname.getText().toString();
    	        // An empty query does nothing. Otherwise the friends group is opened and refreshed
    	        // before the jump, since the matching row lies inside that group.
    	        if(name.length()>0){
    		        group.papayafriend.open();
    		        group.papayafriend.notifyContentChanged();

    		        lv.requestFocusFromTouch();          
    		        // getPosition is computed against the adapter's current group counts, so it
    		        // must run after the friends group has been opened.
    		        lv.setSelection(getPosition(name));
    		        lv.setDrawSelectorOnTop(false); 
    		        
    		        LogUtils.d("positon:"+getPosition(name));
    		        ((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
    	        	
    	        }
    		}
        });
        Button addimbtn=(Button)findViewById(RR.id("addimbtn"));
        addimbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startSubActivity(new AddimActivity(FriendActivity.this));
			}
        });
        statusbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
        });
        
        setHeadImg();
        setStatusBtn();
        instance=this;
        
    }
	/**
	 * Returns the flat list row of the first friend whose name starts with name, ignoring case. It
	 * adds the counts of every group stored before papayafriend, then every IM group, which gives
	 * the same total as getView's order of chatting, IM groups, then the rest. The +1 skips the
	 * group's header row. For example, with counts 0, 3, 2 before it, one IM group of 4, and a
	 * match at index 2, the result is 0+3+2+4+2+1 = 12. With no match it is 9, the friends group's
	 * header row.
	 */
	protected int getPosition(String name) {
	    int i;
	    int pos = 0;
	    for(i=0;i<group.all.size();i++){
	    	if(group.all.elementAt(i) != group.papayafriend)
	    		pos += group.all.elementAt(i).count() ;
	    	else
	    		break;
	    }
	    for(i=0;i<group.ims.size();i++){
	    	pos += group.ims.elementAt(i).count();
	    }
	    for(i=0;i<group.papayafriend.all.size();i++){
	    	if(group.papayafriend.all.elementAt(i).getname().toLowerCase().startsWith(name.toLowerCase())){
	    		pos +=i+1;
	    		break;
	    	}
	    }
	    return pos;
	}
    @Override
    public void onResume(){
    	super.onResume();
    	// Rebuilds the IM groups on every return to the front, so buttons and icons follow the
    	// current state of each IM account.
    	group.syncIM();
    }
    @Override
    public void onPause(){
    	super.onPause();
    }
    public void setStatusBtn(){
    	// Looks up the drawable named state_ followed by the current state number, so every state
    	// value needs a matching drawable.
    	int rid=RR.drawable("state_"+EntryActivity.papaya.state);
    	statusbtn.setImageResource(rid);

    }
    public void setHeadImg(){
    	// Falls back to the unknown-avatar drawable when no head image has been loaded.
    	if(EntryActivity.papaya.headimg!=null)
    		headimg.setImageBitmap(EntryActivity.papaya.headimg);
    	else
    		headimg.setImageResource(RR.drawable("avatar_unknown"));
    }
    
	/**
	 * Builds the dialog for each id and passes unknown ids to the superclass. Most handlers both
	 * dismiss and remove their dialog, so the next showDialog builds it again with current data,
	 * such as a new waitdel or querycard.
	 */
	@Override
	protected Dialog onMyDialog(int id){
		Dialog dialog;
		switch (id) {
		case 0:
            dialog = new AlertDialog.Builder(this)
            .setAdapter(new StatusAdapter(this), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// List rows 0, 1 and 2 set states 1, 2 and 3. Any other row changes
                    	// nothing but still closes the dialog.
                    	if(which == 0)
                    		EntryActivity.papaya.changeState(1);
                    	else if(which == 1)
                    		EntryActivity.papaya.changeState(2);
                    	else if(which == 2)
                    		EntryActivity.papaya.changeState(3);
    	    	        dismissDialog(0);
    	    	        removeDialog(0);
                    }})
            .create();
			break;
		case 1:
            dialog = new AlertDialog.Builder(this)
            .setMessage(EntryActivity.instance.getString(RR.string("logoff_confirm")))
            .setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v,int which) {
                	// waitdel was set by the adapter's logout button just before this dialog was
                	// shown. Its vid is mapped back to the IMObject that is logged off.
                	PGroup p = group.waitdel;
                	EntryActivity.papaya.logoffIM(EntryActivity.papaya.imlib.getvid(p.vid));
                	
    		        dismissDialog(1);
    		        removeDialog(1);
                }})
            .setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v,int which) {
    		        dismissDialog(1);
    		        removeDialog(1);
                }})
            .create();
			break;
		case 2:
            dialog = new AlertDialog.Builder(this)
            .setMessage(EntryActivity.instance.getString(RR.string("im_delete_confirm")))
            .setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v,int which) {
                	PGroup p = group.waitdel;
                	// The account is deleted from the IM library, and its group is also taken out
                	// of ims here, so it leaves the list without waiting for the next syncIM.
                	EntryActivity.papaya.imlib.delete(EntryActivity.papaya.imlib.getvid(p.vid));
                	
                	group.ims.remove(p);
                	group.notifyDataSetChanged();
                	
    		        dismissDialog(2);
    		        removeDialog(2);
                }})
            .setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v,int which) {
    		        dismissDialog(2);
    		        removeDialog(2);
                }})
            .create();
			break;
		case 3:
            dialog = new AlertDialog.Builder(this)
            .setMessage(EntryActivity.instance.getString(RR.string("login_fail")))
            .setPositiveButton(EntryActivity.instance.getString(RR.string("base_ok")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v,int which) {
    		        dismissDialog(3);
    		        removeDialog(3);
                }})
            .create();
			break;
		case 4:
            dialog = new AlertDialog.Builder(this)
            .setTitle(EntryActivity.instance.getString(RR.string("accept_roomrule")))
            .setMessage(querycard.rule)
            .setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v,int which) {
    		        dismissDialog(4);
    		        removeDialog(4);
    		        // On acceptance the room is recorded as entered and joined, then it becomes
    		        // the current chat, is linked to the chatroom group, and the chat screen
    		        // opens.
    		        EntryActivity.papaya.entered.add(querycard.roomid);
    				EntryActivity.papaya.loginChatroom(querycard);
    				// The index is read before the add, so it equals the slot the new card takes;
    				// with two open chats it becomes 2.
    				EntryActivity.papaya.chattingidx=EntryActivity.papaya.chatting.size();
    				EntryActivity.papaya.chatting.add(querycard);
    				EntryActivity.papaya.chattinggroup.add(group.chatroom);
    				group.chatting.notifyContentChanged();
    				startSubActivity(new PapayaChatActivity(FriendActivity.this));
                }})
            .setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface v,int which) {
    		        removeDialog(4);
                }})
            .create();
			break;
		case 5:
		    dialog = new AlertDialog.Builder(this)
		        .setAdapter(new FunctionAdapter(this), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                // Row order matches FunctionAdapter: 0 calls, 1 sends an SMS and 2 opens
		                // the contact. The targets come from static fields on PGroup, not from the
		                // dialog.
		                if (which == 0)  EntryActivity.papaya.contactcall(PGroup.phone);
		                else if (which == 1)  EntryActivity.papaya.contactsms(PGroup.phone);
		                else if (which == 2) EntryActivity.papaya.viewContact(PGroup.contactcard);
		                dismissDialog(5);
		              removeDialog(5);
		            }})
		        .create();
		    break;
		default:
			dialog=super.onMyDialog(id);
			break;
		}
		return dialog;
	}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // A picked image is scaled to a 240 by 240 bound, JPEG-compressed at quality 35 and sent
        // as raw bytes. The bitmap is recycled only after its bytes have been copied out.
        if(requestCode == SELECT_IMAGE && resultCode == RESULT_OK){
        	Uri selectedImage = data.getData();
            Bitmap resizedBitmap;
			try {
				resizedBitmap = ViewUtils.createScaledBitmap(
						getContentResolver(), selectedImage,
						240, 240, true);
	            if (resizedBitmap !=null) {
	            	ByteArrayOutputStream os = new ByteArrayOutputStream();
	            	resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 35, os);
	                EntryActivity.papaya.sendPictureFinal(os.toByteArray());
	            	resizedBitmap.recycle();
	            }
			} catch (Exception e) {
				// A failure in scaling, compressing or sending is logged and the picture is
				// dropped.
				LogUtils.w(e, "Failed to upload photo");
			}
    	}
        LogUtils.d("FriendActivity requestCode: %d", requestCode);
    	// For contact picks and contact edits, OK saves the result and cancel discards the
    	// temporary contact. Other result codes leave both untouched.
    	if(requestCode == PICK_CONTACT_REQUEST){
    		if(resultCode == RESULT_OK){
    			EntryActivity.papaya.insertNewContact(data);
    		}
    		if(resultCode == RESULT_CANCELED){ 
    			EntryActivity.papaya.deleteTempContact();
    		}
    	}
    	if(requestCode == VIEW_CONTACT_REQUEST){
    		if(resultCode == RESULT_OK){
    			EntryActivity.papaya.saveEditContact(data);
    		}
    		if(resultCode == RESULT_CANCELED){ 
    			EntryActivity.papaya.deleteTempContact();
    		}
    	}
    }

	@Override
	protected int myLayout() {
		return RR.layout("friend");
	}
	
	@Override
	protected String title() {
		return EntryActivity.instance.getString(RR.string("friendim"));
	}
	/**
	 * Dialog 4 is removed before it is shown so that it is built again with this card's rule
	 * rather than reusing a dialog built for an earlier card.
	 */
	public void queryRule(PapayaChatroomCard cc){
		querycard=cc;
		removeDialog(4);
		showDialog(4);
	}
	public void showInvite(final int roomid) {
		PapayaChatgroupCard card = PapayaChatgroupCard.get(roomid);
		// Unknown room ids are ignored. Otherwise the group's member list is requested before the
		// member screen opens.
		if(card !=null){
			EntryActivity.papaya.listChatgroup(card);
			startSubActivity(new ChatgroupMemberActivity(this,card));
		}
	}
}
