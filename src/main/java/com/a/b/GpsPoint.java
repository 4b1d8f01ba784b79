/*
 * Holds one GPS fix with every value kept as a string, and builds an upload document for a whole
 * track. toJson is an instance method, but it reads only its arguments and never the receiving
 * point's fields. Each listed point becomes one element of the GPS array in list order. The first
 * element's time becomes the track's start_time.
 */
package com.a.b;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsPoint {
    public String latitude;
    public String longitude;
    public String time;
    public String speed;
    public String distance;
    public String altitude;

    public GpsPoint() {

    }

    /**
     * Parameter order puts distance before speed, unlike the field declarations. A call site that
     * passes them in field order silently swaps the two values.
     */
    public GpsPoint(String latitude, String longitude, String time, String distance, String speed, String altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.distance = distance;
        this.speed = speed;
        this.altitude = altitude;
    }

    /**
     * Returns an empty string for an empty list. Otherwise it returns {CusID, device_id,
     * start_time, GPS:[...]}, where each element holds time, latitude, longitude, speed, distance
     * and altitude.
     */
    public String toJson(String CusID, String deviceId, ArrayList<GpsPoint> gpsPoints) throws JSONException {
        JSONArray jsonObject = new JSONArray();

        // Returning here keeps gpsPoints.get(0) below from throwing IndexOutOfBoundsException on
        // an empty list. A null list still throws NullPointerException at size().
        if (gpsPoints.size() == 0) {
            return "";
        }

        for (int i = 0; i < gpsPoints.size(); i++) {
            JSONObject eachGpsJson = new JSONObject();
            eachGpsJson.put("time", gpsPoints.get(i).time);
            eachGpsJson.put("Latitude_value", gpsPoints.get(i).latitude);
            eachGpsJson.put("Longtitude_value", gpsPoints.get(i).longitude);
            eachGpsJson.put("Speed", gpsPoints.get(i).speed);
            eachGpsJson.put("Distance", gpsPoints.get(i).distance);
            eachGpsJson.put("Altitude", gpsPoints.get(i).altitude);

            jsonObject.put(eachGpsJson);
        }

        JSONObject gpsJsonObject = new JSONObject();
        gpsJsonObject.put("CusID", CusID);
        gpsJsonObject.put("device_id", deviceId);
        gpsJsonObject.put("start_time", gpsPoints.get(0).time);
        gpsJsonObject.put("GPS", jsonObject);

        return gpsJsonObject.toString();
    }

    /**
     * Multi-line debug text for a single point, one labelled line per field in latitude,
     * longitude, time, distance, speed, altitude order.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GpsLat:").append(latitude).append("\n").append("GpsLng:").append(longitude).append("\n").append("GpsTime:")
                .append(time).append("\n").append("GpsDistance:").append(distance).append("\n").append("GpsSpeed:").append(speed)
                .append("\n").append("GpsAltitude:").append(altitude).append("\n");
        return builder.toString();
    }
}
