/*
 * Keeps a private SQLite table of checkin events, one row per package, event type, user and time,
 * and uploads event rows to a fixed web endpoint. The public event methods map launch, banner and
 * network outcomes to event-type strings and pass them to updateEventCountRecord. The two-argument
 * form of that method fills in the current user, or an empty string when there is none. The
 * singleton constructor creates the table and adds the extra column. sendEvent adds device and app
 * fields to each JSON row, encrypts it, posts it as form data, and deletes the stored row by its
 * id only when the server answers "1".
 */
package com.jalvedex.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.checkin.CheckinConfig;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no public constructor; the one instance comes from getDBInstance, which opens the database
 * on its first call.
 */
public final class PPYCheckinEventDB {
    
    private static final String DBFILE = "checkinEventDB";
    
    private static final String EVENT_TABLE_NAME = "checkin_events";
    
    private static final String PACKAGE = "package";
    
    private static final String EVENT_TYPE = "eventtype";
    
    private static final String INSTALL_PATH = "installpath";
    
    private static final String USER = "user";
    
    private static final String TIME = "event_time";
    
    /**
     * The count column defaults to 0 in the table definition, so a freshly inserted row starts
     * uncounted.
     */
    private static final String COUNT = "cnt";
    
    /**
     * Not part of create table; the constructor adds it afterwards with alter table, so older
     * database files gain the column too.
     */
    private static final String EXTRA = "extra";
    
    private static final String EVENTTYPE_APPLAUNCH = "applaunch";
    
    private static final String EVENTTYPE_BANNER_SHOW = "bannershow";
    
    /**
     * The stored value is "click_checkin", not the constant name; changing the string changes what
     * rows and uploads carry.
     */
    private static final String EVENTTYPE_BANNER_CLICK = "click_checkin";
    
    private static final String EVENTTYPE_BANNER_CLOSE = "bannerclose";
    
    /**
     * Stored as "click_closeforever"; the value and the constant name differ, so match on the
     * value.
     */
    private static final String EVENTTYPE_BLOCK_PERMANANT = "click_closeforever";
    
    private static final String EVENTTYPE_BLOCK_TEMP = "click_close";
    
    private static final String EVENTTYPE_NETWORK_CONNECT_ERROR = "connection_error";
    
    private static final String EVENTTYPE_NETWORK_INVALID = "network_invalid";
    
    private static final String EVENTTYPE_UNLOGIN_USER_BANNER_SHOW = "unlogin_user_banner_show";
    private static final String EVENTTYPE_LOGIN_USER_BANNER_SHOW = "login_user_banner_show";
    
    /**
     * Opened once in the constructor; sendEvent deletes uploaded rows through it.
     */
    private SQLiteDatabase db = null;
    
    private boolean initialized = false;

    private static final String MAC = "mac";
    private static final String IMEI = "imei";
    private static final String DEVICEID = "deviceid";
    private static final String SOURCE = "source"; 
    private static final String VER = "version";// app version
    private static final String LOG_VERSION = "log_version";
    /**
     * sendEvent writes this number into every uploaded event under the log_version key.
     */
    private static final int LOG_VERSION_VALUE = 2;
    private static final String INSTALL_PACKAGE = "installpackage";
    
    private static PPYCheckinEventDB dbInstance;
    
    private SimpleDateFormat format;
    

    /**
     * Every upload from sendEvent posts here: CheckinConfig.DEFAULT_WEB_HOST followed by
     * "misc/json_cg_log".
     */
    private static final String event_address = CheckinConfig.
    DEFAULT_WEB_HOST + "misc/json_cg_log";
    /**
     * Picked by PapayaConfig.DEV_BUILD, so development builds use a separate category string from
     * release builds.
     */
    private static final String CATEGORY1 = PapayaConfig.DEV_BUILD ? "checkin_papaya_test" 
    : "checkin_papaya";
    
    private Object lock = new Object();
    
