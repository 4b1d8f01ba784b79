/*
 * Parsed weight plan reply: HTTP code, status text, and plan fields by name as strings.
 */
package com.galvevik.dountapp.service.libs.hmp;

import java.util.HashMap;

public class WeightPlanResponse {
    public HashMap<String, String> records = null;
    public int statusCode = 0;
    public String status = "";

    WeightPlanResponse() {
        records = new HashMap<String, String>();
    }
}
