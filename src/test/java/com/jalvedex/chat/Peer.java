package com.jalvedex.chat;

import com.jalvedex.AndroidHost;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The other side of a chat: an account of the stand-in server logged in over a plain socket, with
 * the frames of the program's protocol (a 4-byte length and util.dumps of [cmd, args...]).
 */
public final class Peer implements AutoCloseable {
	private final Socket socket;
	private final DataOutputStream out;
	private final List<List<Object>> frames = new ArrayList<List<Object>>();

	private Peer() throws IOException {
		socket = new Socket("127.0.0.1", PapayaThread.serverport);
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					synchronized (frames) {
						frames.add((List<Object>) util.loads(frame));
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Logs the account in as the program's login command does. */
	public static Peer login(String name, String password) throws Exception {
		Peer p = new Peer();
		p.send(0, 6, 137, name, util.getmd5(util.utf8_encode(password)), 0);
		p.await(0);
		return p;
	}

	public synchronized void send(Object... frame) throws IOException {
		byte[] b = util.dumps(new Vector<Object>(Arrays.asList(frame)));
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	/** Waits (running the main looper) for the next frame of the command and takes it. */
	public List<Object> await(int cmd) throws InterruptedException {
		final List<Object>[] found = new List[1];
		AndroidHost.await(() -> {
			synchronized (frames) {
				for (List<Object> f : frames) {
					if (LangUtils.sgetInt(f, 0, -1) == cmd) {
						frames.remove(f);
						found[0] = f;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits, without the main looper, for a frame that begins with the items to come in, and leaves it. */
	public void awaitOffLooper(Object... items) throws InterruptedException {
		List<Object> begin = Arrays.asList(items);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			synchronized (frames) {
				for (List<Object> f : frames) {
					if (f.size() >= begin.size() && f.subList(0, begin.size()).equals(begin)) {
						return;
					}
				}
			}
		}
		throw new AssertionError("timed out");
	}

	public void close() throws IOException {
		socket.close();
	}
}
