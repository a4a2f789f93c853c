package com.jalvedex.social.internal;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.net.vConnector;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;
import com.jalvedex.utils.util;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The socket client of the SDK (Papaya.papaya), on the transport of the older PapayaThread: a
 * vSocketConnector to PapayaConfigBase.DEFAULT_HOST, port PapayaThread.serverport, whose frames
 * carry util.dumps of [cmd, args...]. Its thread connects, logs the chat session in (Session.login,
 * command 600) and hands every command to the CmdHandler registered for it, on the main thread
 * when the handler is a MainThreadCallback. A lost connection is tried again at a growing interval;
 * while no activity is alive (startDisconnectTask) the connection is dropped and comes back with
 * the next activity. Commands that no handler takes: 36 fun fact, 201 move to another host, 1000
 * zlib-packed command.
 */
public class PapayaThreadManager implements vConnector.Delegate {
	/**
	 * PapayaThread uses the same record: a util.dumps'd list whose element 0 is the fact.
	 */
	private static final String RMS_FACT = "papayafact";
	private static final long MIN_INTERVAL = 1000;
	/**
	 * The reconnect interval doubles from MIN_INTERVAL up to this cap: 1, 2, 4, 8, 16, 32, 60, 60
	 * seconds.
	 */
	private static final long MAX_INTERVAL = 60 * 1000;
	private static final long DISCONNECT_DELAY = 60 * 1000;

	private final HashMap<Integer, CmdHandler> cmdMap = new HashMap<Integer, CmdHandler>(100);
	private final WeakArrayList<PotpConnectionDelegate> connectionDelegates = new WeakArrayList<PotpConnectionDelegate>(8);
	@CheckForNull
	private volatile vConnector connector;
	private volatile boolean running;
	@CheckForNull
	private volatile Thread thread;
	private volatile boolean idle;
	private volatile long interval = MIN_INTERVAL;
	private String host;
	private String funFact;
	private volatile Runnable disconnectTask;

