/*
 * Replacement for com.omni.util.CloudSchemaConfig, a cloud client configuration from a library not
 * served by any registry. CloudSyncManager only builds one from the user's login and password;
 * it keeps the two values.
 */
package com.omni.util;

public class CloudSchemaConfig {
    private final String user;
    private final String password;

    public CloudSchemaConfig(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
