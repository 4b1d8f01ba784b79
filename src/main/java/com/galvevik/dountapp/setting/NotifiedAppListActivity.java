/*
 * Shows installed non-system apps with a checkbox each, for choosing the packages kept in the
 * notification-support set in UserPreferences, plus a switch for message alerts. AppListLoader
 * builds the package list off the main thread and hands it to AppListAdapter. The checkboxes edit
 * the in-memory notifiedPackages set. Both the set and the switch state are written back only in
 * onDestroy, which also sends an analytics screen view.
 */
package com.galvevik.dountapp.setting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ga.AnalyticsApplication;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotifiedAppListActivity extends AppCompatActivity {

    /**
     * Held so the inner adapter can reach the activity for the layout inflater service.
     */
    public NotifiedAppListActivity activity = null;
    private AppListAdapter adapter = null;
    private UserPreferences settings = null;

    private ArrayList<Map<String, Object>> appInfoList = null;
    private Set<String> notifiedPackages = null;

    private final String nameKey = "name";
    private final String iconKey = "icon";
    private final String packageNameKey = "package_name";

    private ListView appListView = null;
    private ProgressBar loadingBar = null;
    private Switch enableSwitch = null;

    private boolean notifyEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notified_applist);

        activity = this;

        settings = new UserPreferences(this);
        // Copied into a new HashSet so checkbox toggles change a local set that is written back in
        // onDestroy.
        notifiedPackages = new HashSet<String>(settings.getNotificationSupportApps());
        notifyEnabled = settings.isMessageAlertOn();

        appListView = (ListView) findViewById(R.id.listView_appList);
        loadingBar = (ProgressBar) findViewById(R.id.pgbar_listLoading);
        enableSwitch = (Switch) findViewById(R.id.switch_enableNotify);

        enableSwitch.setChecked(notifyEnabled);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter is built only once, so when the activity restarts the existing list stays
        // and the package scan is not repeated.
        if (adapter == null) {
            new AppListLoader().execute(new Boolean[0]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Selections reach preferences only here, when the activity is destroyed, not when a box
        // is toggled.
        settings.setNotificationSupportApps(notifiedPackages);
        settings.setMessageAlertOn(enableSwitch.isChecked());
        Tracker tracker = ((AnalyticsApplication) this.getApplication()).getTracker();
        tracker.setScreenName("SettingReminder");
        // The custom dimension "&cd4" carries the alert switch as "YES" or "NO".
        tracker.send(new HitBuilders.ScreenViewBuilder().set("&cd4", enableSwitch.isChecked() ? "YES" : "NO").build());
        super.onDestroy();
    }

    /*** private method *****************************/
    private ArrayList<Map<String, Object>> loadApps() {
        return buildAppList(false);
    }

    private ArrayList<Map<String, Object>> buildAppList(boolean ads) {
        ArrayList<Map<String, Object>> appInfoList = new ArrayList<Map<String, Object>>();
        List<ApplicationInfo> applicationInfos = getPackageManager().getInstalledApplications(0);

        ApplicationInfo appInfo = null;
        Map<String, Object> appItem = null;
        boolean isSystemApp = false;
        for (int i = 0; i < applicationInfos.size(); i++) {
            try {
                appInfo = applicationInfos.get(i);
                isSystemApp = false;
                if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    // an updated system app is listed only when installed and not labelled like a package name
                    isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0
                            || appInfo.loadLabel(getPackageManager()).toString().contains("com.");
                } else {
                    // Apps that were not updated are hidden whenever they carry the system flag.
                    isSystemApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                }
                if (!isSystemApp) {
                    // resize icon
                    Drawable icon = appInfo.loadIcon(getPackageManager());
                    int height = icon.getMinimumHeight();
                    int width = icon.getMinimumWidth();

                    float scaleFactor = getResources().getDisplayMetrics().density;
                    // The target is 48 dp in pixels: at density 2.0 that is 96, and any icon whose
                    // minimum width or height differs from 96 is redrawn into a 96-by-96 bitmap.
                    float size = scaleFactor * 48;//48dp imagesize

                    if (height != size || width != size) {
                        // drawn at the target size, so adaptive and vector icons scale too
                        Bitmap bitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
                        icon.setBounds(0, 0, (int) size, (int) size);
                        icon.draw(new Canvas(bitmap));
                        icon = new BitmapDrawable(getResources(), bitmap);
                    }

                    appItem = new LinkedHashMap<String, Object>();
                    appItem.put(iconKey, icon);
                    appItem.put(nameKey, appInfo.loadLabel(getPackageManager()).toString());
                    appItem.put(packageNameKey, appInfo.packageName);

                    // Apps already in the set are inserted at the front, so they appear first in
                    // reverse scan order; selected A then B gives B, A, then the rest.
                    if (notifiedPackages.contains(appInfo.packageName)) {
                        appInfoList.add(0, appItem);
                    } else {
                        appInfoList.add(appItem);
                    }
                }
            } catch (Exception ex) {
                // A failure on one app, such as a label or icon load error, is logged, that app is
                // skipped, and the scan goes on.
                FileLogger.getInstance().log("Grab App Info", ex.getMessage());
            }
        }

        return appInfoList;
    }

    /*** inner class ********************************/
    private class AppListLoader extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return loadAppList(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showAppList(result);
        }


        protected Boolean loadAppList(Boolean... params) {
            // Runs on the background thread and stores the list in the activity field;
            // buildAppList returns a new list, so this is true whenever the scan completes.
            appInfoList = NotifiedAppListActivity.this.loadApps();

            return appInfoList != null ? true : false;
        }

        protected void showAppList(Boolean result) {
            // Runs on the main thread after the scan; the loading bar is hidden whether or not a
            // list was set.
            if (result) {
                adapter = new AppListAdapter(appInfoList);
                appListView.setAdapter(adapter);
            }

            loadingBar.setVisibility(ProgressBar.GONE);
        }

    }

    private class AppListAdapter extends BaseAdapter {

        private ArrayList<Map<String, Object>> apps;
        private LayoutInflater inflater = null;

        public AppListAdapter(ArrayList<Map<String, Object>> appInfoList) {
            apps = appInfoList;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the icon, name, listener and check state are all set again for
            // each position.
            Map<String, Object> appInfo = apps.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notified_applist_simple_item, null);
            }

            // Fill icon
            ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable((Drawable) appInfo.get(iconKey));

            // Fill name
            ((TextView) convertView.findViewById(R.id.name)).setText((String) appInfo.get(nameKey));

            // Fill check box
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.select);
            final String packageName = (String) appInfo.get(packageNameKey);
            // The listener is replaced before setChecked below, so the change event that
            // setChecked fires applies to this row's package and not to the package a recycled row
            // showed before. That event finds the set already matching and changes nothing.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Adds or removes the package only when the set disagrees with the box, so
                    // repeated events leave the set unchanged.
                    if (!notifiedPackages.contains(packageName) & isChecked) {
                        notifiedPackages.add(packageName);
                    } else if (!isChecked & notifiedPackages.contains(packageName)) {
                        notifiedPackages.remove(packageName);
                    }
                }
            });

            if (notifiedPackages.contains(packageName)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            return convertView;
        }

    }

}
