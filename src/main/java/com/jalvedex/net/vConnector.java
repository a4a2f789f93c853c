package com.jalvedex.net;

import java.lang.ref.WeakReference;

/**
 * State moves CLOSED -> CONNECTING -> CONNECTED -> CLOSING -> CLOSED.
 */
public abstract class vConnector {
	public static final int SOCKET = 0;
	public static final int HTTP_CMNET = 2;
	public static final int HTTP_CMWAP = 3;
	public static final int SOCKET_HTTP_CMWAP = 4;
	protected int state = CLOSED;
	public static final int CLOSED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int CLOSING = 3;
	protected boolean shouldaskretry = false;
	
	public interface Delegate {
		/**
		 * 
		 * @param oldState the previous state
		 * @param newState the state just set
		 */
		public void onConnectionStateUpdated(int oldState, int newState);
	}
	
	/**
	 * Held weakly so the connector does not keep its delegate alive. Once the delegate is
	 * collected, state changes go unreported.
	 */
	protected WeakReference<Delegate> _delegateRef;

	/**
	 * The delegate is called on whichever thread changes the state, including the socket thread.
	 */
	public void setState(int newState) {
		int oldState = state;
		state = newState;
		Delegate delegate = (_delegateRef == null ? null : _delegateRef.get());

		if(delegate != null)
			delegate.onConnectionStateUpdated(oldState, newState);
	}
	
	public vConnector(Delegate delegate) {
		_delegateRef = new WeakReference<Delegate>(delegate);
	}
	
	public abstract void connect(String host, int port);
	public abstract int state();
	public abstract byte[] recv();
	/**
	 * 
	 * @param kv
	 * @return true if data was queued; for null data, whether anything is still pending to send
	 */
	public abstract boolean send(Object kv);
	public abstract void close();

	/**
	 * type is ignored, and a socket connector is always returned.
	 */
	public static vConnector getConnecter(int type, Delegate delegate) {
		return new vSocketConnector(delegate);
	}
}
