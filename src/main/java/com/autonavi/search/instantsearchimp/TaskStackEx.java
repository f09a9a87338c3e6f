/*
 * Runs search tasks on one background thread in last-in, first-out order, so the most recent
 * request runs first. push caps the stack at mLimit, which defaults to 20, by dropping the oldest
 * task and removing it from the manager's waiting list. append adds at the bottom without that
 * cap.
 */
package com.autonavi.search.instantsearchimp;

import java.util.Stack;

public final class TaskStackEx {

	private final Stack<InstantSearchTask> mWorks;
	Thread mWorker;
	InstantManager mManager;
	private int mLimit = 20;

	public TaskStackEx(InstantManager manager) {
		mManager = manager;
		mWorks = new Stack<InstantSearchTask>();

		mWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					InstantSearchTask work = null;
					synchronized (mWorks) {
						// Wait for work
						if (mWorks.size() == 0) {
							try {
								mWorks.wait();
							} catch (InterruptedException ignored) {
							}
						}
						if (mWorks.size() > 0) {
							work = mWorks.pop();
						}
					}
					if (work != null) {
						// The task runs outside the lock, so push is not blocked during network
						// calls.
						work.run();
					}

				}
			}
		});
		mWorker.start();
	}

	public void setLimit(int limit)
	{
		mLimit = limit;
	}
	public void push(final InstantSearchTask work) {
		synchronized (mWorks) {
			mWorks.push(work);
			if (mWorks.size()>mLimit)
			{
				// Index 0 is the bottom of the Stack, which holds the oldest pushed task.
				InstantSearchTask task = mWorks.remove(0);
				mManager.removeFromWatingTask(task.mGeo, task.mKeyword, task.mZoomLevel);
			}
			mWorks.notify();
		}
	}
	public void clear() {
		synchronized (mWorks) {
			mWorks.clear();
			mWorks.notify();
		}
	}
	public void append(final InstantSearchTask work)
	{
		synchronized (mWorks) {
			mWorks.add(0, work);
			mWorks.notify();
		}
	}
}
