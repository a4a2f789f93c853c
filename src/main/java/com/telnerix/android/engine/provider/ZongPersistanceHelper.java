/*
 * Converts between database cursors and ContentValues for the two tables of
 * ZongPersistanceProvider, using the same column name strings. The tx methods cover
 * MOBILE_TRANSACTION and the pp methods cover PRICE_POINT. The ToString and GetContentValues
 * methods read the cursor's current row, and the SetContentValues methods build partial value sets
 * for insert or update.
 */
package com.telnerix.android.engine.provider;

import android.content.ContentValues;
import android.database.Cursor;

/**
 *
 *                  convert cursor  and contentProviders to string and XValues
 *
 *
 */
public class ZongPersistanceHelper {

    /**
     *       // put [current] Cursor positions to Strings
     */
    public static String txToString(Cursor c){
        // Produces one value per line, seven lines in all, each ending in a newline. A row with
        // _id 3 and purchaseId 42 starts "3\n42\n". A null text column is appended as "null".
        StringBuffer sb= new StringBuffer();

        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor's projection lacks
        // the column, so the cursor must include all seven columns.
        sb.append(c.getInt(c.getColumnIndexOrThrow("_id"))).append("\n");
        sb.append(c.getLong(c.getColumnIndexOrThrow("purchaseId"))).append("\n");
        sb.append(c.getString(c.getColumnIndexOrThrow("transactionRef"))).append("\n");
        sb.append(c.getString(c.getColumnIndexOrThrow("price"))).append("\n");
        sb.append(c.getString(c.getColumnIndexOrThrow("pincode"))).append("\n");
        sb.append(c.getInt(c.getColumnIndexOrThrow("status"))).append("\n");
        sb.append(c.getLong(c.getColumnIndexOrThrow("created"))).append("\n");
        return sb.toString();
    }

    /**
     * Only non-null arguments are put, so an update built from these values changes just those
     * columns. _id and created are never included; on insert the provider stamps created itself.
     */
    public static ContentValues txSetContentValues(   Long pid, String txref, String price, String pincode, Integer status){
        ContentValues values = new ContentValues();
       if(pid!=null){ values.put("purchaseId", pid); }
       if(txref!=null){ values.put("transactionRef", txref); }
       if(price!=null){ values.put("price", price); }
       if(pincode!=null){          values.put("pincode", pincode); }
       if(status!=null){          values.put("status", status);
       }

        return values;
    }

    /**
     * Copies all seven columns, including _id and created. Because the provider's insert stamps
     * created only when it is missing, the row's original time is kept.
     */
    public static ContentValues txGetContentValues( Cursor c ){

       ContentValues values = new ContentValues();

      //put current cursor locationd data  to ContentValues
       values.put("_id", c.getInt(c.getColumnIndexOrThrow("_id")));
       values.put("purchaseId", c.getLong(c.getColumnIndexOrThrow("purchaseId")));
       values.put("transactionRef", c.getString(c.getColumnIndexOrThrow("transactionRef")));
       values.put("price", c.getString(c.getColumnIndexOrThrow("price")));
       values.put("pincode", c.getString(c.getColumnIndexOrThrow("pincode")));
       values.put("status", c.getInt(c.getColumnIndexOrThrow("status")));
       values.put("created", c.getLong(c.getColumnIndexOrThrow("created")));

       return values;
   }


    /**
     * Works like txToString for a price point row, giving six lines; this table has no status or
     * purchaseId column.
     */
    public static String ppToString(Cursor c){
        StringBuffer sb= new StringBuffer();

        sb.append(c.getInt(c.getColumnIndexOrThrow("_id"))).append("\n");
        sb.append(c.getString(c.getColumnIndexOrThrow("amount"))).append("\n");
        sb.append(c.getString(c.getColumnIndexOrThrow("currency"))).append("\n");
        sb.append(c.getString(c.getColumnIndexOrThrow("outpay"))).append("\n");
        sb.append(c.getString(c.getColumnIndexOrThrow("purchaseKey"))).append("\n");
        sb.append(c.getLong(c.getColumnIndexOrThrow("created"))).append("\n");

        return sb.toString();
    }

    /**
     * Null arguments are left out, as in txSetContentValues; created is added by the provider's
     * insert.
     */
    public static ContentValues ppSetContentValues(String amount, String currency, String outpay,String pkey ){
        ContentValues values = new ContentValues();
        if(amount!=null){ values.put("amount", amount); }
        if(currency!=null){ values.put("currency", currency); }
        if(outpay!=null){ values.put("outpay", outpay); }
        if(pkey!=null){ values.put("purchaseKey", pkey); }
       return values;
    }

    /**
     * Copies all six price point columns of the current row, including _id and created.
     */
    public static ContentValues ppGetContentValues( Cursor c ){
        ContentValues values = new ContentValues();


        //put current cursor locationd data  to ContentValues
        values.put("_id", c.getInt(c.getColumnIndexOrThrow("_id")));
        values.put("amount", c.getString(c.getColumnIndexOrThrow("amount")));
        values.put("currency", c.getString(c.getColumnIndexOrThrow("currency")));
        values.put("outpay", c.getString(c.getColumnIndexOrThrow("outpay")));
        values.put("purchaseKey", c.getString(c.getColumnIndexOrThrow("purchaseKey")));
        values.put("created", c.getLong(c.getColumnIndexOrThrow("created")));
        return values;
    }
}
