package com.autonavi.search.util;

import java.util.ArrayList;

public final class TaskStack {
    private final ArrayList<Runnable> mWorks = new ArrayList<Runnable>();

    Thread mWorker = new Thread(new Runnable() {
        public void run() {

            while (true) {
                Runnable r = null;
                synchronized (mWorks) {
                    if (mWorks.size() == 0) {
                        try {
                            mWorks.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    if (mWorks.size() > 0) {
                        r = mWorks.remove(0);
                    }
                }
                if (null != r) {
                    r.run();
                }
            }
        }

    });

    public TaskStack() {
        mWorker.start();
    }

    public void push(Runnable r) {
        synchronized (mWorks) {
            mWorks.add(r);
            mWorks.notify();
        }
    }

}
