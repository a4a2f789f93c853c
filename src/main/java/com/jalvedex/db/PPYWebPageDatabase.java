/*
 * Extends the base database with a page table that stores page content, type and version by name,
 * plus an overall version kept in the kv table under k_version. The page table is created inside
 * the createInitialTables hook, so it exists before the constructor returns.
 */
package com.jalvedex.db;

import android.database.Cursor;

import com.jalvedex.utils.LogUtils;

// database with page support
public class PPYWebPageDatabase extends PPYDatabase {
  public PPYWebPageDatabase(String dbFilename) {
    super(dbFilename);
  }

  @Override
  protected void createInitialTables() {
    super.createInitialTables();
    createPageTable();
  }

  protected void createPageTable() {
    createTable("create table if not exists page (name TEXT, content TEXT, type INTEGER, version INTEGER, PRIMARY KEY(name))");
  }

  /**
   * Returns null when no row matches or the handle is null, and the debug log then reports -1 as
   * the length.
   */
  public synchronized String newPageContent(String name) {
    String ret = null;
    if (_db != null) {
      Cursor cursor = _db.rawQuery("SELECT content FROM page WHERE name=?", new String[] {name});
      if (cursor != null) {
        try {
          if (cursor.moveToNext()) {
            ret = cursor.getString(0);
          }
        } catch (Exception e) {
          LogUtils.w(e, "Failed to newPageContent %s", name);
        } finally {
          cursor.close();
        }
      }
    }
    LogUtils.d("new page content from db %s, length %d", name, ret != null ? ret.length() : -1);
    return ret;
  }

  public void savePage(String name, String content, int type, int version) {
    // name is the primary key, so saving the same name again replaces its content, type and
    // version.
    update("REPLACE INTO page (name, content, type, version) VALUES (?, ?, ?, ?)",
        name, content, type, version);
  }

  public int getVersion() {
    // Gives 0 when no version has been saved yet.
    return this.kvInt("k_version", 0);
  }

  public void setVersion(int version) {
    this.kvSaveInt("k_version", version, -1);
  }

}
