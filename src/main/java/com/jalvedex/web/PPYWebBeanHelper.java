/*
 * Reads and writes JavaBean-style properties on any object by reflection, using get and set method
 * names built from the property name. Dotted paths walk through getters to the last object, then
 * call its setter or getter. Setter arguments arrive as JSON parsed into an argument array; errors
 * are logged and swallowed, so callers see null or no change.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYWebBeanHelper {
	private static final Object[] EMPTY_ARGS = new Object[0];

	/**
	 * The int is turned into its JSON text and set through the string overload, so 5 becomes "5".
	 */
	public static void setProperty(Object o, String property, int value) {
		try {
			setProperty(o, property, JSONObject.numberToString(value));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setProperty(Object o, String property, String jsonValue) {
		if (o == null || property == null)
			return;
		try {
			// property may contain dot like: abc.xyz, in which case set
			// the xyz property of abc
			String[] tokens = property.split("\\.");
			Object target = o;
			for (int i = 0; i < tokens.length; ++i) {
				String token = tokens[i];
				if (i < tokens.length - 1) {
					target = getSimpleProperty(target, token);
					if (target == null)
						return;
				} else
					setSimpleProperty(target, token, jsonValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.w(e, "Failed to setProperty %s, %s, %s", o, property, jsonValue);
		}
	}

	public static void setSimpleProperty(Object o, String property, String value) {
		if (o == null || property == null)
			return;
		try {
			// The first public method with the setter name whose invoke succeeds wins; overloads
			// that fail, such as on a wrong argument count, are logged and the next is tried.
			String setter = "set" + capitalize(property);
			Method[] methods = o.getClass().getMethods();
			for (int i = 0; i < methods.length; ++i) {
				Method m = methods[i];
				if (m.getName().equals(setter)) {
					Object[] args = WebUtils.parseJsonAsArray(value);
					try {
						m.invoke(o, args);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.v("set property %s, %s", property, value);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.w(e, "Faile to setSimpleProperty %s, %s, %s", o, property, value);
		}
	}

	public static Object getProperty(Object o, String property) {
		if (o == null || property == null)
			return null;
		try {
			// property may contain dot like: abc.xyz, in which case get
			// the xyz property of abc
			String[] tokens = property.split("\\.");
			Object target = null;
			for (int i = 0; i < tokens.length; ++i) {
				String token = tokens[i];
				// The first step reads from o and later steps from the previous result; a null at
				// any step makes the whole path null.
				target = getSimpleProperty(i == 0 ? o : target, token);
				if (target == null)
					return null;
			}
			return target;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object getSimpleProperty(Object o, String property) {
		if (o == null || property == null)
			return null;
		try {
			String getter = "get" + capitalize(property);
			Method[] methods = o.getClass().getMethods();
			for (int i = 0; i < methods.length; ++i) {
				Method m = methods[i];
				// The first public method with the getter name is called with no arguments; if it
				// needs arguments the invoke throws and the result is null.
				if (m.getName().equals(getter)) {
					return m.invoke(o, EMPTY_ARGS);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String capitalize(String property) {
		// "name" becomes "Name", while "URL" and the empty string come back unchanged.
		return LangUtils.isEmpty(property) ? property : Character.isUpperCase(property.charAt(0)) ? property : (""
				+ property.substring(0, 1).toUpperCase() + property.substring(1));
	}
}
