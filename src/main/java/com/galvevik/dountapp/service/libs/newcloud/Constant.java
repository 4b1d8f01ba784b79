package com.galvevik.dountapp.service.libs.newcloud;

/**
 * Cloud credentials that every ApiRequestTask receives as devid and devkey.
 */
public class Constant {
    // please replace cloud application id/key here
    public static final String CLOUD_APP_ID = "YOUR_CLOUD_APP_ID";
    public static final String CLOUD_APP_KEY = "YOUR_CLOUD_APP_KEY";
}
