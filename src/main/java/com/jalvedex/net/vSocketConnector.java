/*
 * Non-blocking TCP connector for length-prefixed messages, where each message is a 4-byte
 * big-endian length followed by that many bytes. connect opens the channel on the caller's thread,
 * then starts run on a new thread, which uses a Selector to read frames into recvbuffer and to
 * write the queued buffers in sendbuffer. send serializes an object with util.dumps and queues it,
 * and recv pops completed bodies. The shared state field ends the loop once it leaves CONNECTED,
 * and every change is reported to the delegate.
 */
package com.jalvedex.net;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class vSocketConnector extends vConnector implements Runnable {
	private SocketChannel conn;
	protected String host;
	protected int port;
	/**
	 * Complete message bodies without their headers, oldest first.
	 */
	protected Vector<byte[]> recvbuffer = new Vector<byte[]>();
	/**
	 * Each message adds a header buffer and then a body buffer; the front buffer is written until
	 * it is empty.
	 */
	protected Vector<ByteBuffer> sendbuffer = new Vector<ByteBuffer>();
	protected volatile boolean running = false;

	public vSocketConnector(Delegate delegate) {
		super(delegate);
	}

	public void connect(String host, int port) {
		// Closes the old connection and waits for the previous run loop to exit before host, port
		// and conn are replaced; an interrupt stops the wait and restores the flag.
		close();
		while(running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		this.host = host;
		this.port = port;
		setState(CONNECTING);
		if(_connect()) {
			setState(CONNECTED);
			new Thread(this).start();
		} else {
			setState(CLOSED);
		}
	}

	public int state() {
		return state;
	}

	public byte[] recv() {
		byte[] bs = null;
		// Returns null when not connected or when nothing has arrived yet.
		if (state != CONNECTED) {
			bs = null;
		} else {
			try {
				bs = (recvbuffer.size() == 0) ? null : recvbuffer.remove(0);
			} catch (Exception ex) {
			}
		}
		return bs;
	}

	public void close() {
		if (state != CLOSED) {
			try {
				setState(CLOSING);
				_close();
				recvbuffer.removeAllElements();
				sendbuffer.removeAllElements();
				host = null;
			} catch (Exception e) {
			}
		}
	}

	protected boolean _connect() {
		boolean connected = false;
		try {
			conn = SocketChannel.open();
			conn.configureBlocking(false);
			InetSocketAddress isa = new InetSocketAddress(host, port);
			conn.connect(isa);
			int cnt = 0;
			// 15000/100 = 150 polls of 100 ms, which is about 15 s, during which the caller is
			// blocked.
			int maxcnt = 1000 * 15 / 100;  // 15s
			while(!conn.finishConnect() && cnt < maxcnt) {
				cnt++;
				Thread.sleep(100); 
			}
			connected = conn.isConnected();
		} catch (SecurityException e) {
			LogUtils.w(e, "Failed to connect");
		} catch (Exception e) {
			LogUtils.w(e, "Failed to connect");
		}
		if (!connected && conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
				LogUtils.w(e, "Failed to close conn after connect failure");
			}
		}
		return connected;
	}

	public void run() {
		running = true;
		setState(CONNECTED);

		// content stays null while a header is being read and is non-null while a body is being
		// filled.
		ByteBuffer head = ByteBuffer.allocate(4);
		ByteBuffer content = null;
		head.order(ByteOrder.BIG_ENDIAN);
		
		int idlecnt = 0;
		
		try {
			Selector sel = Selector.open();
			SelectionKey key = conn.register(sel, SelectionKey.OP_READ);
	
			while(state == CONNECTED) {
				try {
					if(!conn.isConnected()) {
						setState(CLOSING);
						break;
					}
	
					// Write interest is requested only when something is queued.
					int interestOps = SelectionKey.OP_READ | (sendbuffer.size() > 0 ? SelectionKey.OP_WRITE : 0); 
					key.interestOps(interestOps);
					// Waits at most 1 s, so idlecnt grows about once per quiet second.
					sel.select(1000 * 1);
					if(key.isValid()) {
						int readyOps = key.readyOps();
						idlecnt++;
						if((readyOps & SelectionKey.OP_READ) > 0) {
							int ret = 0;
							if(content != null) {
								try {
									ret = conn.read(content);
								} catch (Exception e) {
									LogUtils.w(e, "Failed to read content");
								}
							} else {
								try {
									ret = conn.read(head);
								} catch (Exception e) {
									LogUtils.w(e, "Failed to read head");
								}
							}
							// A negative count means end of stream.
							if (ret < 0) {
								LogUtils.w("read failed ret=%d, closing the channel", ret);
								try {
									conn.close();
								} catch (Exception e) {
									LogUtils.e(e, "Failed to close conn");
								}
								setState(CLOSING);
								break;
							} else if(ret > 0) {
								idlecnt = 0;
								// a full 4-byte length header has arrived: allocate the body buffer
								if (!head.hasRemaining()) {
									head.rewind();
									// For example, header bytes 00 00 01 00 give 256. A negative
									// length or a failed allocation closes the connection. A
									// length of 0 produces an empty body that completes at once.
									int len = head.getInt();
									head.rewind();
									ByteBuffer body = null;
									if (len >= 0) {
										try {
											body = ByteBuffer.allocate(len);
										} catch (OutOfMemoryError oom) {
											body = null;
										}
									}
									if (body == null) {
										LogUtils.w("invalid content length %d, closing the channel", len);
										try {
											conn.close();
										} catch (Exception e) {
											LogUtils.e(e, "Failed to close conn");
										}
										setState(CLOSING);
										break;
									}
									content = body;
								}
								if (content != null && !content.hasRemaining()) {
									recvbuffer.add(content.array());
									content = null;
								}
							}
						}
	
						// At most one write per pass; after a partial write the buffer stays at
						// the front for the next pass.
						if ((readyOps & SelectionKey.OP_WRITE) > 0 && sendbuffer.size() > 0) {
							idlecnt = 0;
							ByteBuffer bb = sendbuffer.elementAt(0);
							try {
								conn.write(bb);
							} catch (Exception e) {
								setState(CLOSING);
							}
							if (!bb.hasRemaining()) {
								sendbuffer.remove(0);
							}
						}
						
						
						// After 60 quiet passes, queues a keep-alive message holding 9999.
						if(idlecnt >= 60) {
							idlecnt = 0;
							
							LogUtils.v("send idle");
							Vector<Integer> v = new Vector<Integer>();
							v.add(9999);
							send(v);
						}
						
					} else {
						LogUtils.w("invalid key");
						try {
							key.cancel();
							if(conn != null)
								conn.close();
						} catch (Exception e) {
							LogUtils.w(e, "Failed to cancel key");
						}
						setState(CLOSING);
					}
				} catch (Exception e) {
					LogUtils.e(e, "other error in run of vSocketConnector");
				}
			}
			
			sel.close();
	
		} catch (Exception e) {
			LogUtils.e(e, "error in run of vSocketConnector");
		}
		
		if (conn != null)
			try {
				conn.close();
			} catch (IOException ie) {
				LogUtils.w(ie, "Failed to close conn in run");
			}

		// running is cleared last, so connect's wait ends only after CLOSED has been reported.
		setState(CLOSED);
		running = false;
	}

	/**
	 * When CLOSED, first reconnects to the stored host and port. A null kv queues nothing. A
	 * 10-byte dump queues 00 00 00 0A and then the body; the synchronized block keeps the pair
	 * adjacent.
	 */
	public boolean send(Object kv) {
		if (state() == CLOSED) {
			connect(host, port);
		}
		if(kv == null) {
			return sendbuffer.size() > 0;
		}
		
		byte[] buf = util.dumps(kv);
		ByteBuffer head = ByteBuffer.allocate(4);
		head.order(ByteOrder.BIG_ENDIAN);
		head.putInt(buf.length);
		((Buffer) head).rewind();
		synchronized (sendbuffer) {
			sendbuffer.addElement(head);
			sendbuffer.addElement(ByteBuffer.wrap(buf));
		}
		
		return true;
	}

	/**
	 * Errors while closing are logged and swallowed.
	 */
	protected void _close() {
		try {
			LogUtils.d("start closing...");
			conn.close();
			conn = null;
			LogUtils.d("end closing.");
		} catch (Exception i) {
			LogUtils.e(i, "failed to close connection");
		}
	}
}
