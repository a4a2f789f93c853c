package com.jalvedex.view.charge;

/**
 * A notice a dialog hands to its SignalReceiver.
 */
public class Signal {
}
