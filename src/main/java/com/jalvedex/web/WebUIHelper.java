package com.jalvedex.web;

import com.jalvedex.utils.ViewUtils;

import java.util.HashMap;

/**
 * The UI helper of the WebViewController pages: PPYWebUIHelper's registry of native views by type
 * and id, plus hiding the loading views when the connection is lost.
 */
public class WebUIHelper extends PPYWebUIHelper {

  /**
   * Takes the activity (loading) views off screen; they are kept, so the page can show them again.
   */
  public void hideLoadingViews() {
    // A null map means no loading view is registered, so there is nothing to hide.
    HashMap<String, Object> map = _uiMap.get(Type.Activity);
    if (map != null) {
      for (Object view : map.values()) {
        ViewUtils.removeFromSuperView(view);
      }
    }
  }
}
