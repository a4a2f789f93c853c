/*
 * Each sync job reads the address book into UI maps keyed by display name, takes the session's
 * contacts keyed the same way, and acts on the names only one side holds. Both sides are matched
 * by UserCard.getName(), so two contacts with one name count as one. run() shows the dialog on the
 * calling thread and clears it on the worker thread. collectPhonesEmails only reads and uploads,
 * with no dialog and no data-state event. The lazy singleton is the only state the class keeps
 * between calls.
 */
package com.jalvedex.chat;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps the contacts of the session and the phone's address book in step, as the web pages ask
 * (synccontactsimport/export/merge, getContacts). A contact travels as the UI map of a UserCard:
 * keys are the indexes of UserCard.si (0 family name, 1 given name, 4-9 phones, 13-15 emails).
 * The server takes new contacts with command 17 and drops contacts with command 19. Each job runs
 * on its own thread behind the sync progress dialog.
 */
public class ContactManagerWrapper {
    /**
     * Values for collectPhonesEmails; any value other than COLLECT_EMAILS collects phones.
     */
    public static final int COLLECT_PHONES = 0;
    public static final int COLLECT_EMAILS = 1;
    /**
     * Maps per upload message; the message also holds the leading command, so one is sent once it
     * reaches 101 elements.
     */
    private static final int BATCH = 100;
    private static ContactManagerWrapper instance;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ContactManagerWrapper getContactManager() {
        if (instance == null) {
            instance = new ContactManagerWrapper();
        }
        return instance;
    }

    /**
     * The address book replaces the session's phone contacts: its new entries are uploaded, and
     * contacts it no longer holds are removed.
     */
    public void importContacts() {
        run(PPYActivityManager.DIALOG_TYPE_SYNC_IMPORT, new Runnable() {
            public void run() {
                // No ids are needed here, because removal goes by the session card's contact id.
                Map<String, HashMap<Integer, Object>> phone = readAddressBook(null);
                Session session = Papaya.getSession();
                // Taken before upload, so cards created by the upload are not checked for removal
                // below.
                Map<String, UserCard> known = sessionContacts();
                upload(phone, known.keySet());
                Vector<Object> removed = new Vector<Object>();
                // The command comes first; contact ids follow it.
                removed.add(19);
                for (Map.Entry<String, UserCard> e : known.entrySet()) {
                    UserCard c = e.getValue();
                    // Cards without a server id yet (contactID 0 or less) and non-phone contacts
                    // are kept even when the phone lacks them.
                    if (!phone.containsKey(e.getKey()) && c.getType() == UserCard.CONTACT_TYPE_PHONE && c.getContactID() > 0) {
                        removed.add(c.getContactID());
                        session.removeUserCard(c);
                    }
                }
                // Size above 1 means at least one id follows the command; otherwise nothing is
                // sent and the revision stays.
                if (removed.size() > 1) {
                    session.increaseRevision();
                    Papaya.send(removed);
                }
            }
        });
    }

