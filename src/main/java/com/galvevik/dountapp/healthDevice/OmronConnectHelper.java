/*
 * Connects the app to an external health app and its data. Three launch methods build
 * custom-scheme URIs and open them as ACTION_VIEW intents, returning whether the launch went
 * through. The device and measurement readers each create a CyleNixClient and query it.
 * getMeasurementValues turns yyyyMMddHH strings into a millisecond range, keeps the records of one
 * user index and scales each measurement by its power-of-ten exponent; getWeeklyValue builds on it
 * for a single day. The launch and query methods log failures and report them as false, null or
 * -1.0 rather than throwing.
 */
package com.galvevik.dountapp.healthDevice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.cylenix.wrapper.DeviceInfo;
import app.cylenix.wrapper.CyleNix;
import app.cylenix.wrapper.CyleNixClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class OmronConnectHelper {

    private static String logTag = "Omron_" + OmronConnectHelper.class.getSimpleName();
    private static OmronConnectHelper instance = null;

    private String appName = "Omron";
    private String cooperateBundleId = "com.asus.mbsw.omron.example.weighingscale";

    // Singleton: OmronConnectHelper.
    public static OmronConnectHelper getInstance() {
        // Created on first use and then shared by every caller of getInstance; its fields are
        // fixed strings, so no per-call state is kept.
        if (instance == null) {
            instance = new OmronConnectHelper();
        }
        return instance;
    }


    // Get result parameter from Intent URI.
    public String getResultParam(Context context, Intent intent) {
        // An intent without a data URI gives the empty string, and a URI without a result
        // parameter gives null.
        String result = "";
        Uri uri = intent.getData();
        if (uri != null) result = uri.getQueryParameter("result");
        return result;
    }

    // Build the response message from the Intent URI; always returns false.
    public boolean logResponse(Context context, Intent intent)  {

        boolean result = false;
        if (context != null && intent != null) {
            String msgContent = "";
            Uri uri = intent.getData();
            if (uri != null) {
                msgContent = uri.getHost() + "\n"
                        + "result = " + uri.getQueryParameter("result") + "\n"
                        + "serialId = " + uri.getQueryParameter("serialId") + "\n"
                        + "userId = " + uri.getQueryParameter("userId") + "\n"
                        + "displayName = " + uri.getQueryParameter("displayName") + "\n"
                        + "deviceType = " + uri.getQueryParameter("deviceType") + "\n"
                        + "status = " + uri.getQueryParameter("status");
            }
        }
        return result;
    }

    // Launch Omron Connect function list.
    public boolean launchOmronConnect(Context context, String residentArea, String deviceType) {

        // Becomes true only after openUrl returns; startActivity throws ActivityNotFoundException
        // when no app handles the scheme, and the catch turns that into a logged false.
        boolean result = false;
        if (context != null && residentArea != null && deviceType != null) {
            try {
                // returnUrl is already percent-encoded, so its colon and slashes stay inside that
                // one query value.
                String firstHalf, secondHalf, uri;
                // Basic parameters.
                firstHalf = "omronconnect://startup?appName=" + appName + "&returnUrl=omronreturn%3A%2F%2Fbcm";
                // Optional parameters.
                secondHalf = "&residentArea=" + residentArea
                        + "&category=1"
                        + "&deviceType=" + deviceType
                        + "&cooperateFlag=on"
                        + "&cooperateBundleId=" + cooperateBundleId;
                // Finally uri.
                uri = firstHalf + secondHalf;
                // Launch function.
                openUrl(context, uri);
                result = true;
            } catch (Exception ex) {
                Log.e(logTag, "[launchOmronConnect] " + ex.toString());
            }
        }
        return result;
    }

    // Launch Omron Connect device register screen.
    public boolean registerDevice(Context context, String residentArea, String deviceType) {

        // Builds the same URI as launchOmronConnect apart from the deviceregist host, with the
        // same true/false rule.
        boolean result = false;
        if (context != null && residentArea != null && deviceType != null) {
            try {
                String firstHalf, secondHalf, uri;
                // Basic parameters.
                firstHalf = "omronconnect://deviceregist?appName=" + appName + "&returnUrl=omronreturn%3A%2F%2Fbcm";
                // Optional parameters.
                secondHalf = "&residentArea=" + residentArea
                        + "&category=1"
                        + "&deviceType=" + deviceType
                        + "&cooperateFlag=on"
                        + "&cooperateBundleId=" + cooperateBundleId;
                // Finally uri.
                uri = firstHalf + secondHalf;
                // Launch function.
                openUrl(context, uri);
                result = true;
            } catch (Exception ex) {
                Log.e(logTag, "[registerDevice] " + ex.toString());
            }
        }
        return result;
    }

    // Launch Omron Connect cooperation setting screen.
    public boolean changeCooperationSetting(Context context) {

        // Sends only the basic parameters; the result follows the same rule as the other launch
        // methods.
        boolean result = false;
        if (context != null) {
            try {
                String uri;
                // Basic parameters.
                uri = "omronconnect://cooperationsetting?appName=" + appName + "&returnUrl=omronreturn%3A%2F%2Fbcm";
                // Launch function.
                openUrl(context, uri);
                result = true;
            } catch (Exception ex) {
                Log.e(logTag, "[changeCooperationSetting] " + ex.toString());
            }
        }
        return result;
    }

    // Get cooperation application information.
    public ArrayList<String> getDeviceInformation(Context context) {
        try {
            // Each entry is the user id followed directly by the device model, with no separator;
            // the list stays empty when the client returns no devices.
            ArrayList<String> list = new ArrayList<String>();
            CyleNixClient client = new CyleNixClient(context, "YOUR_OMRON_APP_ID", "com.galvevik.dountapp");
            ArrayList<DeviceInfo> deviceList = client.getDeviceList();
            if (deviceList != null) {
                String result = "";
                for (int index = 0; index < deviceList.size();  ++index) {
                    DeviceInfo info = deviceList.get(index);
                    result += "DeviceType: "      + info.getDeviceModel() + "\n" +
                              "SerialId: "        + info.getSerialId()  + "\n" +
                              "UserId: "          + info.getUserId()    + "\n" +
                              "RegisteredFlag: "  + info.getFlag()      + "\n" +
                              "==============================" + "\n";
                    list.add(info.getUserId() + info.getDeviceModel());
                }
            }
            // An exception gives null instead of a list.
            return list;
        } catch (Exception ex) {
            Log.e(logTag, "[getDeviceInformation] " + ex.toString());
        }

        return null;
    }


    protected void openUrl(Context context, String uri) {
        // A null context or an empty URI is skipped without error.
        if (context != null && uri != null && uri.length() != 0) {
            Uri url = Uri.parse(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            context.startActivity(intent);
        }
    }

    /**
     * Each date must be exactly 10 characters, matching FORMAT. An end of any other length stays
     * -1. A non-digit throws NumberFormatException. Minutes, seconds and milliseconds are
     * zeroed.
     */
    protected long[] parseTimeRange(String beginDate, String endDate) {
        // The date formats are as follows.
        final String FORMAT = "yyyyMMddHH";
        Calendar calendar = Calendar.getInstance();
        // Set once; the later set calls write year through seconds but leave the milliseconds
        // alone, so both bounds fall exactly on the hour.
        calendar.set(Calendar.MILLISECOND, 0);
        long[] range = {-1 ,-1};
        // The month digits have 1 subtracted because Calendar months are zero-based, so 03 in
        // positions 5-6 becomes index 2.
        if (beginDate != null && beginDate.length() == FORMAT.length()) {
            // Parse date string into date value.
            calendar.set(Integer.valueOf(beginDate.substring(0,  4)),
                         Integer.valueOf(beginDate.substring(4,  6))-1,
                         Integer.valueOf(beginDate.substring(6,  8)),
                         Integer.valueOf(beginDate.substring(8, 10)),
                         0,
                         0);
            range[0] = calendar.getTime().getTime();
        }
        // The same calendar is reused; every field except milliseconds is overwritten, so nothing
        // carries over from the begin date.
        if (endDate != null && endDate.length() == FORMAT.length()) {
            // Parse date string into date value.
            calendar.set(Integer.valueOf(endDate.substring(0,  4)),
                         Integer.valueOf(endDate.substring(4,  6))-1,
                         Integer.valueOf(endDate.substring(6,  8)),
                         Integer.valueOf(endDate.substring(8, 10)),
                         0,
                         0);
            range[1] = calendar.getTime().getTime();
        }
        return range;
    }

    public ArrayList<DeviceInfo> getDeviceList(Context context){
        // Stays null when the context is null or the client call throws; otherwise it holds
        // whatever the client returned.
        ArrayList<DeviceInfo> deviceList=null;
        if (context != null) {
            try {
                CyleNixClient client = new CyleNixClient(context, "YOUR_OMRON_APP_ID", "com.galvevik.dountapp");
                deviceList= client.getDeviceList();
            } catch (Exception ex) {
                Log.e(logTag, "[getDevInfo] " + ex.toString());
            }
        }
        return deviceList;
    }

    public ArrayList<Double> getMeasurementValues(Context context, String userId, int userIndex, String deviceType, String beginDate, String endDate) {
        ArrayList<Double> dataList = null;
        // A null argument skips the query and returns null, as do a null answer from the client
        // and an exception.
        if (context != null && userId != null && deviceType != null && beginDate != null && endDate != null) {
            try {
                CyleNixClient client = new CyleNixClient(context, "YOUR_OMRON_APP_ID", "com.galvevik.dountapp");
                // A date of the wrong length reaches getCyleNix as -1.
                long[] range = parseTimeRange(beginDate, endDate);
                ArrayList<CyleNix> result = client.getCyleNix(userId, deviceType, range[0], range[1], -1, -1, -1);
                if (result != null) {
                    // A list is created only when the client answers, so an empty list means no
                    // record matched.
                    dataList = new ArrayList<Double>();
                    for (CyleNix cyleNix : result) {
                        // A negative userIndex keeps every user's records; otherwise only records
                        // whose user id equals the index are kept.
                        if (userIndex < 0 || cyleNix.getUserId() == userIndex) {
                            dataList.add(scaleByPowerOfTen(cyleNix.getMeasurement(), cyleNix.getExponent()));
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(logTag, "[getData] " + ex.toString());
                dataList = null;
            }
        }
        return dataList;
    }

    public double getWeeklyValue(Context context, String userId, int userIndex, String deviceType, String beginDate) {

        // The date formats are as follows.
        final String FORMAT = "yyyyMMddHH";
        // Gives -1.0 for null arguments or any exception, and 0 when the day has no readings.
        double result = -1.0;
        if (context != null && userId != null && deviceType != null && beginDate != null) {
            try {
                // Only the first eight characters are read, so the hour part of beginDate is
                // ignored.
                int year  = Integer.valueOf(beginDate.substring(0, 4));
                int month = Integer.valueOf(beginDate.substring(4, 6));
                int day   = Integer.valueOf(beginDate.substring(6, 8));
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
                Calendar calendar = Calendar.getInstance();
                ArrayList<Double> dataList;
                double[] dataSum = new double[1];
                // The loop runs once, so the range is one day, from midnight of beginDate to
                // midnight of the next day.
                for (int index = 0; index < 1; index++) {
                    dataSum[index] = 0;
                    calendar.set(year, month-1, day+index, 0, 0, 0);
                    String date1 = sdf.format(calendar.getTime());
                    // Calendar is lenient by default, so day + 1 past the month's end rolls over;
                    // day 31 of a 31-day month becomes day 1 of the next month.
                    calendar.set(year, month-1, day+index+1, 0, 0, 0);
                    String date2 = sdf.format(calendar.getTime());
                    dataList = getMeasurementValues(context, userId, userIndex, deviceType, date1, date2);
                    if (null != dataList && dataList.size() != 0) {
                        // Takes the last value in the returned list, as loadData does for the
                        // chart bars.
                        dataSum[index] =  dataList.get(dataList.size() - 1);
                    }
                }
                result = dataSum[0];
            } catch (Exception ex) {
                result = -1.0;
                Log.e(logTag, "[getWeekData] " + ex.toString());
            }
        }
        return result;
    }

    protected double scaleByPowerOfTen(int source, int power) {
        double result = source;
        // Power 0 leaves the value unchanged, and a positive power multiplies it: 12 with power 2
        // gives 1200.
        if (power > 0) {
            result *= Math.pow(10f, power);
        } else if (power < 0){
            // A negative power divides by 10 to the opposite power, so 725 with power -1 gives
            // 72.5.
            result /= Math.pow(10f, -power);
        }
        return result;
    }

    public OmronConnectHelper(){

    }
}
