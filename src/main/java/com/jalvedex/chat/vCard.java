/*
 * Holds one address book entry as a Hashtable from field keys to values, using the si label layout
 * plus presence fields. The (id, nick) constructor reads one person from the Android legacy
 * Contacts provider, filling phone keys 4 to 12, email keys 13 to 18, and company and title keys 2
 * and 3. create writes those same ranges back as a new person, and modify deletes a person and
 * then calls create. The getters derive display strings from the map: name, first email, phone
 * lists, a relative time label from seconds and an avatar bitmap read from the avatar cache by
 * user id.
 */
package com.jalvedex.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

import java.util.Hashtable;

public class vCard extends PapayaCard {
	public final static int REGISTER = 100, GOODFRIEND= 101, SESSIONID = 102, CONTACT_TYPE_PHONE = 0, CONTACT_TYPE_NOPHONE = 1, CONTACT_TYPE = -1;

	public final static int CREATED = 200, MODIFIED = 201;

	boolean deleting = false;

	public int id;

	public Hashtable<Integer,Object> ui;

	public int online;
	
	/**
	 * Timestamp in epoch seconds used by gettimeinfo; -1 means none.
	 */
	public long seconds=-1;

	public boolean checked;

	public String status;
	
	/**
	 * Avatar revision; zero or below makes getheadimg return null without reading the cache.
	 */
	public int headrev=-1;

        public boolean friend=true;

	
	public final static int STATE_LOGOFF = 0, STATE_LOGON = 1, STATE_IDLE = 2, STATE_BUSY = 3;

	public final static String[] si = new String[] { "Family Name*",
			"Given Name*", "Company", "Title", "Telephone", "Telephone(Home)",
			"Telephone(Work)", "Mobile*", "Mobile(Home)", "Mobile(Work)",
			"Fax", "Fax(Home)", "Fax(Work)", "Email", "Email(Home)",
			"Email(Work)", "URL", "URL(Home)", "URL(Work)", "Birthday",
			"Note" };

	public vCard() {
		ui = new Hashtable<Integer,Object>();
		state = STATE_LOGOFF;
		online = 0;
	}

	/**
	 * Returns the index of an exact label in si, which is also the ui key for that field, or -1
	 * when no label matches.
	 */
	protected final static int getsi(String i) {
		for (int j = 0; j < si.length; j++) {
			if (si[j].equals(i))
				return j;
		}
		return -1;
	}

	public vCard(Hashtable<Integer,Object> ui) {
		this.ui = ui;
		state = STATE_LOGOFF;
		online = 0;
	}

