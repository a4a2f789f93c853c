package com.jalvedex.base;

import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.HashMap;

/**
 * Badge labels of the tabs that a page sets for the whole app (tab name to label); monitors are
 * told through fireDataStateChanged. EntryActivity shows them beside its own local values.
 */
public class TabBadgeValues extends AbstractDataStateProvider {
	/**
	 * setLabel does not notify the monitors by itself.
	 */
	private final HashMap<String, String> labels = new HashMap<String, String>(8);

	/**
	 * An empty label removes the badge of the tab.
	 */
	public synchronized void setLabel(String tab, @CheckForNull String label) {
		// Null and empty both remove the badge, so getLabel never returns an empty label.
		if (LangUtils.isEmpty(label)) {
			labels.remove(tab);
		} else {
			labels.put(tab, label);
		}
	}

	@CheckForNull
	public synchronized String getLabel(String tab) {
		return labels.get(tab);
	}
}
