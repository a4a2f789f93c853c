/*
 * Persists analytics EventRecord objects as serialized text rows in a private SQLite "events"
 * table, so unsent events outlive the process. initialize must run once with a non-null context
 * before getInstance, which throws otherwise. saveEvent stores a record and writes the generated
 * id back onto it, getUnSentEvents reloads every parseable row, and delEvent removes a row by that
 * id. If opening the database fails, _db stays null and every operation does nothing, with
 * getUnSentEvents returning an empty list.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.analytics.EventRecord;
import com.jalvedex.utils.LogUtils;

import java.util.List;
import java.util.Vector;

public class PPYEventDataBase {
	
	private SQLiteDatabase _db;
	private static PPYEventDataBase instance;
	
	private PPYEventDataBase(Context context) {
		try {
			_db = context.openOrCreateDatabase("ppy_events", Context.MODE_PRIVATE, null);
			_db.execSQL("create table if not exists events (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, value text)");
		} catch (Exception e) {
			LogUtils.e("failed to initialize event db!");
		}
	}
	
	public static PPYEventDataBase getInstance() {
		if (instance == null) {
			throw new IllegalStateException("database must be initialized first!");
		}
		return instance;
	}
	
	/**
	 * Repeated calls after a successful first one keep the existing instance and ignore the new
	 * context.
	 */
	public static void initialize(Context context) {
		if (context == null) {
			throw new IllegalStateException("you must not provide a null context to initilize db!!");
		}
		if (instance == null) {
			instance = new PPYEventDataBase(context);
		}
	}
	
	public List<EventRecord> getUnSentEvents() {
		List<EventRecord> list = new Vector<EventRecord>();
		if (_db != null) {
			Cursor cursor = _db.query("events", new String[] {"id", "value"}, null, null, null, null, null, null);
			while(cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String value = cursor.getString(cursor.getColumnIndex("value"));
				// Rows that parseJson cannot turn into a record are skipped but stay in the table.
				EventRecord record = EventRecord.parseJson(value);
				if( record != null) {
					record.setId(id);
					// Marks each reloaded record as coming from storage rather than freshly
					// created.
					record.setHistory("1");
					list.add(record);
				}
			}
			cursor.close();
		}
		return list;
	}
	
	public void delEvent(EventRecord record) {
		if (_db != null) {
			// Only records that went through saveEvent (or getUnSentEvents) carry an id; any other
			// record throws here.
			if (record.getId() != null) {
				_db.delete("events", "id == ?", new String[] {record.getId()});
			} else {
				throw new IllegalStateException("the record must have an id for db to delete!");
			}
		}
	}
	
	public void saveEvent(EventRecord record) {
		if (_db != null) {
			ContentValues value = new ContentValues();
			value.put("value", record.toDbSaveString());
			// insert returns -1 on failure. The query then looks for rowid -1, finds nothing, and
			// the record keeps no id.
			long row_id = _db.insert("events", "", value);
			Cursor cursor = _db.query("events", new String[]{"id"}, "rowid == " + row_id, null, null, null, null);
			if (cursor.moveToFirst()) {
				record.setId(cursor.getString(0));
			}
			cursor.close();
		}
	}
	
	@Override
	protected void finalize() {
		if (_db != null) {
			_db.close();
			_db = null;
		}
	}
}
