/*
 * A ThreadPoolExecutor that keeps runningCount, the number of tasks currently executing.
 * beforeExecute increments the count on the worker thread just before each task, and afterExecute
 * decrements it afterwards, even when the task throws. newTaskFor only delegates to the
 * superclass.
 */
package com.galvevik.dountapp.service.libs.workqueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool that counts the tasks currently running.
 */
public class WorkThreadPool extends ThreadPoolExecutor {
    private AtomicInteger runningCount = new AtomicInteger(0);

    public WorkThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit timeUnit,
            BlockingQueue<Runnable> blockingQueue) {

        super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, blockingQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        runningCount.getAndIncrement();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // This decrement pairs with the increment in beforeExecute, so the count returns to 0 once
        // the pool is idle.
        runningCount.getAndDecrement();
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return super.newTaskFor(callable);
    }
}
