/*
 * Flattens several PGroup sections into one ListView: the chats in progress, then one group per IM
 * account, then chat groups, chatrooms, friends with a user id and friends without. Each group
 * reports its own row count, and its first row is the header bar. getView and getItemViewType walk
 * the groups in that order, subtracting counts until the index falls inside one group. The total
 * is cached until notifyDataSetChanged resets it. syncIM rebuilds the IM groups from the IM
 * library, reusing groups by vid, and wires their buttons to dialogs on the owning FriendActivity.
 */
package com.jalvedex.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaOtherWebActivity;

import java.util.Vector;

public class FriendAdapter extends BaseAdapter {
    /**
     * Cached total row count. The value -1 marks it as stale, which makes getCount sum the groups
     * again.
     */
    int count = -1;
	public PGroup chatting, chatroom, chatgroup, papayafriend, nonpapayafriend;
	/**
	 * Non-IM groups in stored order. The display order places ims after element 0.
	 */
	public Vector<PGroup> all;
	public Vector<PGroup> ims;
	/**
	 * Drawables indexed by IM protocol number, filled for protocols 0 to 4 in the constructor.
	 * syncIM indexes them with IMObject.prot.
	 */
	static final int[] iconResource=new int[5];
	static final int[] faceResource=new int[5];
	/**
	 * Group chosen by a logout or delete button, read by FriendActivity dialogs 1 and 2.
	 */
	PGroup waitdel;
	FriendActivity parent;
	

