/*
 * A single callback for objects that refresh themselves from a JSON context.
 */
package com.jalvedex.view;

import org.json.JSONObject;

public interface JsonConfigurable {
	void refreshWithCtx(JSONObject ctx);
}
