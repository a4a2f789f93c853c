/*
 * Process-wide singleton that runs HtmlProcess tasks with at most K_PROCESS_MAX of them at once.
 * New tasks wait in a queue, at the tail through append or at the head through insert. poll moves
 * them into the executing list and submits them to a fixed pool of the same size. When a task
 * calls processFinished it leaves the executing list and poll runs again, so the queue drains as
 * slots free up. destroy detaches the delegates of running tasks and shuts the pool down.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class HtmlProcessPool {
	
	/**
	 * Sets both the thread count and the cap on the executing list, so a submitted task never
	 * waits for a thread.
	 */
	public static final int K_PROCESS_MAX = 4;
	
	private static HtmlProcessPool instance;
	private LinkedList<HtmlProcess>	queue;
	private ArrayList<HtmlProcess>  executing;

	private ThreadPoolExecutor processPool;
	
	private HtmlProcessPool() {
		queue = new LinkedList<HtmlProcess>();
		executing = new ArrayList<HtmlProcess>(K_PROCESS_MAX);
		processPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(K_PROCESS_MAX);
	}
	
	public static HtmlProcessPool getInstance() {
		if(instance == null)
			instance = new HtmlProcessPool();
		
		return instance;
	}
	
	public void processFinished(HtmlProcess p) {
		if (instance != null)
		{
			synchronized (this) {
				try {
					this.executing.remove(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			poll();
		}
	}
	
	public static void destroy() {
		if (instance != null)
		{
			instance.destroyInstance();
		}
		
		instance = null;
	}
	
	private void destroyInstance() {
		synchronized (this) {
			// Clearing the delegates stops tasks that are still running from delivering results
			// after shutdown.
			for (int i = 0; i < executing.size(); i++) {
				HtmlProcess t = executing.get(i);
				try {
					t.setDelegate(null);
				} catch (Exception e) {
					
				}
			}
			
			executing.clear();

		}
		
		try {
			if (this.processPool != null) {
				this.processPool.shutdownNow();
			}
			
			// A null pool makes later poll calls return early, so queued tasks are never
			// submitted.
			this.processPool = null;
			
		} catch (Exception e) {
			LogUtils.w(e, "failed to shutdown the httpservice");
		}
	}
	
	protected void append(HtmlProcess p) {
		synchronized (this) {
			try {
				this.queue.add(p);
			} catch (Exception e) {
				LogUtils.e(e, "Failed to appendRequest: " + p);
			}
		}

		poll();
	}

	/**
	 * Puts the task at the head of the queue, so it runs before tasks added with append.
	 */
	protected void insert(HtmlProcess p) {
		synchronized (this) {
			try {
				this.queue.addFirst(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		poll();
	}
	
	private void poll() {
		if (processPool == null) {
			return;
		}

		synchronized (this) {
			try {
				if (this.queue.isEmpty())
					return;
				// For example, with 3 tasks executing and 5 queued, only one is moved before the
				// cap of 4 is reached.
				while (this.executing.size() < K_PROCESS_MAX
						&& !this.queue.isEmpty()) {
					HtmlProcess tmp = this.queue.remove(0);
					submitProcess(tmp);
				}
			} catch (Exception exception) {
				LogUtils.w(exception, "error occurred in web cache loop");
			}
		}
	}
	
	private void submitProcess(@CheckForNull HtmlProcess p) {
		this.executing.add(p);
		this.processPool.submit(p);
	}
	
	public static interface HtmlProcessDelegate {
	    public void onConverted(String page);
	}

}
