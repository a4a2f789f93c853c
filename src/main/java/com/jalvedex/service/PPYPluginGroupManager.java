package com.jalvedex.service;

import com.jalvedex.checkin.PPYCheckinGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps plugin names to their groups. The apps that run a plugin of one group meet on the group's
 * broadcast action and keep it in the app with the best claim (PapayaService). A plugin of no
 * group forms a group of its own name.
 */
public class PPYPluginGroupManager {
	/**
	 * The group name is appended to this prefix, and getGroupNameFromAction strips it again.
	 */
	private static final String ACTION_PREFIX = "com.jalvedex.service.plugin.";

	/**
	 * Plugin names with their priorities; a higher priority wins.
	 */
	public static class PPYPluginGroup {
		private final String name;
		private final HashMap<String, Integer> plugins = new HashMap<String, Integer>();

		public PPYPluginGroup(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void putPlugin(String pluginName, int priority) {
			// A later put for the same name replaces its priority.
			plugins.put(pluginName, priority);
		}

		public boolean hasPlugin(String pluginName) {
			return plugins.containsKey(pluginName);
		}

		/**
		 * @return 0 for a plugin the group does not list
		 */
		public int getPluginPriority(String pluginName) {
			Integer p = plugins.get(pluginName);
			return p == null ? 0 : p;
		}
	}

	private final ArrayList<PPYPluginGroup> groups = new ArrayList<PPYPluginGroup>(2);

	public PPYPluginGroupManager() {
		// CheckIn is the only group, so any other plugin name forms a group of its own.
		groups.add(new PPYCheckinGroup("CheckIn"));
	}

	private PPYPluginGroup groupOf(String pluginName) {
		// If a plugin is listed in more than one group, the first group in the list wins.
		for (PPYPluginGroup g : groups) {
			if (g.hasPlugin(pluginName)) {
				return g;
			}
		}
		return null;
	}

	public String getGroupName(String pluginName) {
		PPYPluginGroup g = groupOf(pluginName);
		// Plugin "X" that belongs to no group gives group "X".
		return g == null ? pluginName : g.getName();
	}

	public int getPriority(String pluginName) {
		PPYPluginGroup g = groupOf(pluginName);
		// Unlisted plugins all have priority 0, so they lose against any positive one.
		return g == null ? 0 : g.getPluginPriority(pluginName);
	}

	public String getActionString(String pluginName) {
		return ACTION_PREFIX + getGroupName(pluginName);
	}

	public String getGroupNameFromAction(String action) {
		// The prefix followed by "CheckIn" gives "CheckIn". An action without the prefix, or null,
		// comes back unchanged.
		return action != null && action.startsWith(ACTION_PREFIX) ? action.substring(ACTION_PREFIX.length()) : action;
	}
}
