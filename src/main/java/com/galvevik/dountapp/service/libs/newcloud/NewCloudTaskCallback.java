/*
 * Declares a completion callback taking an integer result code and message.
 */
package com.galvevik.dountapp.service.libs.newcloud;

public interface NewCloudTaskCallback {
    public void onTaskFinished(final int resultCode, final String respMsg);
}
