/*
 * A ContentProvider over a local SQLite database with two tables, transactions and price points. A
 * UriMatcher maps each incoming URI to a numeric code, and query, insert, update and delete use
 * that code to pick the table. Only the two table URIs are accepted for data access; the numbered
 * item forms are known to getType alone. Insert stamps a created time when none is given, and
 * every write that changes rows notifies the resolver so cursors from query can refresh. A nested
 * SQLiteOpenHelper creates both tables on first open and drops and recreates them when the version
 * changes.
 */
package com.telnerix.android.engine.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * @description
 * This class provide the methods to access and manage local database
 *
 * Tables:
 *
 *  TRANSACTION POINT           to store the transaction result from servers
 *  TABLE: MOBILE_TRANSACTION
 *
 *  PRICE POINT                 to store the current sale price point and purchaseKey
 *  TABLE: PRICE_POINT
 *
 */
public class ZongPersistanceProvider extends ContentProvider {

    private static final String LOG_TAG = ZongPersistanceProvider.class.getSimpleName();

    /**
     *
     * AND Content Provider Static components for Transaction Table
     *
     */
    public static final String DB_TRANSACTION_TABLE_NAME = "MOBILE_TRANSACTION";

    /**
     * The authority here must equal the one registered in the matcher, or the URI falls through to
     * the Unknown URI branch.
     */
    public static final Uri TRANSACTION_URI = Uri.parse("content://com.telnerix.provider.persistence/transaction");
    /**
     * Its last segment is a literal #, so this is a pattern string; insert builds real item URIs
     * by appending the row id to TRANSACTION_URI.
     */
    public static final Uri TRANSACTION_ITEM_URI= Uri.parse("content://com.telnerix.provider.persistence/transaction/#");

    /**
     * Directory and single-row MIME types returned by getType for the transaction URIs.
     */
    public static final String TRANSACTION_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zong.tx";
    public static final String TRANSACTION_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zong.txtid";

    /**
     * Puts the newest rows first, by the created time that insert stamps.
     */
    public static final String DEFAULT_SORT_ORDER = "created DESC";

    /**
     * _id and created are also used as column names in the price point table.
     */
    public static final String COL_TX_ROWID = "_id";                // (INTEGER) PRIMARY KEY AUTOINCREMENT
    public static final String COL_TX_PID = "purchaseId";           // (BIGINT) NOT NULL
    public static final String COL_TX_STATUS = "status";            // (INTEGER) NOT NULL
    /**
     * The create statement declares this column NOT NULL, as it does purchaseId and status, so an
     * insert without any of the three fails.
     */
    public static final String COL_TX_TXREF = "transactionRef";     // (STRING)
    public static final String COL_TX_PRICE = "price";              // (STRING)
    public static final String COL_TX_PIN = "pincode";                // (STRING)
    public static final String COL_TX_CREATED = "created";          // (BIGINT)

    /**
     *
     * AND Content Provider Static components for Price Point Table
     */
    public static final String DB_PRICEPOINTS_TABLE_NAME = "PRICE_POINT";

    public static final Uri PRICEPOINT_URI = Uri.parse("content://com.telnerix.provider.persistence/pricepoint");
    public static final Uri PRICEPOINT_ITEM_URI= Uri.parse("content://com.telnerix.provider.persistence/pricepoint/#");

    public static final String PRICEPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zong.pp";
    public static final String PRICEPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zong.pptid";

    public static final String COL_PP_AMOUNT = "amount";           // (STRING)
    public static final String COL_PP_CURRENCY = "currency";       // (STRING)
    public static final String COL_PP_OUTPAY = "outpay";           // (STRING)
    public static final String COL_PP_PKEY = "purchaseKey";        // (STRING)


    /**
     * Static Members
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Static, so it is shared by every instance of the provider; it is set in onCreate and must
     * exist before any query or write.
     */
    private static DatabaseHelper mOpenHelper;

    /**
     * Match codes returned by sUriMatcher; NO_MATCH is -1 and reaches the default branches.
     */
    private static final int TRANSACTION = 1;
    private static final int TRANSACTION_ID = 2;

    private static final int PRICEPOINT = 3;
    private static final int PRICEPOINT_ID = 4;

    /**
     * Other static Members
     * IN LOCAL DATABASE
     */

