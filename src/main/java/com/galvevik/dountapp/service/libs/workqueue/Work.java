package com.galvevik.dountapp.service.libs.workqueue;

/**
 * Work item that represents abstract work item
 */
public class Work {

    /**
     * Work code that identifies type of work.
     */
    private int code = 0;

    /**
     * Default constructor with parameter.
     */
    public Work(int code) {
        // The code picks the branch in WorkQueueManager.onWork; the dispatcher skips code 0.
        setCode(code);
    }

    /**
     * Setter of code field.
     * @param code      Code of work.
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Getter of code field.
     * @return  Work code.
     */
    public int getCode() {
        return this.code;
    }
}
