package com.jalvedex.service;

/**
 * A job that PapayaService runs on its thread while the plugin is active. Plugins of one group
 * (PPYPluginGroupManager) in several apps agree by broadcast on the one app that runs it.
 */
public interface PPYServicePlugin {
	/**
	 * This name is looked up in PPYPluginGroupManager to find the plugin's group and priority.
	 */
	String getName();

	String getVersion();

	void work();

	/**
	 * @return milliseconds between two runs of work()
	 */
	long getSleepLength();

	boolean isActive();

	/**
	 * @param timepassed milliseconds since the last tick
	 */
	void tick(long timepassed);

	void activate();

	void deactivate();
}
