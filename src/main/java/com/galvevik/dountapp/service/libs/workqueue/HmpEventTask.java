/*
 * Carries an HMP event id, name and result; WorkQueueManager dispatches it under EVENT_WORK_CODE
 * and reads the three fields through the getters below.
 */
package com.galvevik.dountapp.service.libs.workqueue;

/**
 * Work item that triggers a HMP request
 */
public class HmpEventTask extends Work {

    public static String EVENT_ID_KEY = "hmp_event_id";

    public static String EVENT_RESULT_KEY = "hmp_event_result";

    private int eventId = 0;
    private String eventName = "";
    private String eventResult = "";

    /**
     * Default constructor.
     */
    public HmpEventTask() {
        super(WorkQueueManager.EVENT_WORK_CODE);
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * WorkQueueManager passes this name as the begin time and the result as the end time of an HMP
     * query.
     */
    public String getEventName() {
        return eventName;
    }

    public String getEventResult() {
        return eventResult;
    }
}
