package com.galvevik.dountapp.service.libs.workqueue;

import java.util.LinkedList;
import java.util.Queue;

/**
 * First-in first-out queue of work items.
 */
public class WorkQueue {



    /**
     * Internal work queue.
     */
    private Queue<Work> queue = null;


    /**
     * Default constructor.
     */
    public WorkQueue() {

        // LinkedList keeps insertion order, so works come out first-in first-out.
        queue = new LinkedList<Work>();
    }

    /**
     *  Check whether the queue is empty.
     */
    protected  boolean isEmpty() {
        boolean empty = true;

        if (queue.size() != 0) {
            empty = false;
        }

        return empty;
    }
     /**
     * Push new work into the work queue.
     * @param work      Work to enqueue.
     */
    protected synchronized void push(Work work) {
        // The constructor always sets the queue, so the else branch is never reached from here.
        if (queue != null) {
            queue.add(work);

        } else {
            FileLogger.getInstance().log("GalveVik","basequeue pushWork null queue");
        }
    }

    /**
     * Pop first work from the queue.
     * @return      Next work to be dispatched, or null if none.
     */
    protected synchronized Work pop() {
        Work work = null;

        // Returns null when the queue is empty; callers must check for null.
        if ((queue != null) && (queue.size() != 0)) {

            work = queue.poll();
        }

        return work;
    }
}