    /**
     * The session's contacts replace the address book: missing ones are written to the phone,
     * and entries the session does not hold are deleted from it.
     */
    public void exportContacts() {
        run(PPYActivityManager.DIALOG_TYPE_SYNC_EXPORT, new Runnable() {
            public void run() {
                Map<String, Long> ids = new HashMap<String, Long>();
                // ids receives the phone contact id of each name kept in the map, for the
                // deletions below.
                Map<String, HashMap<Integer, Object>> phone = readAddressBook(ids);
                Map<String, UserCard> known = sessionContacts();
                // Adding first and deleting afterwards works from one snapshot, so a name the
                // session holds is never deleted.
                writeToPhone(phone, known);
                ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
                for (String name : phone.keySet()) {
                    if (!known.containsKey(name)) {
                        // Deletes every raw contact under that aggregate contact id. Of several
                        // phone entries with one name, only the one whose id was recorded is
                        // deleted.
                        resolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(ids.get(name))});
                    }
                }
            }
        });
    }

    /**
     * Both sides gain what only the other holds; nothing is deleted.
     */
    public void mergeContacts() {
        run(PPYActivityManager.DIALOG_TYPE_SYNC_MERGE, new Runnable() {
            public void run() {
                // Both steps use the same snapshots taken before either side changes.
                Map<String, HashMap<Integer, Object>> phone = readAddressBook(null);
                Map<String, UserCard> known = sessionContacts();
                upload(phone, known.keySet());
                writeToPhone(phone, known);
            }
        });
    }

    /**
     * Uploads the phone numbers (COLLECT_PHONES) or the email addresses (COLLECT_EMAILS) of the
     * address book, with the names, so that the server can find friends among them. Entries
     * without such a field are left out.
     */
    public void collectPhonesEmails(final int type) {
        // Runs on its own thread; a failure is only logged.
        new Thread("collect contacts") {
            @Override
            public void run() {
                try {
                    Map<String, HashMap<Integer, Object>> phone = readAddressBook(null);
                    List<HashMap<Integer, Object>> collected = new ArrayList<HashMap<Integer, Object>>();
                    // Inclusive key ranges: emails 13 to 15, phones 4 to 9.
                    int from = type == COLLECT_EMAILS ? 13 : 4;
                    int to = type == COLLECT_EMAILS ? 15 : 9;
                    for (HashMap<Integer, Object> entry : phone.values()) {
                        HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
                        for (int key = from; key <= to; key++) {
                            if (entry.get(key) != null) ui.put(key, entry.get(key));
                        }
                        // Entries with none of the wanted fields are dropped; for example, an
                        // entry with only key 14 is skipped under COLLECT_PHONES. Names are added
                        // only to kept entries.
                        if (!ui.isEmpty()) {
                            ui.put(0, entry.get(0));
                            ui.put(1, entry.get(1));
                            collected.add(ui);
                        }
                    }
                    sendInBatches(collected);
                } catch (Exception e) {
                    LogUtils.e(e, "Failed to collect contacts");
                }
            }
        }.start();
    }

    private void run(final int dialog, final Runnable job) {
        // Shown before the thread starts; the finally block below removes it even when the job
        // throws.
        PPYActivityManager.showOverlayDialog(dialog);
        new Thread("sync contacts") {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (Exception e) {
                    LogUtils.e(e, "Failed to sync contacts");
                } finally {
                    PPYActivityManager.removeOverlayDialog(dialog);
                    // Fired on success and on failure, so views refresh in either case.
                    Papaya.getSession().fireDataStateChanged();
                }
            }
        }.start();
    }

    /**
     * The session's contacts by display name.
     */
    private Map<String, UserCard> sessionContacts() {
        Map<String, UserCard> known = new HashMap<String, UserCard>();
        for (UserCard c : Papaya.getSession().getAllContacts().toList()) {
            // A later contact with the same name replaces an earlier one in the map.
            known.put(c.getName(), c);
        }
        return known;
    }

    /**
     * Address book entries unknown to the session become contacts of the session, waiting for
     * the server to give them an id.
     */
    private void upload(Map<String, HashMap<Integer, Object>> phone, Set<String> known) {
        Session session = Papaya.getSession();
        List<HashMap<Integer, Object>> added = new ArrayList<HashMap<Integer, Object>>();
        for (Map.Entry<String, HashMap<Integer, Object>> e : phone.entrySet()) {
            if (!known.contains(e.getKey())) {
                // The copy keeps CREATED out of the address book map; the card, the wait list and
                // the upload share this one copy.
                HashMap<Integer, Object> ui = new HashMap<Integer, Object>(e.getValue());
                ui.put(UserCard.CREATED, System.currentTimeMillis());
                UserCard card = new UserCard(ui);
                // The card joins the wait list and the session before anything is sent.
                session.getWaitAdds().add(card);
                session.insertUserCard(card);
                added.add(ui);
            }
        }
        sendInBatches(added);
    }

    /**
     * Sends the maps in chunks, each preceded by command 17 and a revision increase. Example: 250
     * maps go out as 100, 100 and 50; an empty list sends nothing.
     */
    private void sendInBatches(List<HashMap<Integer, Object>> uis) {
        Vector<Object> batch = new Vector<Object>();
        batch.add(17);
        for (HashMap<Integer, Object> ui : uis) {
            batch.add(ui);
            // Checked after each add, so a chunk leaves with exactly BATCH maps.
            if (batch.size() > BATCH) {
                Papaya.getSession().increaseRevision();
                Papaya.send(batch);
                batch = new Vector<Object>();
                batch.add(17);
            }
        }
        // Sends the rest only if at least one map follows the command.
        if (batch.size() > 1) {
            Papaya.getSession().increaseRevision();
            Papaya.send(batch);
        }
    }

    private void writeToPhone(Map<String, HashMap<Integer, Object>> phone, Map<String, UserCard> known) {
        ContentResolver resolver = Papaya.getApplicationContext().getContentResolver();
        // Each missing contact goes in its own applyBatch, so a failed write loses only that
        // contact and the loop goes on.
        for (Map.Entry<String, UserCard> e : known.entrySet()) {
            if (phone.containsKey(e.getKey())) {
                continue;
            }
            HashMap<Integer, Object> ui = e.getValue().getUI();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // This insert must stay at index 0: the data rows built by data() take their raw
            // contact id from result 0.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            ops.add(data(StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.FAMILY_NAME, ui.get(0))
                    .withValue(StructuredName.GIVEN_NAME, ui.get(1)).build());
            // Keys 4 and 8 are written as TYPE_OTHER, through phoneType.
            for (int key = 4; key <= 9; key++) {
                if (ui.get(key) != null) {
                    ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, ui.get(key))
                            .withValue(Phone.TYPE, phoneType(key)).build());
                }
            }
            for (int key = 13; key <= 15; key++) {
                if (ui.get(key) != null) {
                    ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, ui.get(key))
                            .withValue(Email.TYPE, key == 14 ? Email.TYPE_HOME : key == 15 ? Email.TYPE_WORK : Email.TYPE_OTHER).build());
                }
            }
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception ex) {
                LogUtils.w(ex, "Failed to write contact %s", e.getKey());
            }
        }
    }

    /**
     * Links the data row to the raw contact created by operation 0 of the same batch.
     */
    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /**
     * Inverse of phoneKey for keys 5, 6, 7 and 9. Key 8 is written as TYPE_OTHER and reads back as
     * key 4.
     */
    private static int phoneType(int key) {
        switch (key) {
        case 5: return Phone.TYPE_HOME;
        case 6: return Phone.TYPE_WORK;
        case 7: return Phone.TYPE_MOBILE;
        case 9: return Phone.TYPE_WORK_MOBILE;
        default: return Phone.TYPE_OTHER;
        }
    }

    /**
     * Every type not listed, TYPE_OTHER included, is stored under key 4.
     */
    private static int phoneKey(int type) {
        switch (type) {
        case Phone.TYPE_HOME: return 5;
        case Phone.TYPE_WORK: return 6;
        case Phone.TYPE_MOBILE: return 7;
        case Phone.TYPE_WORK_MOBILE: return 9;
        default: return 4;
        }
    }

    /**
     * The address book as UI maps by display name; ids, when given, receives the phone's contact
     * id of each name. Of two entries with one name the first is kept.
     */
    private Map<String, HashMap<Integer, Object>> readAddressBook(Map<String, Long> ids) {
        // Groups the data rows by aggregate contact id. The query gives no sort order, so rows of
        // one contact come in no set order.
        HashMap<Long, HashMap<Integer, Object>> byId = new HashMap<Long, HashMap<Integer, Object>>();
        Cursor cur = Papaya.getApplicationContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                ContactsContract.Data.MIMETYPE + " IN (?,?,?)",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}, null);
        // With a null cursor the result is an empty map.
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    long id = cur.getLong(0);
                    HashMap<Integer, Object> ui = byId.get(id);
                    if (ui == null) {
                        ui = new HashMap<Integer, Object>();
                        byId.put(id, ui);
                    }
                    String mime = cur.getString(1);
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        // DATA2 is the given name and DATA3 the family name.
                        ui.put(0, nonNull(cur.getString(4)));
                        // A contact with several name rows keeps the last one read, while phones
                        // and emails keep the first.
                        ui.put(1, nonNull(cur.getString(3)));
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Column 2 is DATA1, the number, and column 3 is DATA2, its type. With two
                        // numbers of one type, only the first read is kept.
                        putFirst(ui, phoneKey(cur.getInt(3)), cur.getString(2));
                    } else {
                        // Only email rows reach this branch, since the query selects just three
                        // MIME types.
                        int type = cur.getInt(3);
                        putFirst(ui, type == Email.TYPE_HOME ? 14 : type == Email.TYPE_WORK ? 15 : 13, cur.getString(2));
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a row throws.
                cur.close();
            }
        }
        Map<String, HashMap<Integer, Object>> book = new HashMap<String, HashMap<Integer, Object>>();
        for (Map.Entry<Long, HashMap<Integer, Object>> e : byId.entrySet()) {
            String name = new UserCard(e.getValue()).getName();
            // "First" means first in the iteration order of byId, a HashMap, which need not follow
            // the phone's order.
            if (!book.containsKey(name)) {
                book.put(name, e.getValue());
                // Only the id of the kept entry is recorded.
                if (ids != null) ids.put(name, e.getKey());
            }
        }
        return book;
    }

    private static void putFirst(HashMap<Integer, Object> ui, int key, String value) {
        // Null or empty values are ignored, and an existing value under the key is never replaced.
        if (value != null && value.length() > 0 && ui.get(key) == null) {
            ui.put(key, value);
        }
    }

    private static String nonNull(String s) {
        // Names read from the phone are never null; a missing part becomes an empty string.
        return s == null ? "" : s;
    }
}