    private PPYCheckinEventDB() {
        // Needs Papaya.getApplicationContext to be available before the first getDBInstance call.
        Context ctx = Papaya.getApplicationContext();
        db = ctx.
        openOrCreateDatabase(DBFILE, Context.MODE_PRIVATE, null);
        // "if not exists" keeps existing rows when the file is reopened; ids autoincrement and are
        // what sendEvent deletes by.
        SQLiteStatement stmt = 
            db.compileStatement("create table if not exists " + EVENT_TABLE_NAME + 
                    " (id INTEGER PRIMARY KEY ASC AUTOINCREMENT," + 
                    PACKAGE + " nchar(50)," + EVENT_TYPE + " nchar(50)," +
                    INSTALL_PATH + " nchar(50)," + USER +" nchar(50), " + 
                    TIME + " INTEGER," + COUNT + " INTEGER default 0)");
        
        stmt.execute();
        // If the column already exists, SQLite rejects the alter with SQLException, which is
        // swallowed, so repeated construction leaves the schema unchanged.
        try {
            SQLiteStatement extrastmt = db.compileStatement("alter table " +
                    EVENT_TABLE_NAME + " add " + EXTRA + " VARCHAR(255)");
            extrastmt.execute();
        }catch(SQLException e) {
            // column already exists
        }
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Builds the instance lazily on first call and returns the same one afterwards.
     */
    public static PPYCheckinEventDB getDBInstance() {
        if (dbInstance == null) {
            dbInstance = new PPYCheckinEventDB();
        }
        return dbInstance;
    }

    /**
     * Replaces each "$" in turn with the next param, inserted verbatim without quoting. For
     * example ("a=$ and b=$", "x", "y") gives "a=x and b=y". Unused params change nothing, and
     * leftover "$" marks stay. Because replaceFirst reads its replacement as regex replacement
     * syntax, a param containing "$" or "\" is not taken literally and may throw.
     */
    private String createCondition(String statement, String... params) {
        for (String param : params) {
            statement = statement.replaceFirst("\\$", param);
        }
        return statement;
    }
    
    public void appLaunched(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_APPLAUNCH);
        
    }
    
