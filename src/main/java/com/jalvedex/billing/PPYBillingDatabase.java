/*
 * Keeps, per user, the verification requests that have been sent but not yet confirmed, in a
 * private SQLite file with one table keyed by each request's secret. PPYBilling inserts a row when
 * it sends a request, deletes it once the reply has been handled and reads all rows back to resend
 * them.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYBillingDatabase {

	static final String HISTORY_PAYMENT_SECRET_COL = "paymentSecret";
	static final String HISTORY_ENCODEURL_COL = "url";
	private static final String PURCHASE_HISTORY_TABLE_NAME = "papaya_inappbilling_history";
	private static final String DATABASE_NAME = "papaya_inappbilling_server_verify";
	private static final int DATABASE_VERSION = 1;
	private int userid;
    
	SQLiteDatabase _db;
    
    protected PPYBillingDatabase(int uid){
        userid = uid;
        // The file is opened in the application's private storage, and the table is created before
        // any other method can use the handle.
        _db = Papaya.getApplicationContext().openOrCreateDatabase(getDBname(), Context.MODE_PRIVATE, null);
        createInitialTables();
    }
	
    private String getDBname(){
 	   	// The name joins the user id and the MD5 of the fixed database name, e.g. uid 42 gives
 	   	// inappbilling.42.<md5>.db, so each user gets a separate file.
 	   	String md5 =  IOUtils.md5(DATABASE_NAME);
 	   	String fn =  LangUtils.format("inappbilling.%d.%s.db", userid,md5);
 	   	return fn;
    }	
    
    void createInitialTables() {
	    // The secret is the primary key, so at most one row exists per secret.
	    createTable("create table if not exists " + PURCHASE_HISTORY_TABLE_NAME + " (" +
		    HISTORY_ENCODEURL_COL + " text, " +
		    HISTORY_PAYMENT_SECRET_COL + " integer," +
		    "primary key("+ HISTORY_PAYMENT_SECRET_COL+ ")" +
		    ")");
    }
    
    public synchronized boolean createTable(String sql) {
        boolean ret = false;
        if (_db != null) {       
            try {
                _db.execSQL(sql);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "Failed to create table with sql %s", sql);
            }
        }
        return ret;
    }  

    public void insertPurchase(PPYPurchases purchases) {
        if (_db != null) {
            try {
	            	// REPLACE overwrites a row with the same secret instead of failing on the key.
	            	String sql = LangUtils.format("REPLACE INTO %s (%s, %s) VALUES (?, ?)",
	                        PURCHASE_HISTORY_TABLE_NAME,
	                        HISTORY_ENCODEURL_COL,
	                        HISTORY_PAYMENT_SECRET_COL);
	            	_db.execSQL(sql, new Object[] {purchases.getURL().toString(),purchases.getSecret()});
            }
            catch (Exception e) {
                LogUtils.e("Failed to save (%d, %s), %s", purchases.getSecret(), purchases.getURL(), e);
            }
        }
    }
 
    public boolean deletePurchase(Long key){
    	    // The secret is bound as a parameter; the result is false only when _db is null or the
    	    // statement throws.
    	    String sql = LangUtils.format("delete from %s where %s=?",PURCHASE_HISTORY_TABLE_NAME, HISTORY_PAYMENT_SECRET_COL);
	    boolean ret = update(sql, key);
	    LogUtils.d("delete sql: %s, ret: %s", sql, ret);
	    return ret;
    }

    public PPYPurchases[] getPurchaseList(){
		Cursor cursor = null;
		PPYPurchases[] ret = null;
		cursor = _db.query(PURCHASE_HISTORY_TABLE_NAME, new String[] {HISTORY_PAYMENT_SECRET_COL, HISTORY_ENCODEURL_COL}, null, null, null, null, null);
	    if (cursor != null) {
	    	    try {
	    	    		// The array is sized from the row count; if reading stops on an exception,
	    	    		// the remaining slots stay null. With no cursor the method returns null.
	    	    		ret = new PPYPurchases[cursor.getCount()]; 
	            int i = 0;
	            while (cursor.moveToNext()) {
	            		// Column 1 is the URL and column 0 the secret, matching the projection
	            		// order in the query.
	            		ret[i] = new PPYPurchases(cursor.getString(1), cursor.getLong(0));
	            		i++;
	            }
	        } catch (Exception e) {
	            LogUtils.e(e, "Failed to get purchase lists.");
	        } finally {
	            cursor.close();
	        }
	    }
	    return ret;
    }
    
    public synchronized boolean update(String sql, Object... args) {
        boolean ret = false;
        if (_db != null) {
            try {
                // A null varargs array is replaced by an empty one so execSQL gets no bind
                // arguments.
                if (args == null) args = new Object[0];
                _db.execSQL(sql, args);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
            }
        }        
        return ret;
    }
    
    public void close(){
        if(_db!=null) _db.close();
    }

	   
}
