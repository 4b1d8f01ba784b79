/*
 * Stand-in for the health cloud SDK's callback interface (com.healthsync.api.client, not served by
 * any registry). ApiRequestTask hands each request's reply to it.
 */
package com.healthsync.api.client;

public interface TaskCallback<T> {
    void taskFinish(T result);
}
