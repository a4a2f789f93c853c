/*
 * Runs a plugin's work on a timer fed by tick calls: elapsed time adds up, and once it reaches
 * getSleepLength, work runs once and one interval is subtracted.
 */
package com.jalvedex.service;

public abstract class PPYBasePlugin implements PPYServicePlugin {

	protected String _version = "0.0.0.1";

	boolean active = false;
	long totalTimePassed = 0;

	public abstract String getName();

	public abstract String getVersion();

	public abstract void work();

	public abstract long getSleepLength();

	public boolean isActive() {
		return active;
	}

	/**
	 * With an interval of 600000 and ticks of 250000, the third tick reaches 750000, runs work and
	 * leaves 150000. The method does not check active itself.
	 */
	public final void tick(long timepassed) {
		totalTimePassed += timepassed;
		if (totalTimePassed >= getSleepLength()) {
			work();
			totalTimePassed -= getSleepLength();
		}
	}

	public void activate() {
		active = true;
		work();
		totalTimePassed = 0;
	}

	public void deactivate() {
		active = false;
		totalTimePassed = 0;
	}

}