    public static final String DATABASE_NAME = "MOBILE_ZONGPAY";
    /**
     * Raising this makes the helper call onUpgrade, which drops both tables and all their rows.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Static constructor
     */
    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        //for transaction  ContentProvider
        sUriMatcher.addURI("com.telnerix.provider.persistence","transaction",TRANSACTION);
        sUriMatcher.addURI("com.telnerix.provider.persistence","transaction/#",TRANSACTION_ID);
        //for price points Content Provider
        sUriMatcher.addURI("com.telnerix.provider.persistence","pricepoint",PRICEPOINT);
        sUriMatcher.addURI("com.telnerix.provider.persistence","pricepoint/#",PRICEPOINT_ID);
    }

    /**
     * Transaction Table. This is create and update  sql for internal use only
     */
    private static final String sqlTxCreate;
    static {
        //create database
        StringBuffer sSqlCreate = new StringBuffer();
        // Builds "CREATE TABLE MOBILE_TRANSACTION (_id INTEGER PRIMARY KEY
        // autoincrement,purchaseId BIGINT NOT NULL," and so on, ending "created BIGINT); ".
        sSqlCreate.append("CREATE TABLE ");
        sSqlCreate.append(DB_TRANSACTION_TABLE_NAME  ).append(" (");
        sSqlCreate.append(COL_TX_ROWID     ).append(" INTEGER PRIMARY KEY autoincrement,");
        sSqlCreate.append(COL_TX_PID       ).append(" BIGINT NOT NULL,");
        sSqlCreate.append(COL_TX_TXREF     ).append(" TEXT NOT NULL,");
        sSqlCreate.append(COL_TX_PRICE     ).append(" TEXT,");
        sSqlCreate.append(COL_TX_PIN       ).append(" TEXT,");
        sSqlCreate.append(COL_TX_STATUS    ).append(" INTEGER NOT NULL,");
        // The last column has no trailing comma, so the closing parenthesis follows directly.
        sSqlCreate.append(COL_TX_CREATED   ).append(" BIGINT");
        sSqlCreate.append("); ");
        sqlTxCreate = sSqlCreate.toString();
    }


     /**
     * pricepoint Table. This is create and update  sql for internal use only
     */
             private static final String sqlPricePointCreate;
             static {
                 //create database

                 StringBuffer sSqlCreate = new StringBuffer();
                 sSqlCreate.append("CREATE TABLE ");
                 sSqlCreate.append(  DB_PRICEPOINTS_TABLE_NAME ).append(" (");
                 // This table has only _id as NOT NULL, so an empty ContentValues plus the stamped
                 // created time is enough to insert a row.
                 sSqlCreate.append(COL_TX_ROWID     ).append(" INTEGER PRIMARY KEY autoincrement,");
                 sSqlCreate.append(COL_PP_AMOUNT    ).append(" TEXT,");
                 sSqlCreate.append(COL_PP_CURRENCY  ).append(" TEXT,");
                 sSqlCreate.append(COL_PP_OUTPAY    ).append(" TEXT,");
                 sSqlCreate.append(COL_PP_PKEY      ).append(" TEXT,");
                 sSqlCreate.append(COL_TX_CREATED   ).append(" BIGINT");
                 sSqlCreate.append("); ");

                 sqlPricePointCreate = sSqlCreate.toString();
             }

    /**
     * CONSTRUCTOR
     */
    public ZongPersistanceProvider(){};

    /***
     *    MUST BE IMPLEMENTED AS PER LOADER ONCREATE CALLBACK
     * @return
     */
    @Override
    public boolean onCreate() {
        // Building the helper does not open the database; it is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper=new DatabaseHelper(getContext());
        Log.d(LOG_TAG, "Content Provider Created");
        return true;
    }

    /**
     *   MUST BE IMPLEMENTED AS PER LOADER GETTYPE
     */
    @Override
    public String getType(Uri uri)
    {
        // This is the only method that accepts the numbered item URIs; the data methods reject
        // them.
        switch(sUriMatcher.match(uri))
        {
            case TRANSACTION:
                return TRANSACTION_CONTENT_TYPE;
            case TRANSACTION_ID:
                return TRANSACTION_CONTENT_ITEM_TYPE;
            case PRICEPOINT:
                return PRICEPOINT_CONTENT_TYPE;
            case PRICEPOINT_ID:
                return PRICEPOINT_CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    /**
     * Query Table or records on Table
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // A single row is fetched through the table URI with a selection such as "_id = ?",
        // because item URIs throw here.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch(sUriMatcher.match(uri))
        {
            case TRANSACTION:
                qb.setTables(DB_TRANSACTION_TABLE_NAME);
                break;
            case PRICEPOINT:
                qb.setTables(DB_PRICEPOINTS_TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having clause is applied; a null sortOrder leaves row order to SQLite.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches this URI and the URIs below it, so the item URI notified by insert
        // and the table URI notified by update and delete both reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     *  Insert Record into Tables
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        String tableName ;
        Uri contentUri;

        switch(sUriMatcher.match(uri))
        {
            case TRANSACTION:
                tableName = DB_TRANSACTION_TABLE_NAME;
                contentUri = TRANSACTION_URI;
                break;
            case PRICEPOINT:
                tableName = DB_PRICEPOINTS_TABLE_NAME;
                contentUri= PRICEPOINT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

       ContentValues values;

       // A copy is made so that adding created does not change the caller's object.
       if (initialValues != null)
       {
           values = new ContentValues(initialValues);
       } else
       {
           values = new ContentValues();
       }

       Long now = Long.valueOf(System.currentTimeMillis());
       // The time is added only when absent; a row copied by txGetContentValues keeps its own
       // created value.
       if(values.containsKey(COL_TX_CREATED) == false)
       {
           values.put(COL_TX_CREATED, now);
       }

       SQLiteDatabase db = mOpenHelper.getWritableDatabase();

       // insert returns -1 on failure, for example a missing NOT NULL column. Autoincrement ids
       // start at 1, so any real row passes the check below.
       long rowId = db.insert(tableName, null, values);
       if(rowId > 0)
       {
            // create a new URI by appending the newly generated row id
            uri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            Log.d(LOG_TAG, "Notify Insert:" + uri);

            return uri;
       }
       // SQLException is unchecked, so a failed insert reaches the caller as an exception and not
       // as a null URI.
       throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Delete the records of a table that match the selection
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every branch that does not throw sets tableName, so its starting value is never used.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String tableName = DB_TRANSACTION_TABLE_NAME;;
        int count=0;

           switch (sUriMatcher.match(uri))
           {
               case TRANSACTION:
                   tableName = DB_TRANSACTION_TABLE_NAME;
                   break;
               case PRICEPOINT:
                   tableName = DB_PRICEPOINTS_TABLE_NAME;
                   break;
               default:
                   throw new IllegalArgumentException("Unknown URI " + uri);
           }
           // The library documents a count only when a where clause is given: a null selection
           // removes every row but returns 0, and then no notification is sent.
           count = db.delete(tableName, selection, selectionArgs);
           // Observers are told only when at least one row was removed, and they are told the URI
           // the caller passed.
           if (count >= 1)
           {
                  getContext().getContentResolver().notifyChange(uri, null);
            Log.d(LOG_TAG, "Notify Delete::" + uri);
           }
        return count;

    }

    /**
     * Update (Either deal with a specific record or groups of record)
     * @param uri
     * @param values
     * @param selection
     * @param selectionArgs
     * @return
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String tableName = DB_TRANSACTION_TABLE_NAME;;
        int count=0;

        switch (sUriMatcher.match(uri))
        {
            case TRANSACTION:
                tableName = DB_TRANSACTION_TABLE_NAME;
                break;
            case PRICEPOINT:
                tableName = DB_PRICEPOINTS_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A null selection updates every row of the table. The values from txSetContentValues or
        // ppSetContentValues touch only the keys they hold.
        count = db.update(tableName, values, selection, selectionArgs);
        // As with delete, observers are notified only when at least one row matched.
        if(count >= 1)
        {
            getContext().getContentResolver().notifyChange(uri, null);
            Log.d(LOG_TAG, "Notify Update::" + uri);
        }
        return count;
    }

    /**
     *
     * This is the SQLLite Open Helper class implementation that allows database creation , update and delete
     *
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Binds the helper to the fixed database name and version; a version change is what
         * triggers onUpgrade.
         */
        DatabaseHelper(Context context) {
            super(context, ZongPersistanceProvider.DATABASE_NAME, null, ZongPersistanceProvider.DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper Create must be implemented
         * @param db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // creating all the table definition here
            db.execSQL(sqlTxCreate);
            // Both tables are created in the same callback, so a new database always has both of
            // them.
            db.execSQL(sqlPricePointCreate);

            Log.d(LOG_TAG, "Database Created");
        }

        /**
         * SQLiteOpenHelper Upgrade must be implemented
         * @param db
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change reaching here discards all stored transactions and price points.
            Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + ZongPersistanceProvider.DB_TRANSACTION_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ZongPersistanceProvider.DB_PRICEPOINTS_TABLE_NAME);

            // Reuses onCreate to rebuild both tables empty after they are dropped.
            onCreate(db);
        }
    }
}
