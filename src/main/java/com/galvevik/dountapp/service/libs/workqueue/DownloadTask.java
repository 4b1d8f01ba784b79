package com.galvevik.dountapp.service.libs.workqueue;

import android.os.Bundle;

/**
 * Work item that carries a cloud operation.
 */
public class DownloadTask extends Work{


    /**
     * Download operation code.
     */
    private int operation = 0;

    /**
     * Parameters to pass to request.
     */
    private Bundle bundle = null;

    /**
     * Extra parameters Bundle.
     */
    private Bundle extras = null;

    /**
     * Download site
     */
    private String site = "";

    /**
     * File name in download site.
     */
    private String name = "";

    /**
     * Time begin to query.
     */
    private String timeBegin = "";
    /**
     * Time end to query.
     */
    private String timeEnd = "";

    /**
     * Default constructor.
     */
    public DownloadTask() {
        // The work code sends this task to the cloud branch, which reads the operation and calls
        // toBundle.
        super(WorkQueueManager.DOWNLOAD_WORK_CODE);
    }

    /**
     * Update download operation.
     * @param operation     Operation to perform.
     */
    public void setOperation(int operation) {
        // Operation codes are the numeric cases in WorkQueueManager.dispatchCloudWorks. An unknown
        // code is reported as a failure.
        this.operation = operation;
    }

    /**
     * Retrieve download operation.
     * @return      Operation to perform.
     */
    public  int getOperation() {
        return this.operation;
    }

    /**
     * Update download site.
     * @param site      Parameters to pass to request.
     */
    public void setSite(String site) {
        this.site = site;
    }

    /**
     * Update file name.
     * @param name      Parameters to pass to request.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Update time begin.
     * @param timeBegin      Parameters to pass to request.
     */
    public void setTimeBegin(String timeBegin) {
        this.timeBegin = timeBegin;
    }

    /**
     * Update time end.
     * @param timeEnd      Parameters to pass to request.
     */
    public void setTimeEnd(String timeEnd) {
        this.timeEnd = timeEnd;
    }

    /**
     * Each call builds a new Bundle and replaces the stored one. The keys must match the ones
     * dispatchCloudWorks reads. Fields that were never set go out as empty strings, not null.
     */
    public Bundle toBundle() {
        bundle = new Bundle();

        bundle.putString("download_site", site);
        bundle.putString("download_name", name);
        bundle.putString("time_begin", timeBegin);
        bundle.putString("time_end", timeEnd);

        return bundle;
    }
}
