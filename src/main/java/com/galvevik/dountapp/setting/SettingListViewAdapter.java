/*
 * Renders the settings list and applies switch changes. getView picks a layout by item type,
 * caching views in holders, and binds each switch row to its stored preference by matching the
 * item title against string resources. One shared listener, switchListener, reads the title back
 * from the toggle's tag to decide what to change. HRV, walk reminder and vibration are sent to the
 * paired watch through ServiceController and written to UserPreferences only when resultHandler
 * gets OK, with pendingType and pendingValue as the link. Message alert, call alert, Google Fit
 * sync, auto sync and Route are written at once, and Route also starts or stops the location
 * tracking service.
 */
package com.galvevik.dountapp.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.fit.ActivityDataManager;
import com.galvevik.dountapp.ga.AnalyticsApplication;
import com.galvevik.dountapp.gps.GoogleLocationTrackerService;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.ble.WatchFeature;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class SettingListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<SettingItem> items = new ArrayList<>();
    /**
     * Holder of the switch row bound most recently; reassigned on every type-2 bind.
     */
    private SwitchViewHolder switchHolder;
    /**
     * Opened when a feature switch request starts and dismissed by resultHandler.
     */
    private ProgressDialog progressDialog;
    UserPreferences alarmStore;
    /**
     * Snapshot of the stored toggles taken once in the constructor; getView binds rows from the
     * store itself rather than from these.
     */
    boolean remindersEnabled, movementEnabled, messageAlertEnabled, callAlertEnabled, vibrationEnabled, googleFitEnabled;
    /**
     * Feature and value of the request in flight, read by resultHandler to choose which preference
     * to write on success.
     */
    WatchFeature pendingType;
    boolean pendingValue = true;
    Activity activity;
    /**
     * Intent for the location tracking service, rebuilt on each start or stop.
     */
    Intent serviceIntent;

    /**
     * Asked to redraw the list when a device request fails or throws.
     */
    private SettingCallback callback = null;

    public SettingListViewAdapter(LayoutInflater inflater, List<SettingItem> items, Activity activity, SettingCallback callback) {
        this.inflater = inflater;
        this.items = items;
        this.alarmStore = new UserPreferences(activity);
        this.activity = activity;
        this.callback = callback;
        remindersEnabled = alarmStore.isTargetReminderOn();
        movementEnabled = alarmStore.isTargetReminderTimeOn();
        messageAlertEnabled = alarmStore.isMessageAlertOn();
        callAlertEnabled = alarmStore.isCallAlertOn();
        vibrationEnabled = alarmStore.isDeviceVibrationOn();
        googleFitEnabled = alarmStore.isSyncGoogleFit();
    }

    @Override
    public boolean isEnabled(int position) {
        SettingItem item = (SettingItem) getItem(position);

        // category rows are not selectable
        if (item.type == 1) {
            return false;
        }

        return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as the view type, so ListView hands back only a convertView that
        // was inflated for the same type.
        SettingItem item = (SettingItem) getItem(position);

        return item.type;
    }

    @Override
    public int getViewTypeCount() {
        // Covers types 0 to 4; every item type must fall in that range, because ListView requires
        // view types below this count.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingItem item = (SettingItem) getItem(position);

        switch (item.type) {
            // 0: plain item, 1: category header
            case 0:
            case 1: {
                ItemViewHolder holder;

                // Inflate only for a fresh row; recycled rows keep their holder under tag_first.
                if (convertView == null) {
                    if (item.type == 0) {
                        convertView = inflater.inflate(R.layout.setting_listview_item, parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.setting_listview_category, parent, false);
                    }

                    holder = new ItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.textvTitle);
                    holder.icon = (ImageView) convertView.findViewById(R.id.imgvIcon);
                    convertView.setTag(R.id.tag_first, holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag(R.id.tag_first);
                }

                holder.title.setText(item.title);
                holder.icon.setImageResource(item.iconRes);

                break;
            }
            // item with a switch
            case 2: {
                // The listener is attached once, at inflation, and is shared by all switch rows;
                // it finds the row's setting from the toggle's tag.
                if (convertView == null ) {
                    convertView  = inflater.inflate(R.layout.setting_listview_item_switchbtn, parent, false);
                    switchHolder = new SwitchViewHolder();
                    switchHolder.title = (TextView) convertView.findViewById(R.id.textvTitle);
                    switchHolder.icon = (ImageView) convertView.findViewById(R.id.imgvIcon);
                    switchHolder.toggle = (Switch) convertView.findViewById(R.id.switchbtn);
                    switchHolder.toggle.setOnCheckedChangeListener(switchListener);
                    convertView.setTag(R.id.tag_first, switchHolder);
                } else {
                    switchHolder = (SwitchViewHolder) convertView.getTag(R.id.tag_first);
                }

                switchHolder.title.setText(item.title);
                switchHolder.icon.setImageResource(item.iconRes);
                // A title that matches none of the cases below shows the switch as off.
                boolean switchState = false;

                // The stored value is chosen by comparing the title with localized strings; Route
                // is matched by a literal title instead.
                if (item.title.equals(activity.getString(R.string.hrv))) {
                    switchState = alarmStore.isHrvSwitchOn();
                } else if (item.title.equals(activity.getString(R.string.setting_movement_reminder))) {
                    switchState = alarmStore.isTargetReminderTimeOn();
                } else if (item.title.equals(activity.getString(R.string.setting_message_alert))) {
                    // The message alert row is bound to the stored value.
                    switchState = alarmStore.isMessageAlertOn();
                } else if (item.title.equals(activity.getString(R.string.setting_call_alert))) {
                    switchState = alarmStore.isCallAlertOn();
                } else if (item.title.equals(activity.getString(R.string.setting_vibration))) {
                    switchState = alarmStore.isDeviceVibrationOn();
                } else if (item.title.equals(activity.getString(R.string.setting_sync_to_google_fit))) {
                    switchState = alarmStore.isSyncGoogleFit();
                } else if (item.title.equals(activity.getString(R.string.setting_auto_sync))) {
                    switchState = alarmStore.isAutoSyncOn();
                } else if (item.title.equals("Route")) {
                    switchState = alarmStore.isGpsTrackerOn();
                }

                // The tag must be set before setChecked, because setChecked fires the listener
                // when the state changes and the listener reads the tag. For HRV, walk reminder,
                // vibration, message and call alert, the listener then compares with the same
                // stored value, finds no change and sends nothing.
                switchHolder.toggle.setTag(item.title);
                switchHolder.toggle.setChecked(switchState);

                break;
            }
            // health item
            case 4: {
                ItemViewHolder holder;

                if (convertView == null ) {
                    if (item.type == 4) {
                        convertView = inflater.inflate(R.layout.setting_listview_health_item, parent, false);
                    }

                    holder = new ItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.textvTitle);
                    holder.icon = (ImageView) convertView.findViewById(R.id.imgvIcon);
                    convertView.setTag(R.id.tag_first, holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag(R.id.tag_first);
                }

                holder.title.setText(item.title);
                holder.icon.setImageResource(item.iconRes);

                break;
            }
        }

        // Every row, whatever its type, also carries its title under tag_second.
        convertView.setTag(R.id.tag_second, item.title);

        return convertView;
    }

    private boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // True when the platform GPS provider is switched on in system settings.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Turning sync on builds the Fit client and connects it unless it is already connected;
     * turning it off disconnects.
     */
    private void syncGoogleFit(boolean syncOn) {
        if (syncOn) {
            ActivityDataManager.getInstance().buildClient();
            if (!ActivityDataManager.getInstance().isConnected()) {
                ActivityDataManager.getInstance().connect();
            }
        } else {
            ActivityDataManager.getInstance().disconnect();
        }
    }

    /**
     * Holder for plain, category and health rows.
     */
    public static class ItemViewHolder {
        TextView title;
        ImageView icon;
    }

    /**
     * Holder for switch rows, including the toggle whose tag names the setting.
     */
    static class SwitchViewHolder {
        TextView title;
        ImageView icon;
        Switch toggle;
    }

    /**
     * Implemented by the list's owner to rebuild the list from stored values.
     */
    public interface SettingCallback {
        void refresh();
    }

    /**
     * Shared by every switch row; the toggle's tag is the row title set during binding.
     */
    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String tag = (String) buttonView.getTag();
            // The screen name is set for every toggle, but a hit goes out only in the branches
            // that call send.
            Tracker mTracker = ((AnalyticsApplication) activity.getApplicationContext()).getTracker();
            mTracker.setScreenName("SettingReminder");

            if (tag.equals(activity.getString(R.string.hrv))) {
                // Rebinds that match the store pass through without sending; a real change records
                // the pending feature and opens the dialog before the request.
                if (alarmStore.isHrvSwitchOn() != isChecked) {
                    pendingValue = isChecked;
                    pendingType = WatchFeature.HRV_SWITCH;
                    progressDialog = ProgressDialog.show(activity, "",
                            activity.getResources().getText(R.string.fragment_people_process_msg));
                    // The result is delivered to resultHandler, which dismisses the dialog.
                    ServiceController.getInstance().sendFeatureSwitch(alarmStore.getPairedMacAddress(), alarmStore.getLoginEmail(), WatchFeature.HRV_SWITCH.getValue(), isChecked, resultHandler, 0);
                    mTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd2", isChecked ? "YES" : "NO").build());
                }
            } else if (tag.equals(activity.getString(R.string.setting_movement_reminder))) {
                // HRV, walk reminder and vibration stay unchanged in the store until the device
                // confirms, so on failure a refresh redraws the old value.
                if (alarmStore.isTargetReminderTimeOn() != isChecked) {
                    pendingValue = isChecked;
                    pendingType = WatchFeature.WALK_REMINDER;
                    progressDialog = ProgressDialog.show(activity, "",
                            activity.getResources().getText(R.string.fragment_people_process_msg));
                    ServiceController.getInstance().sendFeatureSwitch(alarmStore.getPairedMacAddress(), alarmStore.getLoginEmail(), WatchFeature.WALK_REMINDER.getValue(), isChecked, resultHandler, 0);
                    mTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd3", isChecked ? "YES" : "NO").build());
                }
            } else if (tag.equals(activity.getString(R.string.setting_message_alert))) {
                // Local-only setting: stored at once with no device round trip, and the toast
                // appears only when the value actually changes.
                if (alarmStore.isMessageAlertOn() != isChecked) {
                    Toast.makeText(activity, R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                }

                alarmStore.setMessageAlertOn(isChecked);
            } else if (tag.equals(activity.getString(R.string.setting_call_alert))) {
                if (alarmStore.isCallAlertOn() != isChecked) {
                    Toast.makeText(activity, R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                    mTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd7", isChecked ? "YES" : "NO").build());
                }

                alarmStore.setCallAlertOn(isChecked);
            } else if (tag.equals(activity.getString(R.string.setting_vibration))) {
                // Same flow as HRV, using the global vibration feature.
                if (alarmStore.isDeviceVibrationOn() != isChecked) {
                    pendingValue = isChecked;
                    pendingType = WatchFeature.GLOBAL_VIBRATION;
                    progressDialog = ProgressDialog.show(activity, "",
                            activity.getResources().getText(R.string.fragment_people_process_msg));
                    ServiceController.getInstance().sendFeatureSwitch(alarmStore.getPairedMacAddress(), alarmStore.getLoginEmail(), WatchFeature.GLOBAL_VIBRATION.getValue(), isChecked, resultHandler, 0);
                    mTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd2", isChecked ? "YES" : "NO").build());
                }
            } else if (tag.equals(activity.getString(R.string.setting_sync_to_google_fit))) {
                // Stored first, then the Fit client is connected or disconnected to match.
                alarmStore.setSyncGoogleFit(isChecked);
                syncGoogleFit(isChecked);
                mTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd5", isChecked ? "YES" : "NO").build());
            } else if (tag.equals(activity.getString(R.string.setting_auto_sync))) {
                // Auto sync is only stored here.
                alarmStore.setAutoSyncOn(isChecked);
            } else if (tag.equals("Route")) {
                if (isChecked == true) {
                    // With GPS off, the user is sent to location settings and the switch is forced
                    // back off. That setChecked(false) re-enters this listener through the off
                    // branch, which also stops the service and stores false.
                    if (!isGpsEnabled()) {
                        FileLogger.getInstance().log("[SettingListViewAdapter]", " {Route} gps function failed");
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                        buttonView.setChecked(false);
                        alarmStore.setGpsTrackerOn(false);
                    } else {
                        FileLogger.getInstance().log("[SettingListViewAdapter]", " {Route} switch ON");
                        // The tracker is started only if it is not already running, so repeated on
                        // toggles do not start it again.
                        if (!MainActivity.getInstance().isServiceRunning("com.galvevik.dountapp.gps.GoogleLocationTrackerService")) {
                            serviceIntent = new Intent(activity, GoogleLocationTrackerService.class);
                            activity.startService(serviceIntent);
                        }

                        alarmStore.setGpsTrackerOn(isChecked);
                    }
                } else {
                    FileLogger.getInstance().log("[SettingListViewAdapter]", " {Route} switch OFF");
                    // Off always stops the service and stores false, whether or not it was
                    // running.
                    serviceIntent = new Intent(activity, GoogleLocationTrackerService.class);
                    activity.stopService(serviceIntent);
                    alarmStore.setGpsTrackerOn(isChecked);
                }
            }
        }
    };

    /**
     * Receives the device reply for the three feature switches.
     */
    private ResultDispatcher resultHandler = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object obj) {
            try {
                if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                    Toast.makeText(activity, R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                    // On OK the confirmed value is written to the preference that matches
                    // pendingType.
                    if (pendingType == WatchFeature.WALK_REMINDER) {
                        alarmStore.setTargetReminderTimeOn(pendingValue);
                    } else if (pendingType == WatchFeature.GLOBAL_VIBRATION) {
                        alarmStore.setDeviceVibrationOn(pendingValue);
                    } else if (pendingType == WatchFeature.HRV_SWITCH) {
                        alarmStore.setHrvSwitchOn(pendingValue);
                    }
                } else {
                    // On failure nothing is written, so refresh rebinds the switch from the
                    // unchanged store and it flips back.
                    callback.refresh();
                    Toast.makeText(activity, R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // An exception is handled like a failure: refresh and a failure toast.
                e.printStackTrace();
                callback.refresh();
                Toast.makeText(activity, R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
            }
            // Sits outside the try, so the dialog closes after success, failure and exceptions
            // alike.
            progressDialog.dismiss();
        }
    });

}
