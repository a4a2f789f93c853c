/*
 * Keeps a registry of UI objects created for a web page, grouped first by an integer code from
 * Type and then by a string id, and applies bulk operations across them. Callers register objects
 * with addView, look them up with findView and drop them with removeView. The remaining methods
 * walk the registry to change visibility, detach objects from their parent view, or tear
 * everything down. Ids containing "__p" mark objects that the non-persistent detach methods leave
 * in place. Objects are held as plain Object, and every view operation on them goes through
 * ViewUtils.
 */
package com.jalvedex.web;

import android.content.DialogInterface;

import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PPYWebUIHelper implements Clearable {
  /**
   * The outer key is a Type code and the inner key is the uiid. addView creates inner maps on
   * first use, and after clear they stay in place but empty.
   */
  protected HashMap<Integer, HashMap<String, Object>> _uiMap = new HashMap<Integer, HashMap<String, Object>>();

  /**
   * Type codes used as outer keys. Max is one past the last code, and the loops below cover codes
   * 1 to 13 only. An object registered under any other int is still reached by
   * updateViewsVisibility and findView, but not by the detach or clear methods.
   */
  public static class Type {
    static public final int Menu = 1;
    static public final int AvatarBar = 2;
    static public final int Indicator = 3;
    static public final int Activity = 4;
    static public final int ExchangeChips = 5;
    static public final int Horibar = 6;
    static public final int Selector_Dialog = 7;
    static public final int AlertView = 8;
    static public final int Facebook_Login_Button = 9;
    static public final int WebView = 10;
    static public final int InputView = 11;
    static public final int Multi_InputView = 12;
    static public final int Mixed_InputView = 13;
    static public final int Max = 14;
  }

  public void updateViewsVisibility(int visibility) {
    Collection<HashMap<String, Object>> maps = _uiMap.values();
    // Unlike the loops below, this walks every inner map whatever its type code.
    for (HashMap<String, Object> map : maps) {
      for (Object o : map.values()) {
        ViewUtils.setVisibility(o, visibility);
      }
    }
  }

  public void addView(int type, String uiid, Object view) {
    HashMap<String, Object> map = _uiMap.get(type);
    if (map == null) {
      map = new HashMap<String, Object>();
      _uiMap.put(type, map);
    }
    // The first object registered under an id wins. A second addView with the same type and uiid
    // only logs a warning and does not store the new object, so call removeView first to replace
    // an entry.
    if (map.containsKey(uiid)) {
      LogUtils.w("UI existed, type %d, uiid %s, ui %s", type, uiid, view);
    } else {
      map.put(uiid, view);
    }
  }

  /**
   * Returns null when the type has no map yet or the uiid is not in it.
   */
  public Object findView(int type, String uiid) {
    Object ret = null;
    HashMap<String, Object> map = _uiMap.get(type);
    if (map != null) {
      ret = map.get(uiid);
    }
    return ret;
  }

  /**
   * Only forgets the entry; the object is neither detached from its parent view nor cleared.
   */
  public void removeView(int type, String uiid) {
    HashMap<String, Object> map = _uiMap.get(type);
    if (map != null) {
      map.remove(uiid);
    }
  }
  
  // Views whose id contains "__p" are persistent and stay attached
  public void removeNonPersistFromSuperview() {
    for (int i=1; i<Type.Max; ++i) {
      HashMap<String, Object> map = _uiMap.get(i);
      if (map != null) {
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
          String key = entry.getKey();
          // This is a substring test, so "__p" anywhere in the id counts: "list__p2" stays
          // attached while "list" is detached. Entries remain in the map either way.
          if (!key.contains("__p")) {
            ViewUtils.removeFromSuperView(entry.getValue());
          }
        }
      }
    }
  }
  
  public void removeNonPersistentFromSuperviewInSet(Collection<String> viewIdSet) {
    for (int i=1; i<Type.Max; ++i) {
      HashMap<String, Object> map = _uiMap.get(i);
      if (map != null) {
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
          String key = entry.getKey();
          // An id is detached only if it is both in viewIdSet and non-persistent. Ids in the set
          // that are not registered are ignored.
          if (viewIdSet.contains(key) && !key.contains("__p")) {
            ViewUtils.removeFromSuperView(entry.getValue());
          }
        }
      }
    }
  }

  /**
   * Detaches every registered object in codes 1 to 13, persistent ones included, without removing
   * any from the map.
   */
  public void removeAllFromSuperview() {
    for (int i=1; i<Type.Max; ++i) {
      HashMap<String, Object> map = _uiMap.get(i);
      if (map != null) {
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
          ViewUtils.removeFromSuperView(entry.getValue());
        }
      }
    }
  }

  @Override
  public void clear() {
    for (int i=1; i<Type.Max; ++i) {
      HashMap<String, Object> map = _uiMap.get(i);
      if (map != null) {
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
          // Each entry gets its own try block, so a failure on one object is printed and the rest
          // are still detached, cleared and dismissed.
          try {
            ViewUtils.removeFromSuperView(entry.getValue());
            if (entry.getValue() instanceof Clearable) {
              ((Clearable) entry.getValue()).clear();
            }
            if (entry.getValue() instanceof DialogInterface) {
              ((DialogInterface) entry.getValue()).dismiss();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // The map is emptied only after the loop, because removing entries while iterating
        // entrySet would break the iteration.
        map.clear();
      }
    }
  }
}
