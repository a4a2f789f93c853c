package com.telnerix.android.engine.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * @description
 *          This is a singleton class for looking up contact information
 */
public final class ZongContactManager {
    /**
     * The holder class is loaded on first call, giving lazy, thread-safe creation without locking.
     */
    public static ZongContactManager getInstance(){ return ZongContactManagerHolder.instance; }

    private static class ZongContactManagerHolder {
        private  static final ZongContactManager instance = new ZongContactManager();
    }

    private  ZongContactManager(){};

    /**
     * the contact information
     */
    public static class ContactInfo{
        String phoneNumber;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }


    /**
     * get ContactInfo based on the contact name
     * we always require the contactName since we rely on that
     * for our queries
     *
     * Every visible contact whose name matches is examined; the last phone
     * number found is the one kept
     *
     * @param activityCtx
     * @param contactName
     * @return the contact information, with no phone number if none was found
     */
    public ContactInfo getContact(Context activityCtx, String contactName){
        String name;
        ContactInfo result = new ContactInfo();


        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER };
        // Only contacts in visible groups are searched.
        String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
        String[] selectionArgs = null;
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        // contactName must be non-null, or the equalsIgnoreCase call below throws.
        Cursor cur = activityCtx.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);


        if (cur != null) {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    name = cur.getString(cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ));

                    // HAS_PHONE_NUMBER is read as a string and parsed, so a non-numeric value
                    // would throw NumberFormatException.
                    if (contactName.equalsIgnoreCase(name) && Integer.parseInt(cur.getString(
                            cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ))) > 0 )
                    {
                        String id = cur.getString(cur.getColumnIndex( ContactsContract.Contacts._ID ));
                        Cursor pCur = activityCtx.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{ id }, null);
                        // Each number found overwrites the previous one, so with several matches
                        // the last number of the last matching contact wins.
                        while (pCur.moveToNext())
                        {
                            result.setPhoneNumber(pCur.getString(
                                    pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        }
                        pCur.close();
                    }

                }
            }
            cur.close();
        }
        // A contact with no match returns a ContactInfo whose phone number is null.
        return result;
    }

}
