package com.jalvedex.base;

import java.util.Vector;

/**
 * Receives the server commands it is registered for (PapayaThread.registerCmds,
 * PapayaThreadManager.registerCmds). Element 0 of the vector is the command number.
 */
public interface CmdHandler {
	/**
	 * The arguments follow from element 1; their types depend on the command.
	 */
	public void handleServerResponse(Vector<Object> cmd);
}
