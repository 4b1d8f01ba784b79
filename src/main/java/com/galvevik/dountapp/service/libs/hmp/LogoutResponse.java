/*
 * Logout reply: HTTP status code and the server's status text.
 */
package com.galvevik.dountapp.service.libs.hmp;

public class LogoutResponse {
    public int statusCode = 0;
    public String status = "";

    LogoutResponse() {
    }
}