	public vCard(int id, String nick) {
		ui = new Hashtable<Integer,Object>();
		// The nickname goes into key 1, the given-name slot, so getname shows it when no family
		// name is set.
		if (nick==null) nick=EntryActivity.instance.getString(RR.string("unknow")); 
        ui.put(new Integer(1),nick);
		Cursor c;     
        ContentResolver cr = EntryActivity.instance.getContentResolver();
		c = cr.query(Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, 
			id), Contacts.People.Phones.CONTENT_DIRECTORY),
             new String[] {"isprimary","type","number" }, null, null, null);
        if (c.moveToFirst()) {
            do {
            	// Maps the provider phone type to a key: home 5, work 6, mobile 7, home fax 11,
            	// work fax 12, anything else 4.
            	int type = c.getInt(1);
            	int j = 4;
            	if (type == People.Phones.TYPE_HOME)
            		j = 5;
            	else if (type == People.Phones.TYPE_WORK)
            		j = 6;
            	else if (type == People.Phones.TYPE_MOBILE)
            		j = 7;
            	else if (type == People.Phones.TYPE_FAX_HOME)
            		j = 11;
            	else if (type == People.Phones.TYPE_FAX_WORK)
            		j = 12;
            	// slot taken: use the first free phone slot
            	if (ui.containsKey(new Integer(j)))
            		for (j=4; j<=12; j++) {
            			if (!ui.containsKey(new Integer(j)))
            				break;
            		}        	
            	// If keys 4 to 12 are all taken, the scan leaves j at 13 and the number is
            	// dropped. Example: a second mobile number finds 7 taken and goes to the first
            	// free key counting from 4.
            	if (j<=12) {
            		// Hyphens and spaces are stripped, so "555-12 34" is stored as "5551234".
            		String s=c.getString(2).replaceAll("-","").replaceAll(" ",""); 
                	
            		ui.put(new Integer(j),s);
            	}
            } while (c.moveToNext());
        }
        c.close();
        c.deactivate();
		c = cr.query(Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, 
			id), People.ContactMethods.CONTENT_DIRECTORY),
             new String[] {"isprimary","type","data", People.ContactMethods.KIND,
      			People.ContactMethods.AUX_DATA}, null, null, null);
        if (c.moveToFirst()) {
            do {
            	// Only rows of the email kind are kept; other contact methods are skipped.
            	if (c.getInt(3) != Contacts.KIND_EMAIL)
            		continue;
            	int type = c.getInt(1);
            	int j = 13;
            	if (type == People.ContactMethods.TYPE_HOME)
            		j = 14;
            	else if (type == People.ContactMethods.TYPE_WORK)
            		j = 15;
            	// A taken slot sends the address to the first free key from 13 to 18, and when all
            	// six are used it is dropped. Keys 16 to 18, labelled as URLs in si, can therefore
            	// hold emails, and create writes them back as emails.
            	if (ui.containsKey(new Integer(j))) {
            		for (j=13; j<=18; j++) {
            			if (!ui.containsKey(new Integer(j)))
            				break;
            		}       
            	}
            	if (j<=18) {
            		String s=c.getString(2);
            		ui.put(new Integer(j),s);
            		}
            } while (c.moveToNext());
        }
        c.close();
        c.deactivate();
		c = cr.query(Uri.withAppendedPath(ContentUris.withAppendedId(People.CONTENT_URI, 
			id), "organizations"), new String[] {"isprimary","type","company", "title"},
			null, null, null);
        if (c.moveToFirst()) {
            do {
            	c.getInt(1);
            	String w = c.getString(2);
            	// Each organization row overwrites keys 2 and 3, so the last row with a non-empty
            	// company or title wins for that field.
            	if (w!=null && w.length()>0)
           			ui.put(new Integer(2),w);
            	w = c.getString(3);
            	if (w!=null && w.length()>0)
           			ui.put(new Integer(3),w);
            } while (c.moveToNext());
        }
        c.close();
        c.deactivate();
		state = STATE_LOGOFF;
		online = 0;

	}

	/**
	 * The person is inserted first because every phone, email and organization row is attached
	 * under the returned contact Uri.
	 */
	public Uri create(int mode) {
		ContentValues values = new ContentValues();
		values.put(People.NAME, getname());
		ContentResolver cr = EntryActivity.instance.getContentResolver();
		Uri contactsUri = cr.insert(People.CONTENT_URI, values);
		for (int j=4; j<=12; j++) {
			if (ui.containsKey(new Integer(j))) {
				int type = People.Phones.TYPE_OTHER;
				// Reverses the constructor's mapping; keys 4, 8, 9 and 10 all become TYPE_OTHER.
				if (j==5)
					type = People.Phones.TYPE_HOME;
				else if (j==6)
					type = People.Phones.TYPE_WORK;
				else if (j==7)
					type = People.Phones.TYPE_MOBILE;
				else if (j==11)
					type = People.Phones.TYPE_FAX_HOME;
				else if (j==12)
					type = People.Phones.TYPE_FAX_WORK;
				// The same ContentValues is reused, so clearing drops the previous row's columns
				// before each insert.
				values.clear();
				values.put(People.Phones.TYPE,type);
				values.put(People.Phones.NUMBER, (String)ui.get(new Integer(j)));
				cr.insert(Uri.withAppendedPath(
						        contactsUri,
								People.Phones.CONTENT_DIRECTORY), values);
			}
		}
		
		
		for (int j=13; j<=18; j++) {
			if (ui.containsKey(new Integer(j))) {
				int type = People.ContactMethods.TYPE_OTHER;
				if (j==14)
					type = People.ContactMethods.TYPE_HOME;
				else if (j==15)
					type = People.ContactMethods.TYPE_WORK;
				values.clear();
				values.put(People.ContactMethods.KIND, Contacts.KIND_EMAIL);
				values.put(People.ContactMethods.TYPE,type);
				values.put(People.ContactMethods.DATA, (String)ui.get(new Integer(j)));
				cr.insert(Uri.withAppendedPath(
						        contactsUri,
								People.ContactMethods.CONTENT_DIRECTORY), values);
			}
		}		
		
		if (ui.containsKey(new Integer(2)) || ui.containsKey(new Integer(3))) {
				values.clear();
				values.put("type", 1);
				if (ui.containsKey(new Integer(2)))
					values.put("company", (String)ui.get(new Integer(2)));
				if (ui.containsKey(new Integer(3)))
					values.put("title", (String)ui.get(new Integer(3)));
				cr.insert(Uri.withAppendedPath(
						        contactsUri,
					    "organizations"), values);
		}
		// Mode 0 also adds the new person to the My Contacts group; other modes skip this.
		if (mode == 0) {
			Contacts.People.addToMyContactsGroup(cr,ContentUris.parseId(contactsUri));
		}
		return contactsUri;
	}
	
	/**
	 * Replaces the person with id cid by deleting it and inserting a new one from this card, so
	 * the entry gets a fresh id; create returns that id, but modify does not pass it on.
	 */
	public void modify(int cid) {
		
			ContentResolver resolver = EntryActivity.instance.getContentResolver();
			resolver.delete(ContentUris.withAppendedId(People.CONTENT_URI,cid), null, null);
			create(0);
	}
	
	private boolean unichar(String s) {
		for (int i=0; i<s.length(); i++)
			if (s.charAt(i)<=255) return false;
		return true;
	}

	public String getname() {
		final String fn = (String) ui.get(new Integer(0)),
				gn = (String) ui.get(new Integer(1));
		
		String f = fn==null?"":fn;
		String g = gn==null?"":gn;
		String k;
		
		// Same rule as UserCard.getName: a family name made only of characters above 255 is
		// followed directly by the given name; otherwise the result is given name, space, family
		// name.
		if (f.length()>0 && unichar(f))
     			k = new StringBuilder(f).append(g).toString();
		else
			k = new StringBuilder(g).append(" ").append(f).toString();
		k=k.trim();
		if (k.length()==0)
			k="[New]";
		return k;
	}

	public String getemail() {
		String e = (String) ui.get(new Integer(13));
		if (e==null || e.length()==0) 
			e = (String) ui.get(new Integer(14));
		if (e==null || e.length()==0) 
			e = (String) ui.get(new Integer(15));
		// "~" marks a missing email; getcompany uses the same marker.
		if (e==null || e.length()==0) 
			return "~";
		return e;
	}
	
	public String getcompany() {
		String e = (String) ui.get(new Integer(2));
		if (e==null || e.length()==0) 
			return "~";
		return e;
	}
	
	public String gettel1() {
		
		String[] r=gettel();
		if (r==null || r.length==0) return "";
		return r[0];
	}
	
	
	/**
	 * CREATED may be stored as a Long or an Integer; any other type, or no value, gives 0.
	 */
	public long getcreated() {
		if (ui.get(new Integer(CREATED))==null) return 0;
		Object c = ui.get(new Integer(CREATED));
		if (c instanceof Long)
		  return ((Long)c).longValue();
		if (c instanceof Integer)
			  return ((Integer)c).intValue();
		return 0;
	}
	
	protected String[] gettel() {
		int i;
		int count = 0;
		// Counts non-empty phones in keys 4 to 9 to size the array, then fills it in key order.
		// Fax keys 10 to 12 are excluded, and having no phone gives null.
		for (i=4; i<=9; i++)
			if (ui.get(new Integer(i))!=null) {
				if (((String)ui.get(new Integer(i))).length()>0) count++;
		}
		if (count==0) return null;
		String[] s = new String[count];
		count = 0;
		for (i=4; i<=9; i++) {
			if (ui.get(new Integer(i))!=null) {
				if (((String)ui.get(new Integer(i))).length()>0) {
					s[count]=(String)ui.get(new Integer(i));
					count++;
				}
			}
		}
		return s;
	}
	
	protected String gettels() {
		// Joins non-empty phones from keys 4 to 9 with ';', for example "123;456", and gives an
		// empty string when there are none.
		StringBuffer ss = new StringBuffer();
		for (int i=4; i<=9; i++)
			if (ui.get(new Integer(i))!=null) {
				if (((String)ui.get(new Integer(i))).length()>0)
				{
					if (ss.length()>0)
						ss.append(';');
					ss.append((String)ui.get(new Integer(i)));
				}
		}
		return new String(ss);
	}
	
	public boolean hastel(String tel) {
		for (int i=4; i<=9; i++)
			if (ui.get(new Integer(i))!=null)
			{
				// The match is exact, so "555-1234" won't find "5551234" as stored by the contacts
				// constructor.
				if (((String)ui.get(new Integer(i))).equals(tel)) return true;
		}
		return false;
	}

	public boolean search(String s) {
		String ss = getname();
		// Names match case-insensitively anywhere; phone numbers match as plain substrings.
		if (ss.toUpperCase().indexOf(s.toUpperCase()) != -1) {
			return true;
		}
		String[] t = gettel();
		if (t != null) {
			for (int i = 0; i < t.length; i++) {
				if (t[i].indexOf(s) != -1)
					return true;
			}
		}
		return false;
	}
	
	public int gettype() {
		return ui.get(new Integer(CONTACT_TYPE))!=null?((Integer)ui.get(new Integer(CONTACT_TYPE))).intValue():0;
	}

	public String getstatus() {
		return status;
	}
	
	 public Bitmap getheadimg()
	 {
     if (headrev <= 0) return null;
     // Avatar bytes are looked up by the user id as a decimal string, which is "-1" when no
     // REGISTER key is set.
     byte[] buffer = EntryActivity.instance.getAvatarCache()
           .loadBytesWithKey(String.valueOf(getuserid()));
     if (buffer == null)
        return null;
     Bitmap buf2 = null;
     // Decoding errors are swallowed, so bad data gives null just like a cache miss.
     try {
     	buf2 = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
     } catch (Exception e) {}
     return buf2;
	 }

	public boolean hasuserid() {
	      return ui.containsKey(new Integer(REGISTER)) ? ((Integer) ui
	            .get(new Integer(REGISTER))).intValue() > 0 : false;
	   }

	   /**
	    * Returns -1 when REGISTER is absent, while hasuserid also rejects stored ids of zero or
	    * below.
	    */
	   public int getuserid() {
	      return ui.containsKey(new Integer(REGISTER)) ? ((Integer) ui
	            .get(new Integer(REGISTER))).intValue() : -1;
	   }
	   
	public String gettimeinfo() {
		if (seconds==-1) return null;
		long s=System.currentTimeMillis()/1000-seconds;
		// Uses the same buckets as UserCard.getTimeLabel but with a literal "s" plural. Example:
		// 90 seconds gives r 1, so 1, the minute string with no "s", and ago; 2592000 seconds is
		// 30 days and starts the month bucket.
		if (s<1) return EntryActivity.instance.getString(RR.string("currently"));
		if (s<60) return EntryActivity.instance.getString(RR.string("moment"));
		if (s<3600) {
		   int r=((int)s)/60;
		   return r+" "+EntryActivity.instance.getString(RR.string("minute"))+(r==1?"":"s")+" "+EntryActivity.instance.getString(RR.string("ago"));
		}
		if (s<86400){
			int r =((int)s)/3600;
			return r+" "+EntryActivity.instance.getString(RR.string("hour"))+(r==1?"":"s")+" "+EntryActivity.instance.getString(RR.string("ago"));
		}
		if (s<2592000){
			int r =((int)s)/3600/24;
			return r+" "+EntryActivity.instance.getString(RR.string("day"))+(r==1?"":"s")+" "+EntryActivity.instance.getString(RR.string("ago"));
		}
		int r =((int)s)/3600/24/30;
		return r+" "+EntryActivity.instance.getString(RR.string("month"))+(r==1?"":"s")+" "+EntryActivity.instance.getString(RR.string("ago"));
	}
}
