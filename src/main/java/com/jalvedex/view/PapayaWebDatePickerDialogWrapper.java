/*
 * Builds a DatePickerDialog whose first date comes from JSON, defaulting to today, and when a date
 * is set writes the result into the web view with JavaScript. There is an optional callback, plus
 * optional assignments to named variables for the year, month, day and formatted date text.
 */
package com.jalvedex.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class PapayaWebDatePickerDialogWrapper implements DatePickerDialog.OnDateSetListener {
	private PPYWebView _webView;
	private DatePickerDialog _dialog;
	/**
	 * Pattern gives an abbreviated month name, the day, a comma and a four-digit year, in the
	 * default locale.
	 */
	private DateFormat _format = new SimpleDateFormat("MMM d, yyyy");
	private JSONObject _ctx;
	
	public PapayaWebDatePickerDialogWrapper(PPYWebView webView, JSONObject ctx) {
		_webView = webView;
		_ctx = ctx;
		setupViews();
	}
	
	public DatePickerDialog getDialog() {
		return _dialog;
	}
	
	private void setupViews() {
		Calendar calendar = Calendar.getInstance();
		int year = LangUtils.intValue(WebUtils.getJsonString(_ctx, "initYear"), calendar.get(Calendar.YEAR));
		// initMonth is zero-based, as DatePickerDialog and Calendar.MONTH expect.
		int month = LangUtils.intValue(WebUtils.getJsonString(_ctx, "initMonth"), calendar.get(Calendar.MONTH));
		int day = LangUtils.intValue(WebUtils.getJsonString(_ctx, "initDay"), calendar.get(Calendar.DAY_OF_MONTH));
		String title = WebUtils.getJsonString(_ctx, "title");
		
		_dialog = new DatePickerDialog(_webView.getActivity(), this, year, month, day);
		_dialog.setTitle(title);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The picker reports months zero-based; JavaScript receives them one-based, so March
		// arrives as 2 and is sent as 3.
		++monthOfYear;
		String action = WebUtils.getJsonString(_ctx, "action");
		if (action != null)
			_webView.callJS(LangUtils.format("%s(%d, %d, %d)", action, year, monthOfYear, dayOfMonth));
		
		action = WebUtils.getJsonString(_ctx, "year");
		if (action != null) _webView.callJS(action + "=" + year);
		
		action = WebUtils.getJsonString(_ctx, "month");
		if (action != null) _webView.callJS(action + "=" + monthOfYear);
		
		action = WebUtils.getJsonString(_ctx, "day");
		if (action != null) _webView.callJS(action + "=" + dayOfMonth);
		
		action = WebUtils.getJsonString(_ctx, "datetext");
		if (action != null) 
			_webView.callJS(LangUtils.format("%s='%s'", action, _format.format(new Date(year - 1900, monthOfYear - 1, dayOfMonth))));
	}
}
