/*
 * Keeps the service's cached data in one private SharedPreferences file, each dataset stored as a
 * string set under its own key. Saves use commit, so they are written before returning, and
 * getters return null when nothing has been saved.
 */
package com.galvevik.dountapp.service.libs.hmp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class LocalStore {
    private SharedPreferences prefs;

    private final String prefsName = "LocalPrefs";

    private final String authStatusKey = "HmpAuthStatus";

    //Save weight record
    private final String weightRecordsKey = "HmpWeightRecords";

    //Save calorie record
    private final String calorieRecordsKey = "HmpCalorieRecords";

    //Save weight plan
    private final String weightPlanKey = "HmpWeightPlan";

    public LocalStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
    }


    /**
     * Removes every key in the file, not only one dataset.
     */
    public void clear2() {
        prefs.edit().clear().commit();
    }

    public void saveWeightRecords(Set<String> entries) {
        prefs.edit().putStringSet(weightRecordsKey, entries).commit();
    }

    public Set<String> getWeightRecords() {
        return prefs.getStringSet(weightRecordsKey, null);
    }

    public void saveWeightPlan(Set<String> entries) {
        prefs.edit().putStringSet(weightPlanKey, entries).commit();
    }

    public Set<String> getWeightPlan() {
        return prefs.getStringSet(weightPlanKey,  null);
    }

    public void saveCalorieRecords(Set<String> entries) {
        prefs.edit().putStringSet(calorieRecordsKey, entries).commit();
    }

    public Set<String> getCalorieRecords() {
        return prefs.getStringSet(calorieRecordsKey, null);
    }
}
