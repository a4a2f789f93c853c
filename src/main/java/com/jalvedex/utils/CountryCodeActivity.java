package com.jalvedex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvedex.base.RR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lets the user pick a country. The result carries the English country name ("country"), its
 * calling code without '+' ("ccode") and the caller's "action" extra unchanged. The countries and
 * codes come from the asset countrycodes.txt ("ISO,code" lines).
 */
public class CountryCodeActivity extends Activity {
	public static final String EXTRA_COUNTRY = "country";
	public static final String EXTRA_CCODE = "ccode";
	public static final String EXTRA_ACTION = "action";

	private final ArrayList<String[]> countries = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(RR.string("countrycode"));
		setContentView(RR.layout("countrycode"));
		loadCountries();
		ArrayList<String> labels = new ArrayList<String>(countries.size());
		for (String[] c : countries) {
			// Labels are built in the same order as countries, so a list position indexes both;
			// for example "France (+33)".
			labels.add(LangUtils.format("%s (+%s)", c[2], c[1]));
		}
		ListView list = (ListView) findViewById(RR.id("countries"));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is used directly as an index into countries, which relies on labels
				// matching that order.
				String[] c = countries.get(position);
				// The returned name is always English, while the list shows names in the user's
				// language.
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_COUNTRY, new Locale("", c[0]).getDisplayCountry(Locale.ENGLISH))
						.putExtra(EXTRA_CCODE, c[1])
						.putExtra(EXTRA_ACTION, getIntent().getStringExtra(EXTRA_ACTION)));
				finish();
			}
		});
	}

	/**
	 * Entries are {ISO code, calling code, name in the user's language}, sorted by name.
	 */
	private void loadCountries() {
		ArrayList<String> lines = new ArrayList<String>(256);
		try {
			// linesFromStream() trims each line, drops empty ones and closes the asset stream.
			IOUtils.linesFromStream(getAssets().open("countrycodes.txt"), lines);
		} catch (IOException e) {
			// A missing or unreadable asset leaves the list empty rather than stopping the
			// activity.
			LogUtils.e(e, "Failed to read countrycodes.txt");
		}
		for (String line : lines) {
			int comma = line.indexOf(',');
			// Lines without a comma, or starting with one, are skipped.
			if (comma > 0) {
				String iso = line.substring(0, comma).trim();
				countries.add(new String[] {iso, line.substring(comma + 1).trim(), new Locale("", iso).getDisplayCountry()});
			}
		}
		Collections.sort(countries, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				// Sorted case-insensitively on the displayed name, so the list reads
				// alphabetically.
				return a[2].compareToIgnoreCase(b[2]);
			}
		});
	}
}