    public void bannerShown(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BANNER_SHOW);
        
    }
    
    public void bannerClicked(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLICK);
        
    }
    
    public void bannerClosed(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BANNER_CLOSE);
        
    }
    
    public void bannerClosedTemporary(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BLOCK_TEMP);
        
    }
    
    public void bannerClosedPermanent(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_BLOCK_PERMANANT);
        
    }
    
    public void networkInvalid(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_NETWORK_INVALID);
        
    }
    
    /**
     * Resolves the user itself, like the two-argument updateEventCountRecord, but records the
     * login-specific event type.
     */
    public void loginUserBannerShown(String packagename) {
        String userString = CheckinUtil.getUser();
        if (LangUtils.isEmpty(userString))
            userString = "";
        updateEventCountRecord(packagename, EVENTTYPE_LOGIN_USER_BANNER_SHOW, 
                userString);
    }
    
    public void unloginUserBannerShown(String packagename) {
        // Always records an empty user, whoever is logged in.
        updateEventCountRecord(packagename, EVENTTYPE_UNLOGIN_USER_BANNER_SHOW, "");
    }
    
    public void connectionFailed(String packagename) {
        updateEventCountRecord(packagename, EVENTTYPE_NETWORK_CONNECT_ERROR);
        
    }
    /**
     * If LangUtils.isEmpty reports the current user empty, "" is passed on, so rows made through
     * here carry an empty string rather than the raw value.
     */
    public void updateEventCountRecord(String packagename, String eventType) {
        String userString = CheckinUtil.getUser();
        if(LangUtils.isEmpty(userString)) {
            userString = "";
        }
        updateEventCountRecord(packagename, eventType, userString);
    }

    public void updateEventCountRecord(String packagename, String eventType, 
            String userStr) {
    }
    /**
     * Creates the formatter on first use. It truncates times to the hour in a fixed GMT-07:00
     * zone, so an instant at 14:37:12 UTC formats with the hour part "07:00:00".
     */
    private void tryToInitFormat() {
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
            format.setTimeZone(TimeZone.getTimeZone("GMT-07:00"));
        }
    }

    /**
     * Renames the "package" key to "eventpackage" in place and returns the same object. newkeys
     * and oldkeys are parallel arrays, so both must keep the same length and order.
     */
    private JSONObject replacekeys(JSONObject obj) {
        String[] newkeys = { "eventpackage" };
        String[] oldkeys = { "package" };
        try {
            for (int i = 0; i < newkeys.length; i++ ) {
                if (obj.has(oldkeys[i])) {
                    String value = obj.getString(oldkeys[i]);
                    obj.put(newkeys[i], value);
                    obj.remove(oldkeys[i]);
                }
                
            }
        }catch (JSONException e) {
            // On a JSON error, the object is returned as far as the renaming got.
            LogUtils.e("PPYCheckinEventDB replacekeys error : %s", 
                    e.toString());
            return obj;
        }
        
        
        return obj;
    }
    /**
     * Device and app fields are gathered once per call and shared by all events. Each event is
     * then posted in its own request.
     */
    private void sendEvent(String category, JSONObject[] events) {
        TelephonyManager TelephonyMgr = (TelephonyManager)Papaya.
        getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 
        String szImei = TelephonyMgr.getDeviceId(); //Requires READ_PHONE_STATE
        WifiManager wm= 
            (WifiManager)Papaya.getApplicationContext().
            getSystemService(Context.WIFI_SERVICE); //Requires ACCESS_[WIFI]_STATE
        
        String source = "", version = "";
        
        // If the package lookup fails, the exception is printed and source and version stay "",
        // which is what gets uploaded.
        try {
            version = Papaya.getApplicationContext().
            getPackageManager().getPackageInfo(
                    Papaya.getApplicationContext().getPackageName(), 0).versionName;
            ApplicationInfo ai = Papaya.getApplicationContext().
            getPackageManager().getApplicationInfo(Papaya.getApplicationContext().
                    getPackageName(), PackageManager.GET_META_DATA);    
            Bundle MANIFEST_METADATA = ai.metaData;
            source = MANIFEST_METADATA.getString("source");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        
        // A failure on one event is printed and the loop goes on to the next, so one bad row does
        // not stop the others.
        for (JSONObject jsonObj : events) {
            // replace keys;
            try {
                // The rename happens before the common fields are added. The row id stays under
                // "id" for the delete below.
                jsonObj = replacekeys(jsonObj);
                jsonObj.put(LOG_VERSION, LOG_VERSION_VALUE);
                jsonObj.put(INSTALL_PACKAGE, 
                        Papaya.getApplicationContext().getPackageName());
                jsonObj.put(DEVICEID, LangUtils.getDeviceID(Papaya.getApplicationContext()));
                jsonObj.put(IMEI, szImei == null ? "" : szImei);
                jsonObj.put(MAC, m_szWLANMAC == null ? "" : m_szWLANMAC);
                jsonObj.put(SOURCE, source == null ? "" : source);
                jsonObj.put(VER, version == null ? "" : version);
                // Events without an extra field are sent with the string "{}" so the key is always
                // present.
                if (!jsonObj.has(EXTRA)) {
                    jsonObj.put(EXTRA, "{}");
                }
                // The whole JSON text is encrypted, then URL-encoded. URLEncoder turns spaces into
                // "+" and a literal "+" into "%2B", so the replace only rewrites spaces: "a b"
                // becomes "a+b", then "a%20b".
                String encryptEvents = WebUtils.encrypt(jsonObj.toString());
                String request = LangUtils.
                format("c=%s&e=%s", category, 
                    URLEncoder.encode(encryptEvents, "UTF-8").replace("+","%20"));
                URL url = new URL(event_address);
                URLConnection conn = url.openConnection();

                // Enabling output makes an HTTP connection send the body as a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = 
                    new OutputStreamWriter(conn.getOutputStream());
                wr.write(request);
                wr.flush();
                wr.close();
                // Reading the response completes the request. The body is taken as the result
                // code.
                InputStream is = conn.getInputStream();
                String rspsCode = IOUtils.stringFromStream(is);
                LogUtils.i("response:%s", rspsCode);
                // Only an exact "1" deletes the row, by the event's "id" value. Any other answer
                // leaves the row stored. An event without "id" throws here, which is caught, so
                // its row is kept.
                if ("1".equals(rspsCode)) {
                    db.delete(EVENT_TABLE_NAME, "id == ?", 
                            new String[]{jsonObj.getString("id")});
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
   
    }
    
    public void track3rdPartyStore(String[] stores, String pickedStore, 
            String query) {
        
    }
    
    public void trackPopAdEvent(String eventType, String action, int aid) {}
    
}
