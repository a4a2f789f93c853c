/*
 * Finds Android resource ids by name at run time, using reflection on the nested R$layout, R$id,
 * R$drawable, R$string, R$anim and R$style classes of a package. setup must run before any lookup.
 * Each lookup reads the static int field with the given name and returns 0 when it cannot.
 */
package com.jalvedex.base;

import android.content.Context;

public class RR {
	
	private static Class _layout;
	private static Class _id;
	private static Class _drawable;
	private static Class _string;
	private static Class _anim;
	private static Class _style;
	
	public static void setup() {
		setup(PapayaConfig.packageName);
	}

	/**
	 * Uses the given context's package instead of PapayaConfig.packageName.
	 */
	public static void setup(Context ctx) {
		setup(ctx.getPackageName());
	}

	private static void setup(String packageName) {
		// Resource ids are looked up by reflection on the host app's R classes
		String rPrefix = packageName + ".R$";
		// Classes load in this order, and a missing one jumps to the catch. That class and every
		// class after it stay unset, so their lookups end in a caught exception and return 0.
		try {
			_layout = Class.forName(rPrefix + "layout");
			_id = Class.forName(rPrefix + "id");
			_drawable = Class.forName(rPrefix + "drawable");
			_string = Class.forName(rPrefix + "string");
			_anim = Class.forName(rPrefix + "anim");
			_style = Class.forName(rPrefix + "style");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static int layout(String name) {
		try {
			// For example, layout("title") returns the value of R.layout.title in the host
			// package; an unknown name or an unset class prints a stack trace and returns 0.
			return _layout.getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static int drawable(String name) {
		try {
			return _drawable.getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static int id(String name){
		try {
			return _id.getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static int string(String name){
		try {
			return _string.getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static int anim(String name){
		try {
			return _anim.getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int style(String name){
		try {
			return _style.getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	// the forms the SDK code calls
	public static int stringID(String name) {
		return string(name);
	}

	public static int drawableID(String name) {
		return drawable(name);
	}

	/**
	 * With report false a missing drawable gives 0 without a printed stack trace.
	 */
	public static int drawableID(String name, boolean report) {
		if (report) {
			return drawable(name);
		}
		// Same lookup as drawable(name), but a failure returns 0 without printing anything.
		try {
			return _drawable.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public static int layoutID(String name) {
		return layout(name);
	}

	public static int animID(String name) {
		return anim(name);
	}

	public static int styleID(String name) {
		return style(name);
	}
}
