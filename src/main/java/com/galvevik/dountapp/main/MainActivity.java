package com.galvevik.dountapp.main;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.gps.GpsCloudStore;
import com.galvevik.dountapp.healthDevice.HealthDeviceFragment;
import com.galvevik.dountapp.matrix.HrvFragment;
import com.galvevik.dountapp.matrix.RecordTabFragment;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.matrix.SettingsFragment;
import com.galvevik.dountapp.record.DailyRecordFragment;
import com.galvevik.dountapp.record.WeeklyRecordFragment;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the navigation drawer switches between the records, the HRV records, the health
 * device and the settings. It binds the watch service and syncs the watch once it is bound.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static MainActivity instance;
    public boolean gpsEnabled = false;
    private GpsCloudStore gpsCloudStore;
    private UserPreferences settings;
    private NavigationDrawerFragment navigationDrawerFragment;
    private List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    private Handler handler = new Handler();
    // time given to the service binding before the sync starts
    static final int SYNC_DELAY = 2000;

    public static MainActivity getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        settings = new UserPreferences(this);
        gpsEnabled = settings.isGpsTrackerOn();
        // Google's services here are the Fit stand-in, which is always there: the settings show the Google Fit rows
        settings.setGoogleServiceCheck(true);
        gpsCloudStore = new GpsCloudStore(this);
        setContentView(R.layout.activity_main);

        drawerItems.add(new DrawerItem(0, settings.getUserName(), loadProfilePhoto(), null));
        drawerItems.add(new DrawerItem(1, getString(R.string.drawer_records), null, RecordTabFragment.class));
        drawerItems.add(new DrawerItem(1, getString(R.string.drawer_hrv_records), null, HrvFragment.class));
        drawerItems.add(new DrawerItem(1, getString(R.string.drawer_health_device), null, HealthDeviceFragment.class));
        drawerItems.add(new DrawerItem(1, getString(R.string.drawer_settings), null, SettingsFragment.class));

        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, R.id.main_content,
                (DrawerLayout) findViewById(R.id.drawer_layout), drawerItems);

        ServiceController.getInstance().bindAndRegister(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncWithWatch();
            }
        }, SYNC_DELAY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the firmware progress dialog is shown on this screen
        ServiceController.getInstance().setActivityContext(this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        ServiceController.getInstance().unbindAndUnregister(this);
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        DrawerItem item = drawerItems.get(position);
        if (item.getTargetClass() == null) {
            return;
        }
        try {
            Fragment fragment = (Fragment) item.getTargetClass().newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            setTitle(item.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GpsCloudStore getGpsCloudStore() {
        return gpsCloudStore;
    }

    public boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the photo the profile screen saved in the drawer header.
     */
    public void refreshProfilePhoto() {
        drawerItems.get(0).setIcon(loadProfilePhoto());
        navigationDrawerFragment.adapter.notifyDataSetChanged();
    }

    // the thumbnail MainProfileEdit writes, or the app icon while there is none
    private Bitmap loadProfilePhoto() {
        File dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = getExternalFilesDir(Environment.MEDIA_MOUNTED);
        } else {
            dir = getCacheDir();
        }
        File photo = new File(dir, "GalvevikUserProfile_Thumbnail.jpg");
        Bitmap bitmap = null;
        if (photo.exists()) {
            bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }
        return bitmap;
    }

    /**
     * Reads battery, firmware version and serial number, pulls the records and refreshes the
     * record pages; then, with auto sync on, uploads to and downloads from the cloud; last, checks
     * the cloud for newer firmware.
     */
    void syncWithWatch() {
        gpsEnabled = settings.isGpsTrackerOn();
        ServiceController.getInstance().sendPairRequest(settings.getPairedMacAddress(), settings.getLoginEmail(), batteryCallback, 0);
    }

    private ResultDispatcher batteryCallback = new ResultDispatcher(130, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            if (resultCode == ResultDispatcher.ResultCode.OK) {
                ServiceController.getInstance().sendConfirmPair(settings.getPairedMacAddress(), settings.getLoginEmail(), firmwareVersionCallback, 0);
            }
        }
    });

    private ResultDispatcher firmwareVersionCallback = new ResultDispatcher(131, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            if (resultCode == ResultDispatcher.ResultCode.OK) {
                ServiceController.getInstance().sendUnpairRequest(settings.getPairedMacAddress(), settings.getLoginEmail(), serialCallback, 0);
            }
        }
    });

    private ResultDispatcher serialCallback = new ResultDispatcher(132, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            if (resultCode == ResultDispatcher.ResultCode.OK) {
                ServiceController.getInstance().setSchedule(settings.getPairedMacAddress(), settings.getLoginEmail(), recordsCallback, 0);
            }
        }
    });

    private ResultDispatcher recordsCallback = new ResultDispatcher(133, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            refreshRecordPages();
            if (resultCode != ResultDispatcher.ResultCode.OK) {
                return;
            }
            settings.setLastWatchSyncTime(System.currentTimeMillis());
            if (settings.isAutoSyncOn()) {
                ServiceController.getInstance().resetDevice(uploadCallback, 0);
            } else {
                checkFirmware();
            }
        }
    });

    private ResultDispatcher uploadCallback = new ResultDispatcher(81, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            ServiceController.getInstance().getUserCloudData(downloadCallback, 0);
        }
    });

    private ResultDispatcher downloadCallback = new ResultDispatcher(80, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            refreshRecordPages();
            checkFirmware();
        }
    });

    private void refreshRecordPages() {
        DailyRecordFragment.refreshPages(true, 89);
        WeeklyRecordFragment.refreshPages();
    }

    private void checkFirmware() {
        ServiceController.getInstance().queryBattery(firmwareInfoCallback, 0);
    }

    private ResultDispatcher firmwareInfoCallback = new ResultDispatcher(84, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            if (resultCode == ResultDispatcher.ResultCode.OK
                    && settings.getLastOnlineFwVersion() > settings.getPairedFwVersion()) {
                String site = settings.getLastOnlineFwSite();
                ServiceController.getInstance().sendPinCodeRequest(site, firmwareFileName(), firmwareDownloadCallback, 0);
            }
        }
    });

    private ResultDispatcher firmwareDownloadCallback = new ResultDispatcher(85, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            if (resultCode == ResultDispatcher.ResultCode.OK) {
                File dir;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    dir = getExternalFilesDir(Environment.MEDIA_MOUNTED);
                } else {
                    dir = getCacheDir();
                }
                String path = new File(dir, firmwareFileName()).getAbsolutePath();
                ServiceController.getInstance().sendText(settings.getPairedMacAddress(), settings.getLoginEmail(),
                        path, settings.getLastFwUpdateProgress(), firmwareUpdateCallback, 0);
            }
        }
    });

    private ResultDispatcher firmwareUpdateCallback = new ResultDispatcher(41, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            ServiceController.getInstance().dismissUpdateDialog();
        }
    });

    // the firmware file is named after the last part of its download address
    private String firmwareFileName() {
        String site = settings.getLastOnlineFwSite();
        return site.substring(site.lastIndexOf('/') + 1);
    }
}
