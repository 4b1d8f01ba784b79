package jp.co.omron.healthcare.omron_connect;

/*
 * Stand-in for Omron Connect, the phone app (jp.co.omron.healthcare.omron_connect) that lends the
 * readings of Omron scales and blood-pressure monitors to other apps. It is a host program that no
 * registry serves. This plain provider answers the queries app/cylenix/wrapper/CyleNixClient makes
 * (version, activate, device, data) from the devices and readings it was given, and answers the
 * omronconnect:// deep links (startup, cooperationsetting, deviceregist) through their returnUrl
 * (omronreturn://bcm). It checks no app keys. Register it under AUTHORITY, e.g. with
 * Robolectric.setupContentProvider(VitalDataContentProvider.class, AUTHORITY).
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class VitalDataContentProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.omron.healthcare.omron_connect.vitaldatacontentprovider";

    private static class Device {
        String serialId;
        String model;
        int[] userIds;
        boolean registered;
    }

    private static class Reading {
        String model;
        int userId;
        int indexId;
        long time;
        int measurement;
        int exponent;
        int unit;
    }

    private final List<Device> devices = new ArrayList<Device>();
    private final List<Reading> readings = new ArrayList<Reading>();
    private boolean cooperating = false;

    /** A device at hand; registered ones are listed, the others wait for a deviceregist link. */
    public void addDevice(String serialId, String model, boolean registered, int... userIds) {
        Device device = new Device();
        device.serialId = serialId;
        device.model = model;
        device.registered = registered;
        device.userIds = userIds;
        devices.add(device);
    }

    /** One stored reading: value = measurement × 10^exponent, taken at time (ms since the epoch). */
    public void addReading(String model, int userId, int indexId, long time, int measurement, int exponent, int unit) {
        Reading reading = new Reading();
        reading.model = model;
        reading.userId = userId;
        reading.indexId = indexId;
        reading.time = time;
        reading.measurement = measurement;
        reading.exponent = exponent;
        reading.unit = unit;
        readings.add(reading);
    }

    /** Whether the user has allowed other apps to read the data (the cooperation setting). */
    public void setCooperating(boolean cooperating) {
        this.cooperating = cooperating;
    }

    /**
     * Handles one omronconnect:// link as the app's screens would, then starts and returns the
     * return link: returnUrl with result=0, or result=1 when no such device is at hand.
     */
    public Intent answer(Intent request) {
        Uri uri = request.getData();
        String result = "0";
        if ("cooperationsetting".equals(uri.getHost())) {
            cooperating = true;
        } else if ("deviceregist".equals(uri.getHost())) {
            Device device = find(uri.getQueryParameter("deviceType"));
            if (device == null) {
                result = "1";
            } else {
                device.registered = true;
            }
        }
        Uri back = Uri.parse(uri.getQueryParameter("returnUrl")).buildUpon().appendQueryParameter("result", result).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, back);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return intent;
    }

    private Device find(String model) {
        for (Device device : devices) {
            if (device.model.equals(model)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getLastPathSegment();
        if ("version".equals(path)) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "version_result" });
            cursor.addRow(new Object[] { "1" });
            return cursor;
        }
        if ("activate".equals(path)) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "result" });
            cursor.addRow(new Object[] { cooperating ? "0" : "500" });
            return cursor;
        }
        if ("device".equals(path)) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "EquipmentId", "SerialId", "UserId", "DataId",
                    "DataValue", "DeviceModel", "DeleteFlag" });
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                if (device.registered) {
                    for (int userId : device.userIds) {
                        cursor.addRow(new Object[] { String.valueOf(i + 1), device.serialId, String.valueOf(userId), "1",
                                "", device.model, "0" });
                    }
                }
            }
            return cursor;
        }
        if ("data".equals(path)) {
            return data(selectionArgs);
        }
        return null;
    }

    /** selectionArgs: model, indexId, from, to, order (2 = newest first), offset, count (0 = all). */
    private Cursor data(String[] args) {
        long from = Long.parseLong(args[2]);
        long to = Long.parseLong(args[3]);
        final int order = Integer.parseInt(args[4]);
        int offset = Integer.parseInt(args[5]);
        int count = Integer.parseInt(args[6]);
        List<Reading> found = new ArrayList<Reading>();
        for (Reading reading : readings) {
            Device device = find(reading.model);
            if ((args[0] == null || args[0].equals(reading.model)) && device != null && device.registered
                    && (args[1] == null || args[1].equals(String.valueOf(reading.indexId)))
                    && reading.time >= from && (to == 0 || reading.time < to)) {
                found.add(reading);
            }
        }
        Collections.sort(found, new Comparator<Reading>() {
            @Override
            public int compare(Reading a, Reading b) {
                return order == 2 ? Long.compare(b.time, a.time) : Long.compare(a.time, b.time);
            }
        });
        MatrixCursor cursor = new MatrixCursor(new String[] { "IndexId", "DeviceType", "SerialId", "UserId", "StartDate",
                "EndDate", "StartDateLocal", "EndDateLocal", "Measurement", "Exponent", "Unit", "TimeZone" });
        TimeZone zone = TimeZone.getDefault();
        for (int i = offset; i < found.size() && (count == 0 || i < offset + count); i++) {
            Reading reading = found.get(i);
            String local = String.valueOf(reading.time + zone.getOffset(reading.time));
            cursor.addRow(new Object[] { String.valueOf(reading.indexId), reading.model, find(reading.model).serialId,
                    String.valueOf(reading.userId), String.valueOf(reading.time), String.valueOf(reading.time), local, local,
                    String.valueOf(reading.measurement), String.valueOf(reading.exponent), String.valueOf(reading.unit),
                    zone.getID() });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