	public PapayaThreadManager() {
		// the fun fact that PapayaThread keeps in the same record
		try {
			if (util.exist(RMS_FACT)) {
				// A damaged record is logged, and the default fact is used instead.
				funFact = (String) ((List) util.loads(util.read(RMS_FACT))).get(0);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to load the fun fact");
		}
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		idle = false;
		// Any pending disconnect task is disowned; it compares itself with disconnectTask and then
		// does nothing.
		disconnectTask = null;
		// The host is reset on every start, so a move from command 201 lasts only until the next
		// close and start.
		host = PapayaConfigBase.DEFAULT_HOST;
		thread = new Thread("PapayaThreadManager") {
			@Override
			public void run() {
				loop();
			}
		};
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}

	public void close() {
		running = false;
		// close does not wait for the thread; the loop ends after its current step.
		thread = null;
		closeConnection();
	}

	private void closeConnection() {
		// A local copy, so the null check and close act on the same connector even if another
		// thread changes the field.
		vConnector c = connector;
		connector = null;
		if (c != null) {
			c.close();
		}
	}

	private boolean isConnected() {
		vConnector c = connector;
		return c != null && c.state() == vConnector.CONNECTED;
	}

	/**
	 * Drops the connection if no activity has come back after DISCONNECT_DELAY.
	 */
	public void startDisconnectTask() {
		// Each call makes a new task, and only the latest one acts.
		final Runnable task = new Runnable() {
			public void run() {
				if (disconnectTask == this && PPYActivityManager.liveActivityCount() == 0) {
					// idle stops the loop from reconnecting until an activity is alive again.
					idle = true;
					closeConnection();
				}
			}
		};
		disconnectTask = task;
		ViewUtils.postDelayed(task, DISCONNECT_DELAY);
	}

	/**
	 * The next attempt to reconnect comes after the shortest interval again.
	 */
	public void resetInterval() {
		interval = MIN_INTERVAL;
	}

	public String getFunFact() {
		return LangUtils.isEmpty(funFact) ? Papaya.getString("base_fpapaya") : funFact;
	}

	private void loop() {
		boolean wasConnected = false;
		// a thread that close() replaced stops, even when start() came again in between
		while (running && thread == Thread.currentThread()) {
			// the thread also runs the SDK's queued web requests, connected or not
			if (Papaya.webDispatcher != null) {
				Papaya.webDispatcher.poll();
			}
			if (idle) {
				if (PPYActivityManager.liveActivityCount() == 0) {
					// While idle with no live activity, the loop checks again every 500 ms without
					// connecting.
					pause(500);
					continue;
				}
				idle = false;
				disconnectTask = null;
			}
			if (!isConnected()) {
				// The first connection shows the connect dialog; every later one shows the
				// reconnect dialog.
				PPYActivityManager.showOverlayDialog(wasConnected ? PPYActivityManager.DIALOG_TYPE_RECONNECT
						: PPYActivityManager.DIALOG_TYPE_CONNECT);
				if (!connect()) {
					pause(interval);
					// The interval grows only on failure; a successful connect resets it.
					interval = Math.min(interval * 2, MAX_INTERVAL);
					continue;
				}
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT);
				// Both dialogs are removed, since either one may be showing.
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_RECONNECT);
				wasConnected = true;
				interval = MIN_INTERVAL;
				if (Papaya.getSession() != null) {
					// Every new connection, including one after a host move, logs the session in
					// again.
					Papaya.getSession().login();
				}
			}
			vConnector c = connector;
			byte[] frame;
			while (c != null && (frame = c.recv()) != null) {
				try {
					dispatch((Vector<Object>) util.loads(frame));
				} catch (Throwable t) {
					LogUtils.e(t, "Failed to handle a command");
				}
			}
			pause(50);
		}
		LogUtils.i("PapayaThreadManager exits");
	}

	private boolean connect() {
		for (int i = 0; i < 3 && running; i++) {
			vConnector c = vConnector.getConnecter(vConnector.SOCKET, this);
			// Published before connect, so close() can reach and close a connection that is still
			// being opened.
			connector = c;
			c.connect(host, PapayaThread.serverport);
			if (c.state() == vConnector.CONNECTED) {
				return true;
			}
		}
		connector = null;
		return false;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// go on with the loop
		}
	}

	private void dispatch(final Vector<Object> s) {
		int cmd = LangUtils.sgetInt(s, 0, -1);
		final CmdHandler handler;
		synchronized (cmdMap) {
			// The handler is called outside the lock, so it can register or unregister commands.
			handler = cmdMap.get(cmd);
		}
		// Registered handlers take precedence over the built-in commands 36, 201 and 1000.
		if (handler instanceof MainThreadCallback) {
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					handler.handleServerResponse(s);
				}
			});
		} else if (handler != null) {
			handler.handleServerResponse(s);
		} else if (cmd == 36) {
			funFact = (String) s.get(1);
			Vector<Object> fact = new Vector<Object>();
			fact.add(funFact);
			util.write(RMS_FACT, util.dumps(fact));
		} else if (cmd == 201) {
			host = (String) s.get(1);
			// The loop then finds no connection and connects to the new host.
			closeConnection();
		} else if (cmd == 1000 && LangUtils.intValue(s.get(1)) == 1) {
			byte[] data = IOUtils.decompressZlib(new ByteArrayInputStream((byte[]) s.get(2)));
			if (data != null) {
				dispatch((Vector<Object>) util.loads(data));
			} else {
				LogUtils.w("failed to decompress %s", s);
			}
		} else if (cmd != 9999) {
			LogUtils.w("unhandled cmd %d", cmd);
		}
	}

	public void send(int cmd, Object... args) {
		// send(5, "a", 7) sends [5, "a", 7].
		Vector<Object> s = new Vector<Object>(args.length + 1);
		s.add(cmd);
		for (Object o : args) {
			s.add(o);
		}
		send(s);
	}

	/**
	 * Commands can only go out on an open connection; others are dropped with a warning.
	 */
	public void send(List data) {
		vConnector c = connector;
		if (c != null && c.state() == vConnector.CONNECTED) {
			c.send(data instanceof Vector ? data : new Vector<Object>(data));
		} else {
			LogUtils.w("not connected, dropped %s", data);
		}
	}

	public void registerCmds(CmdHandler handler, Integer... cmds) {
		synchronized (cmdMap) {
			for (Integer cmd : cmds) {
				// A later handler for the same command replaces the earlier one.
				cmdMap.put(cmd, handler);
			}
		}
	}

	public void unregisterCmd(CmdHandler handler, Integer... cmds) {
		synchronized (cmdMap) {
			for (Integer cmd : cmds) {
				// Only a command that still maps to this handler is removed, so a command taken
				// over by another handler stays.
				if (cmdMap.get(cmd) == handler) {
					cmdMap.remove(cmd);
				}
			}
		}
	}

	public void addConnectionDelegate(PotpConnectionDelegate delegate) {
		synchronized (connectionDelegates) {
			// Null and duplicate delegates are ignored, so each delegate hears an event only once.
			if (delegate != null && !connectionDelegates.contains(delegate)) {
				connectionDelegates.add(delegate);
			}
		}
	}

	public void removeConnectionDelegate(PotpConnectionDelegate delegate) {
		synchronized (connectionDelegates) {
			connectionDelegates.remove(delegate);
		}
	}

	public void onConnectionStateUpdated(int oldState, int newState) {
		// Only changes into CONNECTED or CLOSED are reported; repeated and intermediate states are
		// skipped.
		if (oldState == newState || (newState != vConnector.CONNECTED && newState != vConnector.CLOSED)) {
			return;
		}
		final boolean established = newState == vConnector.CONNECTED;
		// Delegates are called on a copy outside the lock, so a callback can add or remove
		// delegates.
		WeakArrayList<PotpConnectionDelegate> copy = new WeakArrayList<PotpConnectionDelegate>();
		synchronized (connectionDelegates) {
			copy.addAll(connectionDelegates);
		}
		for (int i = 0; i < copy.size(); i++) {
			final PotpConnectionDelegate d = copy.get(i);
			if (d instanceof MainThreadCallback) {
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						tell(d, established);
					}
				});
			} else if (d != null) {
				tell(d, established);
			}
		}
	}

	private static void tell(PotpConnectionDelegate d, boolean established) {
		if (established) {
			d.onConnectionEstablished();
		} else {
			d.onConnectionLost();
		}
	}
}
