/*
 * Keeps GPS track points in parallel in-memory lists, writes them to a SQLite table, and reads
 * them back over a time range to rebuild the track, total distance, duration and pace. Points
 * arrive through the second constructor or addPoint. saveLocal and savePoint insert every held
 * point, tag each row with an upload flag of "0" or "1", and skip times that are already stored.
 * hasRecords drives queryRecords, whose results land in the entries, trackPoints, distance, time
 * and pace fields that the getters return. Every database step sits between openDb and closeDb,
 * which share a counter so that nested opens reuse one helper.
 */
package com.galvevik.dountapp.gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.a.b.GpsPoint;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class GpsCloudStore {
    private static final String TAG = GpsCloudStore.class.getSimpleName();    // 方便LOG使用
    /**
     * points, times, distances, speeds and altitudes are parallel lists: index i of each describes
     * the same point. insertPoints reads all five up to the size of points, so they must grow
     * together.
     */
    private ArrayList<LatLng> points = new ArrayList<LatLng>();
    private ArrayList<String> times = new ArrayList<String>();
    private ArrayList<Double> distances = new ArrayList<Double>();
    private ArrayList<Float> speeds = new ArrayList<Float>();
    private ArrayList<Double> altitudes = new ArrayList<Double>();
    /**
     * entries and trackPoints, along with distance, pace, time, startTime and endTime, hold the
     * result of the last queryRecords call and are reset by clearTrack.
     */
    private ArrayList<GpsPoint> entries = new ArrayList<GpsPoint>();
    private Context context = null;
    private String tableName = "_Galvevik_GPS_Cloud_Table";
    private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();

    private double pace = 0;
    private double distance = 0;
    private String time = "";
    private String startTime = "";
    private String endTime = "";
    /**
     * Set by queryRecords and read by hasRecords right after the query; hasRecords clears it
     * before each query so an earlier true is not reported again.
     */
    private boolean hasData = false;

    private LocationDbHelper dbHelper = null;
    /**
     * Counts openDb calls not yet matched by closeDb. The helper is created when the count leaves
     * 0 and closed when it drops from 1.
     */
    private Integer openCount = 0;    // DB開啟計數

    public ArrayList<LatLng> getTrackPoints() {
        return trackPoints;
    }

    public double getDistance() {

        return distance;
    }

    public String getTime() {

        return time;
    }

    public double getPace() {

        return pace;
    }

    public ArrayList<GpsPoint> getEntries() {
        return entries;
    }
    // 建構子

    public GpsCloudStore(Context context) {
        this.context = context;
    }

    // 建構子
    public GpsCloudStore(Context context, ArrayList<LatLng> points, ArrayList<String> times, ArrayList<Double> distances,
                         ArrayList<Float> speeds, ArrayList<Double> alts) {
        // The given list objects become the parallel point lists, so they need equal lengths, and
        // later addPoint calls append to these same objects.
        this.context = context;
        this.points = points;
        this.times = times;
        this.distances = distances;
        this.speeds = speeds;
        altitudes = alts;
    }

    // 儲存在local端
    public void saveLocal() {
        // Rows written here get upload flag "0" and a _Time made of today's yyyy-MM-dd date, a
        // space, and the point's time, so the held times should be time of day only.
        openDb();
        insertPoints("0");
        closeDb();
    }

    // 儲存在雲端, point為null則不會更動使用。
    public void savePoint(GpsPoint point) {
        if (point != null) {
            addPoint(point);
        }
        // Even when point is null, every held point is inserted again; rows whose time already
        // exists are skipped inside insertPoints.
        openDb();
        insertPoints("1");
        closeDb();
    }

    public void addPoint(GpsPoint point) {
        if (null == point) {
            Log.e(TAG, "[SetCloudValue] null argument!!!");
        } else {
            Log.d(TAG, "[SetCloudValue] Begin.");
            // Only the last query result is discarded, not the held points, so the new point is
            // appended after any points already held.
            clearTrack();
            points.add(new LatLng(Double.valueOf(point.latitude), Double.valueOf(point.longitude)));
            times.add(point.time);
            distances.add(Double.valueOf(point.distance));
            speeds.add(Float.valueOf(point.speed));
            altitudes.add(Double.valueOf(point.altitude));
            Log.d(TAG, "[SetCloudValue] End.");
        }
    }
    //========================================================================
    //------------------                      ------------------------------
    //------------------ Database Operation.  ------------------------------
    //------------------                      ------------------------------
    //========================================================================

    // 判斷是否有資料
    public boolean hasRecords(String begin_time, String end_time, boolean onlyData, boolean getNoUploadFlag) {
        boolean returnValue = false;
        boolean opened = false;

        try {
            openDb();
            opened = true;
            hasData = false;
            // With onlyData true, queryRecords stops at the first matching row, so this is just an
            // existence test. With false it also rebuilds the track and totals, and hasData then
            // needs both a start time and an end time.
            queryRecords(begin_time, end_time, onlyData, getNoUploadFlag);

            if (hasData == true) {
                returnValue = true;
            }
        } catch (Exception e) {
            Log.e("TrackerParameter", e.toString());
        } finally {
            // closeDb only runs when openDb succeeded, so the counter is never decremented for an
            // open that did not happen.
            if (opened) {
                closeDb();
            }
        }

        return returnValue;
    }

    // 取得本地端路徑
    private String getStorageDir(Context context) {
        String path = "";
        // When external storage is mounted, the database goes under the app's external files
        // directory of type "mounted"; otherwise it goes under the cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = context.getExternalFilesDir("mounted").getAbsolutePath();
        } else {
            path = context.getCacheDir().getAbsolutePath();
        }
        return path;
    }

    //========================================================================
    //------------------                       -----------------------------
    //------------------【 Database Operation 】-----------------------------
    //------------------                       -----------------------------
    //========================================================================

    // 開啟資料庫
    private void openDb() {
        synchronized (openCount) {
            // Only the outermost open builds the helper. Nested opens, such as hasRecords running
            // inside insertPoints, reuse it.
            if (openCount == 0) {
                String path = getStorageDir(context);
                dbHelper = new LocationDbHelper(context, path + "/GalvevikGpsData.db", null, 2, tableName);
            }
            ++openCount;
        }
    }

    // 關閉資料庫
    private void closeDb() {
        synchronized (openCount) {
            // Only the outermost close releases the helper, so an inner closeDb leaves the outer
            // caller's database usable.
            if (1 == openCount) {
                dbHelper.close();
            }
            --openCount;
        }
    }

    // 新增資料至DB
    private void insertPoints(String isUpload) {
        Log.d(TAG, "[AddValue] Begin.");
        // dbHelper is only assigned in openDb, so a caller must open first; both saveLocal and
        // savePoint do.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 取得日期
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The date is the day the insert runs and is applied to every point in this call, whatever
        // day the points were recorded.
        String date = DateFormat.format(cal.getTime());

        int iSize = points.size();
        Log.d(TAG, "[AddValue] mPointsSet.size() = " + iSize);
        for (int i = 0; i < iSize; i++) {
            // 取得資料
            ContentValues insertValues = new ContentValues();
            insertValues.put("_Lat", points.get(i).latitude);
            insertValues.put("_Lng", points.get(i).longitude);
            insertValues.put("_Distance", distances.get(i));

            if (isUpload.equals("0")) {
                insertValues.put("_Time", date + " " + times.get(i));
            } else {
                insertValues.put("_Time", times.get(i));
            }

            insertValues.put("_Speed", speeds.get(i));
            insertValues.put("_Altitude", altitudes.get(i));
            insertValues.put("_Upload", isUpload);
            // 存入DB
            if (isUpload.equals("0")) {
                // The duplicate check looks up the exact stored time (begin equals end) through
                // hasRecords, which opens the database through the counter again. It also clears
                // entries, trackPoints and the totals as a side effect.
                if (hasRecords(date + " " + times.get(i), date + " " + times.get(i), true, false) == false) {
                    db.insert(tableName, null, insertValues);
                }
            } else {
                if (hasRecords(times.get(i), times.get(i), true, false) == false) {
                    db.insert(tableName, null, insertValues);
                }
            }
        }
        Log.d(TAG, "[AddValue] End.");
    }

    private void clearTrack() {
        entries.clear();
        trackPoints.clear();
        distance = 0;
        pace = 0;
        time = "";
        startTime = "";
        endTime = "";
    }

    // 查詢在Time的時間區間內的資料
    private void queryRecords(String begin_time, String end_time, boolean onlyData, boolean getNoUploadFlag) {
        String selection;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 查詢在時間區間內的所有資料
        if (getNoUploadFlag) {
            // BETWEEN compares _Time as text, so both bounds must use the same format as the
            // stored times; equal bounds give an exact-time lookup. Rows are returned in time
            // order using SQLite's DATETIME.
            selection = "SELECT * FROM " + tableName + " WHERE _Upload='0'" + " AND _Time BETWEEN ? AND ?" + " ORDER BY DATETIME(_Time) ASC";
        } else {
            selection = "SELECT * FROM " + tableName + " WHERE _Time BETWEEN ? AND ?" + " ORDER BY DATETIME(_Time) ASC";
        }
        Cursor cursor = db.rawQuery(selection, new String[]{String.valueOf(begin_time), String.valueOf(end_time)});

        try {
            clearTrack();

            // 逐一取出每筆資料裏面的資料
            if (cursor.moveToFirst()) {
                double preDistance = 0.0;

                // Existence check only: the track stays cleared and no totals are computed.
                if (onlyData == true) {
                    hasData = true;
                    cursor.close();
                    return;
                }

                // 取得上次的距離
                preDistance = Double.valueOf(cursor.getString(4));
                // 取得GPS起始時間
                startTime = cursor.getString(3);

                do {
                    GpsPoint entry = new GpsPoint(
                            cursor.getString(1),  //lat
                            cursor.getString(2),  //lng
                            cursor.getString(3),  //time
                            cursor.getString(4),  //distance
                            cursor.getString(5),  //speed
                            cursor.getString(6)); //altitude

                    entries.add(entry);
                    trackPoints.add(new LatLng(Double.valueOf(cursor.getString(1)), Double.valueOf(cursor.getString(2))));

                    distance += Double.valueOf(cursor.getString(4));
                    endTime = cursor.getString(3);
                } while (cursor.moveToNext());

                // Example: row distances 0.5, 0.2 and 0.3 sum to 1.0; subtracting the first row's
                // 0.5 leaves 0.5.
                distance -= preDistance; // 當有跑步的資料時，distance會多扣掉一次移動距離(Distance欄位是距離上次點的移動距離)
            }

            // Both strings are still empty only when no row matched, because moveToFirst failed
            // and clearTrack had reset them.
            if (!startTime.equals("") && !endTime.equals("")) {
                hasData = true;

                String[] startTimeSplit = startTime.split(" ");
                String[] endTimeSplit = endTime.split(" ");
                // Only the part after the first space of each stored time is used, so stored times
                // need a date part before a space.
                time = GoogleLocationTrackerService.calculateDuration(startTimeSplit[1], endTimeSplit[1]);
                String[] timeSplit = time.split(":");
                double timeDouble;
                // The duration is split as H:M:S and converted to hours. For example, "01:30:00"
                // gives 1 + 30/60 + 0/3600 = 1.5, so a distance of 6.0 gives a pace of 4.0 per
                // hour.
                timeDouble = (Double.valueOf(timeSplit[0])) //Hour
                        + (Double.valueOf(timeSplit[1])) / 60 //Min
                        + (Double.valueOf(timeSplit[2])) / 3600; //Sec
                pace = distance / timeDouble;

            }

            Log.i("log - Distance", String.valueOf(distance));
            Log.i("log - Pace", String.valueOf(pace));
            Log.i("log - Time", time);
        } finally {
            cursor.close();
        }
    }

    /**
     * Marks each given point's row as uploaded. It matches rows on _Time, overwrites all their
     * columns with the point's values, and sets the flag to "1". Every row sharing that time is
     * updated. A point with no matching row is only logged as a failure; nothing is inserted for
     * it.
     */
    public void updateRecords(ArrayList<ArrayList<GpsPoint>> points) {
        openDb();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        for (int i = 0; i < points.size(); i++) {
            for (int j = 0; j < points.get(i).size(); j++) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("_Lat", points.get(i).get(j).latitude);
                insertValues.put("_Lng", points.get(i).get(j).longitude);
                insertValues.put("_Time", points.get(i).get(j).time);
                insertValues.put("_Distance", points.get(i).get(j).distance);
                insertValues.put("_Speed", points.get(i).get(j).speed);
                insertValues.put("_Altitude", points.get(i).get(j).altitude);
                insertValues.put("_Upload", "1");
                String whereClause = "_Time" + "=?";
                int cnt = db.update(tableName, insertValues, whereClause,
                        new String[]{String.valueOf(points.get(i).get(j).time)});
                if (cnt > 0) {
                    Log.i("Gps Modify DB", "Modify DB Success.");
                } else {
                    Log.e("Gps Modify DB", "Modify DB Fail.");
                    Log.e("Gps Modify DB", points.get(i).toString());
                }
            }
        }

        closeDb();

    }

}
