/*
 * Holds one contact as a map from integer field keys to values: keys 0 to 20 follow the si labels,
 * while REGISTER and CONTACT_TYPE hold the user id and contact type. getName builds the display
 * name from keys 0 and 1, and it feeds getTitle and the online and offline system messages.
 * updateOnline counts presence increments and moves state between online and offline, and setState
 * clears that count when the card goes offline. compareTo sorts the card whose user id matches
 * Session.SELF_CARD ahead of the others.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserCard extends Card
{
    /**
     * Not copied, so changes made through the caller's map or through this card show in both.
     */
    protected HashMap<Integer,Object> ui;  // user info
    protected int contactID;
    protected String miniblog;
    protected long miniblogTime = 0;
    public  boolean checked;
    /**
     * Net count of updateOnline(true) calls over updateOnline(false) calls, kept at zero or above.
     */
    protected int online;
    protected int appID;

    public int    getContactID()                { return contactID; }
    public void   setContactID(int contactID)   { this.contactID = contactID; }

    public  static final int REGISTER  =  100 ;
    public  static final int GOODFRIEND  =  101 ;
    public  static final int SESSIONID  =  102 ;
    public  static final int CREATED  =  200 ;
    public  static final int MODIFIED  =  201 ;
    
    public  static final int CONTACT_TYPE = -1 ;
    public  static final int CONTACT_TYPE_PHONE = 0 ;
    public  static final int CONTACT_TYPE_NOPHONE = 1 ;
    
    public  static final List<String> si = Arrays.asList(
            "Family Name*", "Given Name*", "Company", "Title",
            "Telephone", "Telephone(Home)", "Telephone(Work)",
            "Mobile*", "Mobile(Home)", "Mobile(Work)",
            "Fax", "Fax(Home)", "Fax(Work)",
            "Email", "Email(Home)", "Email(Work)",
            "URL", "URL(Home)", "URL(Work)",
            "Birthday", "Note");
    // true only when every char lies above Latin-1 (e.g. CJK names)
    private static boolean isAsicII(String s)
    {
    	for(int i = 0;i<s.length();i++)
    	{
    		if(s.charAt(i)<=0x00FF)
    			return false;
    	}
    	return true;
    }
    public UserCard() {
        ui = new HashMap<Integer, Object>(0);
    }
    public UserCard(@NonNull HashMap<Integer, Object> ui)  {
        this.ui = ui;
    }
    public int    getUserID()               { return LangUtils.intValue(ui.get(REGISTER), 0); }
    public void   setUserID(int userID)     { ui.put(REGISTER, userID);   }
    public String getName() {
		String fn = (String)ui.get(0);
		String gn = (String)ui.get(1);
		if(fn==null) fn="";
		if(gn==null) gn="";
		String names = "";
    	// Example: family "Smith" and given "Ann" give "Ann Smith", while a family name made only
    	// of characters above 0xFF is joined to the given name with no space. The length check
    	// matters because isAsicII returns true for an empty string.
    	if(fn.length()>0&&isAsicII(fn)) names  = fn+gn;
    	else
    		names = gn+" "+fn;
		names = names.trim();
		// Both parts empty or blank yield the placeholder "[New]".
		if (names.length()== 0) names   ="[New]";
		return names;
	 }
    public HashMap<Integer, Object>  getUI()  { return ui; }
    public void setUI(HashMap<Integer, Object> ui)    { this.ui = ui; }
    public String   getMiniblog()  { return miniblog; }
    public void     setMiniblog(String miniblog)    { this.miniblog = miniblog; }
    public long     getMiniblogTime()  { return miniblogTime; }
    public void     setMiniblogTime(long miniblogTime)  { this.miniblogTime = miniblogTime; }
    /**
     * Cards with no user id (0) are never grayed.
     */
    @Override public boolean  isGrayScaled()  { return getUserID() != 0 && state == STATE_OFFLINE; }
    @Override public CharSequence getSubtitle()   { return miniblog; }
   

    @Override public String getTitle() {
        return getName();
    }

    @Override public String getTimeLabel() {
        // A time of zero or below means no post time, so no label is shown.
        if (miniblogTime <= 0)  return null;
        // miniblogTime is taken as epoch seconds. Example: a post 7200 seconds old falls in the
        // hour branch, giving 2, the hour string, the plural string and ago; months count as 30
        // days.
        long sec = System.currentTimeMillis()/1000 - miniblogTime;
        if (sec < 1)    return Papaya.getString("currently");
        if (sec < 60)   return Papaya.getString("moment");
        if (sec < 60*60) {
            int i = (int) sec / 60;
            return i + " " + Papaya.getString("minute") + (i == 1 ? "" : Papaya.getString("plural")) + " " + Papaya.getString("ago");
        }
        if (sec < 60*60*24) {
            int i = (int) sec / 60 / 60;
            return i + " " + Papaya.getString("hour") + (i == 1 ? "" : Papaya.getString("plural")) + " " + Papaya.getString("ago");
        }
        if (sec < 60*60*24*30) {
            int i = (int) sec / 60 / 60 / 24;
            return i + " " + Papaya.getString("day") + (i == 1 ? "" : Papaya.getString("plural")) + " " + Papaya.getString("ago");
        }
        int i = (int) sec / 60 / 60 / 24 / 30;
        return i + " " + Papaya.getString("month") + (i == 1 ? "" : Papaya.getString("plural")) + " " + Papaya.getString("ago");
    }

    @Override public Drawable getDefaultDrawable() {
        return getUserID() == 0 ? Papaya.getDrawable("contacts") : Papaya.getBitmapDrawable("avatar_unknown");
    }

    public void updateOnline(boolean inc) {
        if (inc) ++online;
        else {
            // Decrements at zero are ignored, so the count can't go negative.
            if (online > 0) --online;
        }

        // The state != STATE_ONLINE check keeps repeated increments from posting duplicate
        // "online" messages.
        if (online > 0 && state != STATE_ONLINE) {
            state = STATE_ONLINE;
            if (chatActive) addSystemMessage(getName() + " " + Papaya.getString("chat_msg_sys_online"));
        }
        if (online == 0) {
            state = STATE_OFFLINE;
            if (chatActive) addSystemMessage(getName() + " " + Papaya.getString("chat_msg_sys_offline"));
        }
    }

    @Override public int compareTo(Card another) {
        // Returns -1 whenever this is the self card and 1 when only the other card is, so the own
        // card sorts first; all other pairs fall back to Card's ordering.
        return getUserID() == Session.SELF_CARD.getUserID() ? -1 :
                (another instanceof UserCard && ((UserCard) another).getUserID() == Session.SELF_CARD.getUserID() ? 1 : super.compareTo(another));
    }
 
    public int getType()
    {
   	   int value = 0;
       Object val = ui.get(CONTACT_TYPE);
       if (val != null)
           value = LangUtils.intValue(val, 0);
       return  value;
    	
    }
    public boolean hasuserid()
    {
    	return getUserID() > 0;
    }
    public String[] gettel()
    {
    	String[] s = null;
    	 int n=0;
    	 // Two passes over phone keys 4 to 9: the first counts non-empty entries to size the
    	 // array, and the second fills it in key order. Fax keys 10 to 12 are not read. Example:
    	 // key 4 "" and key 7 "555" give {"555"}.
    	 for(int i=4;i<=9;i++)
      	 {
      		 if(ui.get(new Integer(i))!=null)
      		 {
      			 String skey = (String)ui.get(new Integer(i)); 
      			if(skey.length()>0) n++;
      		 }
      	 }
    	 // Returns null rather than an empty array when no phone is set.
    	 if(n==0) return null;
    	 else s = new String[n];
    	 n=0;
    	 for(int i=4;i<=9;i++)
       	 {
       		 if(ui.get(new Integer(i))!=null)
       		 {
       			 String skey = (String)ui.get(new Integer(i)); 
       			if(skey.length()>0) 
       			{
       				s[n] = (String)ui.get(new Integer(i));
       				n++;
       			}
       		 }
       	 }
    	 return s;	 
    }
    public @NonNull String gettel1()
    {
    	String[] s = gettel();
    	if(s==null) return "";
    	if(s.length==0) return "";
    	return s[0];
    }
    public @NonNull String getemail() {
		
		String s = (String)ui.get(new Integer(13));
		// Falls back from Email to Email(Home) to Email(Work), and gives "~" when all three are
		// missing or empty.
		if(s==null||s.length()==0) s = (String)ui.get(new Integer(14));
		if(s==null||s.length()==0) s = (String)ui.get(new Integer(15));
		if(s==null||s.length()==0) s ="~"; 
		return s;
	}
    @Override public void setState(int state) {
        super.setState(state);
        // Clearing the count lets the next updateOnline(true) switch the card back online.
        if (state == STATE_OFFLINE) {
            online = 0;
            appID = 0;
        }
    }
}
