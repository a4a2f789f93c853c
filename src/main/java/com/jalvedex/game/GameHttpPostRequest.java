/*
 * A POST variant of `GameHttpUrlRequest` that carries its body either as raw bytes or as a
 * string-to-string parameter map built from the caller's data.
 */
package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.net.URL;
import java.util.HashMap;

public class GameHttpPostRequest extends GameHttpUrlRequest {

	private HashMap<String,String> _params = new HashMap<String,String>();
	private byte[] _data = null;
	public GameHttpPostRequest(int id, URL uri, boolean _json, ObjNative _func, Object data, final int timeout, final Object param) {
		super(id, uri, _json, _func, timeout, param);
		// A byte array becomes the body. A HashMap is copied with every key and value passed
		// through `LangUtils.objectToString`. Any other type, including null, only logs a warning
		// and leaves the body null and the params empty.
		if (data instanceof byte[]) {
			setData((byte[]) data);
		}else if(data instanceof HashMap) {
			HashMap<String,String> copy = new HashMap<String,String>();
			for(Object key:((HashMap<Object,Object>)data).keySet()){
				String skey = LangUtils.objectToString(key);
				String svalue = LangUtils.objectToString(((HashMap<Object,Object>)data).get(key));
				copy.put(skey, svalue);
			}
			setParams(copy);
		}else
			LogUtils.w("Incorrect data format in http request post.");
	}
	
	public HashMap getParams() {
		return _params;
	}

	/**
	 * Stores the given map reference without copying it.
	 */
	public void setParams(HashMap params) {
		_params = params;
	}

	@Override
	public void setData(byte[] data) {
		_data = data;
	}
	
	@Override
	public byte[] getData() {
		return _data;
	}
}
