package com.jalvedex.view;

/**
 * A command offered by a list header, shown as a button labelled with label. data carries what
 * the command works on.
 */
public class Action {
	public int id;
	public CharSequence label;
	public boolean enabled;
	public Object data;

	/**
	 * Fields stay public and mutable, so a header can change label or enabled after creation.
	 */
	public Action(int id, CharSequence label, boolean enabled, Object data) {
		this.id = id;
		this.label = label;
		this.enabled = enabled;
		this.data = data;
	}
}
