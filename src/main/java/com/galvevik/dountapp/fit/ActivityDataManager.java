package com.galvevik.dountapp.fit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import fitstandin.FitClient;

/**
 * Writes the watch's sleep and exercise sessions to Google Fit. Each session is a map keyed by
 * FieldType: start and end time, activity type, and whichever of steps, calories and heart rate it
 * has.
 */
public class ActivityDataManager {

    public enum FieldType {
        TYPE_START_TIME, TYPE_END_TIME, TYPE_ACTIVITY_TYPE, TYPE_STEP_COUNT, TYPE_CALORIES, TYPE_HEART_RATE
    }

    private static ActivityDataManager instance = null;
    private FitClient client = null;

    public static synchronized ActivityDataManager getInstance() {
        if (instance == null) {
            instance = new ActivityDataManager();
        }
        return instance;
    }

    public void buildClient() {
        if (client == null) {
            client = new FitClient();
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void connect() {
        buildClient();
        client.connect();
    }

    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    public void insertActivities(List<TreeMap> activities) {
        for (TreeMap activity : activities) {
            Map<String, Object> fields = new HashMap<>();
            for (Object key : activity.keySet()) {
                fields.put(key.toString(), activity.get(key));
            }
            client.insertSession((String) activity.get(FieldType.TYPE_ACTIVITY_TYPE),
                    (Long) activity.get(FieldType.TYPE_START_TIME), (Long) activity.get(FieldType.TYPE_END_TIME), fields);
        }
    }
}
