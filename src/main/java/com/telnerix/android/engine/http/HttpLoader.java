/*
 * Fetches an XML flow response over HTTP GET and turns its first action into the parameters for
 * the next request. getMap builds a name-to-value map from a ZgAction. load, or getResponse which
 * calls it, appends that map as a query string and parses the body with XmlResponseParser into a
 * ZgRespond, and getAction picks the action to continue with. All methods are static and share no
 * state.
 */
package com.telnerix.android.engine.http;

import android.util.Log;

import com.telnerix.android.engine.exceptions.ZgHttpLoadException;
import com.telnerix.android.engine.xml.XmlResponseParser;
import com.telnerix.android.engine.xml.pojo.flow.ZgAction;
import com.telnerix.android.engine.xml.pojo.flow.ZgParam;
import com.telnerix.android.engine.xml.pojo.flow.ZgRespond;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpLoader {
	
	private final static String LOG_TAG = HttpLoader.class.getSimpleName();
	
	private final static boolean DEBUG_CONTENT = false;
	private final static boolean DEBUG_ENTITY = false;
	
	/**
	 * Returns only the query suffix, not the whole URL: it starts with & if url already holds a ?
	 * and with ? otherwise. Pairs follow HashMap iteration order and values are URL-encoded, so
	 * for a url ending in ?a=1 and params {b: "x y"} the result is "&b=x+y". An empty map yields
	 * just the lone separator.
	 */
	private static String buildParamsList(String url, HashMap<String,String> params) {
		
		int paramCount = 0;
		
		StringBuffer sb;
		
		if(url.contains("?")) {
			sb = new StringBuffer("&");
		}else {
			sb = new StringBuffer("?");
		}
		
		for(String key : params.keySet()) {
			
			// paramCount only stops the first pair from getting an & on top of the opening
			// separator.
			if(paramCount > 0) {
				sb.append("&");
			}
			
			String value = URLEncoder.encode(params.get(key));
			sb.append(key).append("=").append(value);
			++paramCount;
		}
		
		return sb.toString();
	}
	
	public static ZgRespond load(String url, HashMap<String,String> params) throws ZgHttpLoadException{
		
		ZgRespond respond = null;
		
		HttpClient httpclient = new DefaultHttpClient();
		// A null params map sends url unchanged.
		String uri = url + ((params != null) ? buildParamsList(url, params) : "");
		
		try {
			
			HttpGet httpOp = new HttpGet(uri);
			httpOp.addHeader("User-Agent", "Android");
			
			HttpResponse response = httpclient.execute(httpOp);
			HttpEntity entity = response.getEntity();
			
			// With no entity the method returns null instead of throwing, so callers must check
			// the result.
			if (entity != null) {
				
		        InputStream is = entity.getContent();
		        
		        XmlResponseParser parser = new XmlResponseParser();
				respond = parser.parse(is);
		    }
			
	    } catch (ClientProtocolException e) {
	    	// Each transport failure is logged and then wrapped, so callers only need to handle
	    	// ZgHttpLoadException.
	    	Log.e(LOG_TAG, "ClientProtocolException", e);
	    	throw new ZgHttpLoadException(e);
	    } catch (IllegalStateException e) {
	    	Log.e(LOG_TAG, "IllegalStateException", e);
	    	throw new ZgHttpLoadException(e);
	    } catch (IOException e) {
	    	Log.e(LOG_TAG, "IOException", e);
	    	throw new ZgHttpLoadException(e);
	    }
		
		return respond;
	}
	
	/**
	 * Adds _eventId first when the action has one, then adds each ZgParam. A non-null mapping
	 * value for the param's name replaces the param's own value, so param amount=1 with mapping
	 * {amount: 5} gives amount=5. A later entry with the same name overwrites an earlier one,
	 * including a param named _eventId.
	 */
	public static HashMap<String,String> getMap(ZgAction action, HashMap<String,String> mapping) {
		
		ArrayList<ZgParam> paramList = action.getParamsList();
		
		HashMap<String,String> requestParams = new HashMap<String, String>();
		
		if (action.getEventId() != null) {
			requestParams.put("_eventId", action.getEventId());
		}
		
		for(ZgParam param : paramList) {
			if(mapping != null) {
				if(mapping.get(param.getName()) != null) {
					requestParams.put(param.getName(), mapping.get(param.getName()));
				}else{
					requestParams.put(param.getName(), param.getValue());
				}
			}else {
				requestParams.put(param.getName(), param.getValue());
			}
			
		}
		
		return requestParams;
	}
	
	
	public static ZgRespond getResponse(String url, HashMap<String,String> params) throws ZgHttpLoadException{
		
		return HttpLoader.load(url, params);
	}
	
	/**
	 * Takes the first action of the response. An empty list yields a new ZgAction, so callers get
	 * an object instead of an IndexOutOfBoundsException.
	 */
	public static ZgAction getAction(ZgRespond reponse) {
		
		ArrayList<ZgAction> list = reponse.getActionsList();
		return ((list.size() == 0) ? new ZgAction() : list.get(0));
	}
}
