/*
 * Queues works and hands each one to a WorkListener on a WorkThreadPool. enqueue pushes a work
 * and, unless a drain is already under way, drain submits drainTask runs until the queue is empty.
 * Each drainTask pops one work and calls onWork. Works that are null or have code 0 are skipped.
 * The volatile running flag is shared with WorkQueueManager.isRunning.
 */
package com.galvevik.dountapp.service.libs.workqueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Work queue that hands queued works to a listener on a thread pool.
 */
public class WorkDispatcher extends WorkQueue {

    /**
     * Logging tag.
     */
    private String tag = WorkDispatcher.class.getSimpleName();

    public volatile boolean running = false;

    public interface WorkListener {
        void onWork(Work work);
    }

    private WorkListener listener = null;

    public WorkDispatcher(WorkListener listener) {
        super();

        this.listener = listener;

        // setup ThreadPool
        final int corePoolSize = cpuCount >= 1 ? cpuCount : 1;
        // Because workQueue is unbounded, the pool stays at corePoolSize threads and does not grow
        // toward this maximum.
        final int maxPoolSize = cpuCount * 2;
        final long keepAliveSeconds = 60;

        workQueue = new LinkedBlockingQueue<Runnable>();
        executor = new WorkThreadPool(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                workQueue);
    }


    public void enqueue(Work w) {
        push(w);

        if (!running) {
            drain();
        }
    }

    private void drain() {
        // Each execute adds one drainTask, and submitting continues until pool threads have popped
        // every work, so surplus drainTasks pop null and do nothing. The outer loop picks up works
        // pushed after the inner loop ended but before running went back to false.
        do {
            running = true;

            while (!isEmpty()) {
                executor.execute(drainTask);
            }

            running = false;
        } while (!isEmpty());

    }

    private BlockingQueue<Runnable> workQueue = null;
    protected WorkThreadPool executor = null;
    final int cpuCount = Runtime.getRuntime().availableProcessors();

    Runnable drainTask = new Runnable() {
        @Override
        public void run() {

            Work work = pop();
            if (work != null) {
                try {
                    // An exception from onWork, such as a ClassCastException, is printed and the
                    // pool thread carries on.
                    if (work.getCode() != 0 && listener != null) {
                        listener.onWork(work);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
