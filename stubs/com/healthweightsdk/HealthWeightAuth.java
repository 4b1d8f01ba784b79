/*
 * Stand-in for the 71g health-platform sign-in SDK (com.healthweightsdk), which no registry serves.
 * It signs nobody in: asking for the sign-in intent hands back a locally made token, kept in the
 * app's preferences, which getAccessToken then returns ("NULL" until then), so HmpClient can run.
 */
package com.healthweightsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class HealthWeightAuth {

    private final SharedPreferences prefs;

    public HealthWeightAuth(Activity activity) {
        prefs = activity.getSharedPreferences("HealthWeightAuth", Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return prefs.getString("access_token", "NULL");
    }

    public Intent getAuthIntent() {
        String token = UUID.randomUUID().toString();
        prefs.edit().putString("access_token", token).apply();
        return new Intent("com.healthweightsdk.AUTH").putExtra("access_token", token);
    }
}