	public FriendAdapter(FriendActivity p)  {
		for(int i=0;i<5;i++){
			iconResource[i]=RR.drawable("im_"+i);
			faceResource[i]=RR.drawable("im_face_"+i);
		}
		parent=p;
		
		chatting = new PGroup(p,this, EntryActivity.instance.getString(RR.string("chattingnow")), RR.drawable("chat"), 0);
		// The group shares papaya's chatting vector rather than a copy, so later additions appear
		// once the group is refreshed.
		chatting.all=EntryActivity.papaya.chatting;
		chatroom = new PGroup(p,this, EntryActivity.instance.getString(RR.string("friend_chatroom")), RR.drawable("group"), RR.drawable("chatroom_default"));
		chatroom.all=PapayaChatroomCard.all;

		chatgroup = new PGroup(p,this, EntryActivity.instance.getString(RR.string("friend_chatgroup")), RR.drawable("chatgroup"), RR.drawable("chatgroup_default_1"));
		chatgroup.all=PapayaChatgroupCard.all;
		chatgroup.addButton(EntryActivity.instance.getString(RR.string("create")), new View.OnClickListener() {
			public void onClick(View v) {
				PapayaOtherWebActivity.view("static_newchatgroup");
			}});
		chatgroup.addButton(EntryActivity.instance.getString(RR.string("search")), new View.OnClickListener() {
			public void onClick(View v) {
				PapayaOtherWebActivity.view("static_searchchatgroup");
			}});
		final Button leave = chatgroup.addButton(EntryActivity.instance.getString(RR.string("leave")));
		leave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles leave mode and swaps the label between leave and done, then refreshes so
				// the rows redraw in the new mode.
				chatgroup.inleave = !chatgroup.inleave;
				if (chatgroup.inleave) leave.setText(EntryActivity.instance.getString(RR.string("done")));
				else leave.setText(EntryActivity.instance.getString(RR.string("leave")));
				notifyDataSetChanged();
			}
		});

		papayafriend = new PGroup(p,this, EntryActivity.instance.getString(RR.string("Papayafriends")), RR.drawable("pfriend"), RR.drawable("avatar_default"));
		nonpapayafriend = new PGroup(p,this, EntryActivity.instance.getString(RR.string("noPapayafriends")), RR.drawable("npfriend"), RR.drawable("contacts"));
		
		papayafriend.addButton(EntryActivity.instance.getString(RR.string("createnew")), new View.OnClickListener() {
			public void onClick(View v) {
				EntryActivity.papaya.newContact();
			}});
		papayafriend.addDeleteButton();

		nonpapayafriend.addButton(EntryActivity.instance.getString(RR.string("createnew")), new View.OnClickListener() {
			public void onClick(View v) {
				EntryActivity.papaya.newContact();
			}});
		nonpapayafriend.addDeleteButton();

		all = new Vector<PGroup>();
		all.add(chatting);
		all.add(chatgroup);
		all.add(chatroom);
		all.add(papayafriend);
		all.add(nonpapayafriend);
		ims = new Vector<PGroup>();
		
		// Both run last because they fill papayafriend, nonpapayafriend and ims, which must
		// already exist.
		updateContacts();
		syncIM();
	}
	public int getCount() {
	    // Sums every group's count only when the cache is stale. An empty group contributes 0.
	    if (count == -1) {
	    	count = 0;
	    	for(int i=0;i<all.size();i++)
	    		count += all.elementAt(i).count();
	    	for(int i=0;i<ims.size();i++){
	    		count += ims.elementAt(i).count();
	    	}
	    	return count; 
	    }else{
	    	return count; 	    	
	    }
	}
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int idx) {
		return idx;
	}
	public int getItemViewType(int idx) {
		int ret;
		// Header rows return their group's vid as the view type, and every other row returns 0.
		// The walk order matches getView.
		PGroup p = all.elementAt(0);
		int count2 = p.count();
		
		if(p.count() > 0){
			if(idx < count2){
				if(idx == 0)
					ret = p.vid;
				else
					ret = 0;
				return ret;
			}else
				idx -= count2;
		}
		for(int i=0;i<ims.size();i++){
			p=ims.elementAt(i);
			count2=p.count();
			if(idx < count2){
				if(idx == 0)
					ret = p.vid;
				else
					ret = 0;
				return ret;
			}else
				idx -= count2;
		}
		for(int i = 1; i < all.size() ; i++) {
			p = all.elementAt(i);
			count2 = p.count();
			if(idx < count2){
				if(idx == 0)
					ret = p.vid;
				else
					ret = 0;
				return ret;
			}else
				idx -= count2;
		}
		return 0;
	}
	public int getViewTypeCount() {
	    return PGroup.vcount + 100;
	}
	public View getView(int idx, View convertView, ViewGroup parent) {
		PGroup p = all.elementAt(0);
		int count = p.count();
		if(count > 0){
			if(idx < count)
				return p.getView(idx - 1, convertView);
			idx -= count;
		}
		for(int i=0;i<ims.size();i++){
			p=ims.elementAt(i);
			count=p.count();
			if(count !=0 ){
				if(idx < count)
					return p.getView(idx - 1, convertView);
				idx -= count;
			}
		}
		for(int i = 1; i < all.size() ; i++) {
			p = all.elementAt(i);
			count = p.count();
			if(count !=0 ){
				if(idx < count)
					return p.getView(idx - 1, convertView); // -1 for the top bar
				idx -= count;
			}
		}
		// Reached only when idx lies past the last row.
		return null;
	}
    void closeAll(){
    	for(int i=0;i<all.size();i++){
    		PGroup p = all.elementAt(i);
    		p.close();
    	}
    	for(int i=0;i<ims.size();i++){
    		PGroup p = ims.elementAt(i);
    		p.close();
    	}
    }
    public void updateContacts() {
    	papayafriend.all.clear();
        nonpapayafriend.all.clear();
        // This local all shadows the field all inside this method.
        Vector<vCard> all = EntryActivity.papaya.all;
        for (int i = 0; i < all.size(); i++) {
            vCard v = all.elementAt(i);
            // Each card goes to exactly one group, chosen by whether it has a user id; both groups
            // are cleared first, so nothing is duplicated.
            if (v.hasuserid()) papayafriend.all.add(v);
            else {
                nonpapayafriend.all.add(v);
            }
        }
        papayafriend.notifyContentChanged();
        nonpapayafriend.notifyContentChanged();
    }
    public PGroup getIM(int vid){
    	for(int i=0;i<ims.size();i++){
    		PGroup p = ims.elementAt(i);
    		if(p.vid==vid)
    			return p;
    	}
    	return null;
    }
    public void syncIM(){
    	Vector<PGroup> newims=new Vector<PGroup>();
    	Vector<IMObject> lib=EntryActivity.papaya.imlib.lib;
    	for(int i=0;i<lib.size();i++){
    		final IMObject o = lib.elementAt(i);
    		Button bb;
    		// An existing group is reused by vid, so its view state carries over between syncs.
    		PGroup p = getIM(o.vid);
    		if(p==null){
    			p = new PGroup(parent,this,o.username, iconResource[o.prot],faceResource[o.prot]);
    			// The new group's vid is written back into the IMObject, so the next sync finds
    			// this group again.
    			o.vid=p.vid;
    		}else{
    			// The bottom buttons are cleared because they are added again below, according to
    			// the current state.
    			p.bottom.removeAllViews();
    		}
    		newims.add(p);
    		// States 0 and 1 grey the icon. State 0 gets sign-in and delete buttons, state 1 gets
    		// a disabled login button, and any other state gets logout. State 2 also gets the
    		// show-all toggle.
    		if(o.state==1||o.state==0){
    			p.icon.setColorFilter(PGroup.greyFilter);
    		}else{
    			p.icon.setColorFilter(null);
    		}
    		if(o.state==0){
    			final PGroup pp=p;
    			bb=p.addButton(EntryActivity.instance.getString(RR.string("signin")));
    			bb.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    		    		// The IMObject is looked up by vid when the button is clicked, rather than
    		    		// captured now.
    		    		IMObject p = EntryActivity.papaya.imlib.getvid(pp.vid);
    					EntryActivity.papaya.loginIM(p);
    				}});
    		}else if(o.state==1){
    			bb=p.addButton(EntryActivity.instance.getString(RR.string("friend_login")));
    			bb.setEnabled(false);
    		}else{
    			final PGroup pp=p;
    			bb=p.addButton(EntryActivity.instance.getString(RR.string("friend_logout")));
    			bb.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					waitdel=pp; 
    					parent.showDialog(1);
    				}});
    		}
    		if(o.state==2){
    			final PGroup pp=p;
    			final Button bb2=p.addButton(EntryActivity.instance.getString(RR.string("showall")));
    			bb2.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					pp.showoff=!pp.showoff;
    					pp.notifyContentChanged();
    					bb2.setText(pp.showoff ? EntryActivity.instance.getString(RR.string("onlineonly"))
    							: EntryActivity.instance.getString(RR.string("showall")));
    				}});
    		}
    		if(o.state==0){
    			final PGroup pp=p;
    			bb=p.addButton(EntryActivity.instance.getString(RR.string("delete")));
    			bb.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					waitdel=pp; 
    					parent.showDialog(2);
    				}});
    		}
    		// Raw casts point the group at the IMObject's own online and offline vectors.
    		p.all=(Vector<PapayaCard>)(Vector)o.online;
    		p.off=(Vector<PapayaCard>)(Vector)o.off;
    		p.notifyContentChanged();
    	}	    	

		// Groups whose IMObject has left the library are dropped here, and the new order follows
		// the library.
		ims=newims;
    }
    public void updateIM(){
    	  	for(int i=0;i<ims.size();i++){
    	  		PGroup p=ims.elementAt(i);
    	  		p.notifyContentChanged();
		}
    }
	public void updateChattingnow() {
		// The vector is assigned again because papaya.chatting may have been replaced by a new
		// vector.
		chatting.all=EntryActivity.papaya.chatting;
		chatting.notifyContentChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Resets the cached count so the next getCount sums the groups again.
		count = -1;
		super.notifyDataSetChanged();
	}
}
