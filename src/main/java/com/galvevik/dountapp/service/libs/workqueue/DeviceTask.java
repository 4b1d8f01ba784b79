package com.galvevik.dountapp.service.libs.workqueue;

import android.os.Bundle;

import com.galvevik.dountapp.service.libs.ble.BleManager;

/**
 * Work item that carries a Bluetooth device command.
 */
public class DeviceTask extends Work {

    /**
     * Bluetooth manager.
     */
    private BleManager device = null;

    /**
     * Target Bluetooth address.
     */
    private String address = null;

    /**
     * Parameters to pass to request.
     */
    private Bundle bundle = null;

    /**
     * Which kind of command will be executed.
     */
    private int command;

    /**
     * Step of a multi-step asynchronous task.
     */
    private int step = 0;

    /**
     * Default constructor.
     */
    public DeviceTask() {
        // The work code sends this task to the Bluetooth branch of WorkQueueManager.onWork, which
        // casts it back to DeviceTask.
        super(WorkQueueManager.TASK_WORK_CODE);
    }

    /**
     * Update device BleManager.
     * @param device     BleManager to set.
     */
    public void setDevice(BleManager device) {
        this.device = device;
    }

    /**
     * Retrieve BleManager from task.
     * @return      BleManager.
     */
    public  BleManager getDevice() {
        // This may be null. The dispatcher drops any Bluetooth task whose device or bundle is
        // null, and no result is reported for it.
        return this.device;
    }

    /**
     * Update device Bluetooth parameters.
     * @param bundle      BleParams Bundle.
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Retrieve Bluetooth parameters.
     * @return      Bundle of BleParams.
     */
    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * Update command to be executed.
     * @param command     1: scan
     *                    2: connect
     *                    3: disconnect
     *                    4: read attribute
     *                    5: write attribute
     */
    public void setCommand(int command) {
        this.command = command;
    }

    /**
     * Retrieve command to be executed.
     * @return command
     */
    public int getCommand() {
        return this.command;
    }

    /**
     * Update target Bluetooth address.
     * @param address    BLE address.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Retrieve Bluetooth address.
     * @return  address of remote device.
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * Update task step.
     * @param step    asynchronous task step.
     */
    public void setStep(int step) {
        // The step picks the stage of a multi-step read or write. 0 is a single-step task; the
        // other values are the step constants in WorkQueueManager.
        this.step = step;
    }

    /**
     * Retrieve task step.
     * @return  asynchronous task step.
     */
    public int getStep() {
        return this.step;
    }
}
