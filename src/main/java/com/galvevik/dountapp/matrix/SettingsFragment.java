/*
 * Shows the app's settings as a grouped list and sends each row tap to another screen or to an
 * edit dialog. Most edit dialogs save the chosen value to UserPreferences and send it to the
 * paired watch through ServiceController, passing one of the ResultDispatcher fields as the
 * callback. They also show the shared progress dialog, which that callback dismisses after
 * toasting success or failure. After a successful send, the step and calorie targets are also
 * uploaded to the cloud on a background thread. settings must be created in onCreateView before
 * the list is built, because building reads the login email and the Google service flag from it.
 */
package com.galvevik.dountapp.matrix;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.fit.ActivityDataManager;
import com.galvevik.dountapp.ga.AnalyticsApplication;
import com.galvevik.dountapp.profile.MainProfile;
import com.galvevik.dountapp.record.DailyRecordFragment;
import com.galvevik.dountapp.record.WeeklyRecordFragment;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.ble.CommandType;
import com.galvevik.dountapp.service.libs.health.PacketCodec;
import com.galvevik.dountapp.service.libs.newcloud.NewCloudManager;
import com.galvevik.dountapp.service.libs.newcloud.UserTargetData;
import com.galvevik.dountapp.setting.AlarmClock;
import com.galvevik.dountapp.setting.HRVSetting;
import com.galvevik.dountapp.setting.NotifiedAppListActivity;
import com.galvevik.dountapp.setting.SettingItem;
import com.galvevik.dountapp.setting.SettingListViewAdapter;
import com.galvevik.dountapp.setting.SingleAlarmClock;
import com.galvevik.dountapp.setting.watchFace.SelectWatchFace;
import com.galvevik.dountapp.startup.MeasureUtils;
import com.galvevik.dountapp.startup.StartLogoActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements SettingListViewAdapter.SettingCallback so the adapter can ask for a redraw through
 * refresh. Every dialog reads and writes its values through the settings field.
 */
public class SettingsFragment extends Fragment implements SettingListViewAdapter.SettingCallback {

    /**
     * Lives on the fragment instance, not the view, so it survives view recreation; onCreateView
     * fills it only while it is empty, which keeps rows from being added twice.
     */
    List<SettingItem> settingItems = new ArrayList<>();
    /**
     * The position of a name here is the language index that is stored and sent to the watch, so
     * reordering or inserting entries changes which language each index selects.
     */
    String[] languageNames = new String[] {  "English",			// en
                                             "繁體中文",   		// tw
                                             "Deutsch",			// de
                                             "Français",  		// fr
                                             "Italiano", 		// it
                                             "Español", 		// es
                                             "Português", 		// pt
                                             "Türkçe",			// tr
                                             "繁體中文(中文日期)",	// tw
                                             "简体中文",    		// cn
                                             "日本語",       		// ja
											 "Русский язык",	// ru
                                             "한국어"        	// ko
                                          };

    int selectedIndex = 0;
    ListView listView;
    /**
     * Holds the stride in centimetres while the stride dialog is open, whichever unit the picker
     * shows. The OK button rounds and saves this value, not the number shown on the picker.
     */
    float convertedValue;
    UserPreferences settings;
    /**
     * Shared by every dialog: each confirm replaces it with a new progress dialog, and whichever
     * ResultDispatcher replies dismisses the current one.
     */
    ProgressDialog progressDialog;

    /**
     * Reply handler for watch language changes. It toasts the outcome and then dismisses the
     * progress dialog outside the try, so the spinner closes even when the toast fails.
     */
    private  ResultDispatcher languageCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode code, Object command) {
            try {
                if(code.equals(ResultDispatcher.ResultCode.OK)) {
                    Toast.makeText(getActivity(), R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A screen left before the reply has no context for the toast.
                if (isAdded()) Toast.makeText(getActivity(), R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
            }
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        };
    });

    /**
     * Reply handler for the single-parameter sends: heart-rate warning, stride and running
     * percentage. It behaves the same way as languageCallback.
     */
    private  ResultDispatcher settingCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode code, Object command) {
            try {
                if(code.equals(ResultDispatcher.ResultCode.OK)) {
                    Toast.makeText(getActivity(), R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (isAdded()) Toast.makeText(getActivity(), R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
            }
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        };
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Created before buildSettingItems because building reads the login email and the Google
        // service flag from it.
        settings = new UserPreferences(getActivity());
        if(settingItems.size() == 0)
            buildSettingItems();
        View contentView = inflater.inflate(R.layout.setting_listview, null);
        listView = (ListView) contentView.findViewById(R.id.listView);
        // The adapter gets this fragment as its SettingCallback, so it can call refresh after a
        // change.
        listView.setAdapter(new SettingListViewAdapter(inflater, settingItems, getActivity(), this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched by the tag string stored under R.id.tag_second, compared with
                // the localized titles below. A changed title string or tag therefore silently
                // turns a row into a no-op, because no branch matches.
                String tag = (String)view.getTag(R.id.tag_second);
                if(tag.equals(getString(R.string.hrv))){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), HRVSetting.class);
                    startActivity(intent);
                }
                else if(tag.equals(getString(R.string.setting_alarm_clocks))){
                    Intent intent = new Intent();
                    // Paired firmware older than 293 gets the single-alarm screen. For example,
                    // version 292 opens SingleAlarmClock and version 293 opens AlarmClock.
                    if(settings.getPairedFwVersion() < 293)
                    {
                        intent.setClass(getActivity(), SingleAlarmClock.class);
                    }
                    else
                    {
                        intent.setClass(getActivity(), AlarmClock.class);
                    }
                    startActivity(intent);
                }
                else if(tag.equals(getString(R.string.setting_message_alert))){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), NotifiedAppListActivity.class);
                    startActivity(intent);
                }
                else if(tag.equals(getString(R.string.setting_steps_pey_day))){
                    showStepTargetDialog();
                }
                else if(tag.equals(getString(R.string.setting_calorie_pay_day))){
                    showCalorieTargetDialog();
                }
                else if(tag.equals(getString(R.string.setting_watchface))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SelectWatchFace.class);
                    startActivity(intent);
                }
                else if(tag.equals(getString(R.string.setting_watch_language))) {
                    showLanguageDialog();
                }
                else if(tag.equals(getString(R.string.setting_sync_to_google_fit))){
                    // Only reports the Google Fit connection state as a toast; this tap neither
                    // connects nor disconnects.
                    if(ActivityDataManager.getInstance().isConnected())
                    {
                        Toast.makeText(getActivity(), "Connected", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Disconnected", Toast.LENGTH_SHORT).show();
                    }
                }
                else if(tag.equals(getString(R.string.setting_connect_71g))){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), HmpLoginActivity.class);
                    startActivity(intent);
                }
                else if(tag.equals(settings.getLoginEmail())) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainProfile.class);
                    startActivity(intent);
                }
                else if(tag.equals(getString(R.string.setting_sign_out))){
                    signOut();
                }
                else if(tag.equals(getString(R.string.setting_cancel_account))){
                    // ACTION_SENDTO with a mailto URI opens an email app addressed for the account
                    // cancellation request.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:privacy@vendor.example"));
                    startActivity(intent);
                }
                else if(tag.equals(getString(R.string.setting_warning_heart_rate))){
                    showHeartRateWarningDialog();
                }
                else if(tag.equals(getString(R.string.setting_stride))) {
                    showStrideDialog();
                }
                else if(tag.equals(getString(R.string.setting_percentage_for_running))) {
                    showRunningRatioDialog();
                }
                else if(tag.equals(getString(R.string.m_menu_about))) {
                    showAboutDialog();
                }
            }
        });
        return contentView;
    }

    /**
     * Builds the rows in a fixed order, and each group starts with an item whose first argument is
     * 1. The code after the adds uses hard-coded positions: 21 is the account row, 19 the 71g row,
     * 18 the Google Fit toggle and 17 its group header. Adding or removing a row above them shifts
     * these positions.
     */
    public void buildSettingItems()
    {
        settingItems.add(new SettingItem(1, R.drawable.title_hrv, getString(R.string.hrv)));
        settingItems.add(new SettingItem(2, R.drawable.title_hrv_hrv, getString(R.string.hrv)));

        settingItems.add(new SettingItem(1, R.drawable.title_gps, "GPS"));
        settingItems.add(new SettingItem(2, R.drawable.title_gps_route, "Route"));

        settingItems.add(new SettingItem(1, R.drawable.title_reminder, getString(R.string.setting_reminder)));
        settingItems.add(new SettingItem(0, R.drawable.title_reminder_alarms, getString(R.string.setting_alarm_clocks)));
        settingItems.add(new SettingItem(0, R.drawable.title_reminder_message, getString(R.string.setting_message_alert)));
        settingItems.add(new SettingItem(2, R.drawable.title_reminder_incomingcall, getString(R.string.setting_call_alert)));
        settingItems.add(new SettingItem(2, R.drawable.title_reminder_movement, getString(R.string.setting_movement_reminder)));
        settingItems.add(new SettingItem(2, R.drawable.title_parameter_vibration, getString(R.string.setting_vibration)));

        settingItems.add(new SettingItem(1, R.drawable.title_target, getString(R.string.setting_target)));
        settingItems.add(new SettingItem(0, R.drawable.title_target_steps, getString(R.string.setting_steps_pey_day)));	// steps
        settingItems.add(new SettingItem(0, R.drawable.title_target_calorie, getString(R.string.setting_calorie_pay_day)));	// calorie

        settingItems.add(new SettingItem(1, R.drawable.title_device, getString(R.string.setting_device)));
        settingItems.add(new SettingItem(0, R.drawable.title_device_watchface, getString(R.string.setting_watchface)));
        settingItems.add(new SettingItem(0, R.drawable.title_device_language, getString(R.string.setting_watch_language)));
        settingItems.add(new SettingItem(2, R.drawable.title_device_autosync, getString(R.string.setting_auto_sync)));

        settingItems.add(new SettingItem(1, R.drawable.title_sync_android, getString(R.string.setting_sync_to_google_fit)));
        settingItems.add(new SettingItem(2, R.drawable.title_sync_android_fit, getString(R.string.setting_sync_to_google_fit)));
        settingItems.add(new SettingItem(0, R.drawable.title_sync_71g, getString(R.string.setting_connect_71g)));

        settingItems.add(new SettingItem(1, R.drawable.title_webstorage, getString(R.string.setting_sync_to_ASUS_webstorage)));
        // Starts with an empty title; it is filled with the login email at position 21 further
        // down.
        settingItems.add(new SettingItem(0, R.drawable.title_webstorage_account, ""));
        settingItems.add(new SettingItem(0, R.drawable.title_webstorage_signout, getString(R.string.setting_sign_out)));
        settingItems.add(new SettingItem(0, R.drawable.title_webstorage_signout, getString(R.string.setting_cancel_account)));

        settingItems.add(new SettingItem(1, R.drawable.title_parameter, getString(R.string.setting_parameter_setting)));
        settingItems.add(new SettingItem(0, R.drawable.title_parameter_warning_heartrate, getString(R.string.setting_warning_heart_rate)));
        settingItems.add(new SettingItem(0, R.drawable.title_parameter_stride, getString(R.string.setting_stride)));
        settingItems.add(new SettingItem(0, R.drawable. title_parameter_percentage, getString(R.string.setting_percentage_for_running)));

        settingItems.add(new SettingItem(1, R.drawable.title_developer, getString(R.string.fragment_setting_developer)));
        settingItems.add(new SettingItem(0, R.drawable.title_developer_about, getString(R.string.m_menu_about)));		//about

        // Position 21 is the account row added with an empty title, counting from the HRV header
        // at 0.
        settingItems.get(21).title = settings.getLoginEmail();

        // Removals go from the highest position down so that the earlier positions stay valid.
        // Outside TW, removing 19 takes away the 71g row before 18 and 17 are touched.
        if (!Locale.getDefault().getCountry().contains("TW")){
            settingItems.remove(19);
        }

        // Without Google services the Fit toggle at 18 is removed. The header at 17 is dropped
        // only outside TW; in TW the 71g row has moved up to 18 and still sits under that header,
        // so the header stays.
        if(!settings.isGoogleServiceChecked()) {
            settingItems.remove(18);
            if (!Locale.getDefault().getCountry().contains("TW")){
                settingItems.remove(17);
            }
        }
    }

    /**
     * Saves the Google Fit sync flag, then redraws the visible rows so the toggle shows the stored
     * state.
     */
    public void updateAutoSync(boolean flag)
    {
        settings.setSyncGoogleFit(flag);
        listView.invalidateViews();
    }

    /**
     * Asks for confirmation before signing out; Cancel only closes the dialog.
     */
    public void signOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fragment_setting_log_out);
        builder.setMessage(R.string.check_signout);
        builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clears cached record pages and HRV views so the next account does not see the
                // previous user's data.
                DailyRecordFragment.clearPages();
                WeeklyRecordFragment.clearPages();
                HrvFragment.releaseRecordViews();
                // Setting first use sends the next launch through the startup flow again before
                // the watch is disconnected.
                settings.setFirstUse(true);
                ServiceController.getInstance().disconnectDevice();
                Intent intent = new Intent();
                intent.setClass(getActivity(), StartLogoActivity.class);
                startActivity(intent);
                // Finishes the host activity after starting StartLogoActivity, so Back cannot
                // return to the signed-in settings.
                getActivity().finish();
            }
        }).setNegativeButton(R.string.m_btn_cancel, null);
        builder.show();
    }

    /**
     * Splits the current daily step target into five decimal digits, one picker per digit. For
     * example, 8500 becomes 0, 8, 5, 0, 0, so the dialog can represent targets from 0 to 99999.
     */
    public void showStepTargetDialog()
    {
        int value = settings.getTargetDailyStep();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_step_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.setting_steps_pey_day);
        // The message shows the stored target when the dialog opens; it is not updated while the
        // pickers turn.
        builder.setMessage(value + " "  + getResources().getString(R.string.m_step_unit));

        final NumberPicker numberPicker0 = (NumberPicker) dialogView.findViewById(R.id.numberPicker0);
        numberPicker0.setMaxValue(9);
        numberPicker0.setMinValue(0);
        numberPicker0.setValue(value/10000);
        // Strips the digit just placed so the next division sees only the lower digits. For 8500:
        // 8500/10000 is 0 and leaves 8500, then 8500/1000 is 8 and leaves 500.
        value = value - value/10000*10000;

        numberPicker0.setWrapSelectorWheel(false);
        final NumberPicker numberPicker1 = (NumberPicker) dialogView.findViewById(R.id.numberPicker1);
        numberPicker1.setMaxValue(9);
        numberPicker1.setMinValue(0);
        numberPicker1.setValue(value/1000);
        value = value - value/1000*1000;

        numberPicker1.setWrapSelectorWheel(false);
        final NumberPicker numberPicker2 = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
        numberPicker2.setMaxValue(9);
        numberPicker2.setMinValue(0);
        numberPicker2.setValue(value/100);
        value = value - value/100*100;

        numberPicker2.setWrapSelectorWheel(false);
        final NumberPicker numberPicker3 = (NumberPicker) dialogView.findViewById(R.id.numberPicker3);
        numberPicker3.setMaxValue(9);
        numberPicker3.setMinValue(0);
        numberPicker3.setValue(value/10);
        value = value - value/10*10;

        numberPicker3.setWrapSelectorWheel(false);
        final NumberPicker numberPicker4 = (NumberPicker) dialogView.findViewById(R.id.numberPicker4);
        numberPicker4.setMaxValue(9);
        numberPicker4.setMinValue(0);
        numberPicker4.setValue(value);
        numberPicker4.setWrapSelectorWheel(false);

        builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getText(R.string.fragment_people_process_msg));
                // Rebuilds the number from the digits; pickers 0, 8, 5, 0, 0 give 8500.
                int value =numberPicker0.getValue()*10000 + numberPicker1.getValue()*1000 + numberPicker2.getValue()*100 + numberPicker3.getValue()*10 + numberPicker4.getValue();
                // The target is saved locally before the watch replies, so it stays changed even
                // if stepTargetCallback reports a failure.
                settings.setTargetDailyStep(value);
                // On success, stepTargetCallback uploads both targets to the cloud.
                ServiceController.getInstance().sendTargets(settings.getPairedMacAddress(), settings.getLoginEmail(), stepTargetCallback, 0);
            }
        }).setNegativeButton(R.string.m_btn_cancel, null);
        builder.show();
    }

    /**
     * Same digit-picker scheme as the step dialog, but with four digits. A stored 2350 shows as 2,
     * 3, 5, 0, so targets range from 0 to 9999.
     */
    public void showCalorieTargetDialog()
    {
        int value = settings.getTargetDailyCalories();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_calorie_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.setting_calorie_pay_day);
        builder.setMessage(value + " "  + getResources().getString(R.string.unit_calories));

        final NumberPicker numberPicker0 = (NumberPicker) dialogView.findViewById(R.id.numberPicker0);
        numberPicker0.setMaxValue(9);
        numberPicker0.setMinValue(0);
        numberPicker0.setValue(value/1000);
        value = value - value/1000*1000;

        numberPicker0.setWrapSelectorWheel(false);
        final NumberPicker numberPicker1 = (NumberPicker) dialogView.findViewById(R.id.numberPicker1);
        numberPicker1.setMaxValue(9);
        numberPicker1.setMinValue(0);
        numberPicker1.setValue(value/100);
        value = value - value/100*100;

        numberPicker1.setWrapSelectorWheel(false);
        final NumberPicker numberPicker2 = (NumberPicker) dialogView.findViewById(R.id.numberPicker2);
        numberPicker2.setMaxValue(9);
        numberPicker2.setMinValue(0);
        numberPicker2.setValue(value/10);
        value = value - value/10*10;

        numberPicker2.setWrapSelectorWheel(false);
        final NumberPicker numberPicker3 = (NumberPicker) dialogView.findViewById(R.id.numberPicker3);
        numberPicker3.setMaxValue(9);
        numberPicker3.setMinValue(0);
        numberPicker3.setValue(value);

        numberPicker3.setWrapSelectorWheel(false);
        builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getText(R.string.fragment_people_process_msg));
                // Pickers 2, 3, 5, 0 give 2350 calories.
                int value =numberPicker0.getValue()*1000 + numberPicker1.getValue()*100 + numberPicker2.getValue()*10 + numberPicker3.getValue();
                // Saved locally before the send, so the value stays changed even if
                // calorieTargetCallback reports failure.
                settings.setTargetDailyCalories(value);
                ServiceController.getInstance().sendTargets(settings.getPairedMacAddress(), settings.getLoginEmail(), calorieTargetCallback, 0);
            }
        }).setNegativeButton(R.string.m_btn_cancel, null);
        builder.show();
    }

    /**
     * Picking a list entry sends at once; the list has no separate confirm step.
     */
    public void showLanguageDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.setting_watch_language).setItems(languageNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getText(R.string.fragment_people_process_msg));

                // The tapped position is stored and sent as the language index, so it must match
                // the order of languageNames.
                settings.setWatchLanguage(which);
                String macAddress = settings.getPairedMacAddress();
                String loginEmail = settings.getLoginEmail();
                ServiceController.getInstance().sendWatchLanguage(macAddress, loginEmail, which, languageCallback, 0);
                Tracker t = ((AnalyticsApplication) getActivity().getApplicationContext()).getTracker();
                // Analytics labels count from 1: the first entry, position 0, is sent as "lang1".
                String value = "lang" + (which+1);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("watch_setting")
                        .setAction("select")
                        .setLabel(value)
                        .setValue(1)
                        .build());
            }
        }).setNegativeButton(R.string.m_btn_cancel, null);
        builder.show();
    }

    /**
     * Edits the heart-rate warning threshold on a picker limited to 100 to 200.
     */
    public void showHeartRateWarningDialog()
    {
        final int value = settings.getHrHazardBond();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_warning_heart_dialog, null);
        final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMaxValue(200);
        numberPicker.setMinValue(100);
        numberPicker.setValue(value);

        builder.setTitle(R.string.setting_warning_heart_rate);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getText(R.string.fragment_people_process_msg));
                String macAddress = settings.getPairedMacAddress();
                String loginEmail = settings.getLoginEmail();
                // The value is sent to the watch before it is saved locally, and it is saved
                // whatever the reply turns out to be.
                ServiceController.getInstance().sendParameter(macAddress, loginEmail, CommandType.WARNING_HEART_RATE.getValue(), numberPicker.getValue(), settingCallback, 0);
                settings.setHrHazardBond(numberPicker.getValue());
                Tracker t = ((AnalyticsApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("watch_setting")
                        .setAction("update")
                        .setLabel("heartrate_warning")
                        .setValue(1)
                        .build());
            }
        }).setNegativeButton(R.string.m_btn_cancel, null);

        Button resetBtn = (Button) dialogView.findViewById(R.id.resetBtn);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset suggests 80 percent of an age-based maximum. For age 40: 205 - 20 = 185,
                // and 0.8 * 185 = 148 after truncation.
                double maxHR = 205.0 - 0.5 * settings.getUserAge();
                int resetValue = (int)(0.8 * maxHR);
                numberPicker.setValue(resetValue);
            }
        });
        builder.show();
    }

    /**
     * Edits the walking stride. The picker shows centimetres (40 to 100) when unit type is 0, or
     * inches (15 to 39) when it is 1, while convertedValue always holds centimetres.
     */
    public void showStrideDialog()
    {
        final int value = settings.getUserStride();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_stride_dialog, null);
        final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        final NumberPicker unitPicker = (NumberPicker) dialogView.findViewById(R.id.unitPicker);
        Button resetBtn = (Button) dialogView.findViewById(R.id.resetBtn);
        numberPicker.setWrapSelectorWheel(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Starts from the stored stride, which is in centimetres, so OK without any change sends
        // the value back as it was.
        convertedValue = value;
        if(settings.getUnitType() == 0) {
            unitPicker.setValue(0);
            numberPicker.setMaxValue(100);
            numberPicker.setMinValue(40);
            numberPicker.setValue(value);
        }
        else {
            unitPicker.setValue(1);
            numberPicker.setMaxValue(39);
            numberPicker.setMinValue(15);
            MeasureUtils measureUtils = new MeasureUtils();
            // The inch range needs centimetresToInches, with the result rounded to a whole picker
            // step.
            numberPicker.setValue(Math.round(measureUtils.centimetersToInches(convertedValue)));
        }

        // keeps the stride in centimetres whatever unit is shown
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The picker's value-change listener is called for user scrolling, not for
                // setValue, so the unit switch and reset below do not overwrite convertedValue
                // here.
                if(unitPicker.getValue() == 0) {
                    convertedValue = newVal;
                }
                else if (unitPicker.getValue() == 1 /* Inch */){
                    // Inches are turned back into centimetres. For example, 28 in gives 71.12 cm,
                    // which OK rounds to 71.
                    convertedValue = (float) (newVal * 2.54);
                }
            }
        });
        unitPicker.setWrapSelectorWheel(false);
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(1);
        unitPicker.setValue(settings.getUnitType());
        unitPicker.setDisplayedValues(new String[] {
                getResources().getString(R.string.activity_profile_edit_cm),
                getResources().getString(R.string.activity_profile_edit_inch)});
        // With a range of 0 to 1, these two branches cover every change. Each switch reloads the
        // picker range and shows convertedValue in the new unit without changing it, so flipping
        // units back and forth does not pile up rounding.
        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (oldVal == 1 && newVal == 0)
                {
                    numberPicker.setMaxValue(100);
                    numberPicker.setMinValue(40);
                    // Shows the kept centimetre value rather than converting the inch number back,
                    // so a stride that started at 71 cm still shows 71 after a trip through
                    // inches.
                    numberPicker.setValue(Math.round(convertedValue));
                }
                else if(oldVal == 0 && newVal == 1){
                    numberPicker.setMaxValue(39);
                    numberPicker.setMinValue(15);
                    MeasureUtils measureUtils = new MeasureUtils();
                    numberPicker.setValue(Math.round(measureUtils.centimetersToInches(convertedValue)));
                }
            }
        });

        builder.setTitle(R.string.setting_stride);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Always a centimetre value, whatever unit is shown; only the chosen display unit
                // is saved separately.
                int value = Math.round(convertedValue);
                if(unitPicker.getValue() == 0) {
                    settings.setUnitType(0);
                } else {
                    settings.setUnitType(1);
                }
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getText(R.string.fragment_people_process_msg));
                String macAddress = settings.getPairedMacAddress();
                String loginEmail = settings.getLoginEmail();
                // As with the heart-rate warning, the stride is sent first and then saved locally,
                // whatever the reply turns out to be.
                ServiceController.getInstance().sendParameter(macAddress, loginEmail, CommandType.WALKING_STRIDE_LENGTH.getValue(), value, settingCallback, 0);
                settings.setUserStride(value);
                Tracker t = ((AnalyticsApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("watch_setting")
                        .setAction("update")
                        .setLabel("step_length")
                        .setValue(1)
                        .build());
            }
        }).setNegativeButton(R.string.m_btn_cancel, null);
        builder.show();
        // Attaching the listener after show still works, because the button is in the same
        // dialogView the dialog displays.
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset estimates stride from height: 0.415 of height when sex is 0, otherwise
                // 0.413. For 170 cm and sex 0, 170 * 0.415 = 70.55, which rounds to 71.
                int resetValue = 0;
                if(settings.getUserSex() == 0) {
                    resetValue = (int) Math.round(settings.getUserHeight()*0.415);
                } else {
                    resetValue = (int) Math.round(settings.getUserHeight()*0.413);
                }
                convertedValue = resetValue;
                // Follows the saved unit type, not the one currently on the unit picker, and moves
                // the unit picker back to it.
                if(settings.getUnitType() == 0) {
                    unitPicker.setValue(0);
                    numberPicker.setMaxValue(100);
                    numberPicker.setMinValue(40);
                    numberPicker.setValue(resetValue);
                }
                else {
                    unitPicker.setValue(1);
                    numberPicker.setMaxValue(39);
                    numberPicker.setMinValue(15);
                    MeasureUtils measureUtils = new MeasureUtils();
                    numberPicker.setValue(Math.round(measureUtils.centimetersToInches(resetValue)));
                }
            }
        });
    }

    /**
     * Edits the running distance percentage on a picker limited to 70 to 130. Reset sets it to
     * 100.
     */
    public void showRunningRatioDialog() {
        final int value = settings.getPercentForRunning();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_percentage_run_dialog, null);
        final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMaxValue(130);
        numberPicker.setMinValue(70);
        numberPicker.setValue(value);

        builder.setTitle(R.string.setting_percentage_for_running);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getText(R.string.fragment_people_process_msg));
                String macAddress = settings.getPairedMacAddress();
                String loginEmail = settings.getLoginEmail();
                // Sent before it is saved locally, and saved whatever the reply turns out to be,
                // like the other parameter dialogs.
                ServiceController.getInstance().sendParameter(macAddress, loginEmail, CommandType.PERCENTAGE_FOR_RUNNING_DISTANCE.getValue(), numberPicker.getValue(), settingCallback, 0);
                settings.setPercentForRunning(numberPicker.getValue());
                Tracker t = ((AnalyticsApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("watch_setting")
                        .setAction("update")
                        .setLabel("step&run_length_ratio")
                        .setValue(1)
                        .build());
            }
        }).setNegativeButton(R.string.m_btn_cancel, null);

        Button resetBtn = (Button) dialogView.findViewById(R.id.resetBtn);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberPicker.setValue(100);
            }
        });
        builder.show();
    }

    /**
     * Shows the app's version name, taken from the package manager.
     */
    public void showAboutDialog()
    {
        int value = settings.getPercentForRunning();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.about_dialog, null);
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to an empty version when the package lookup throws, so the dialog still
        // opens.
        String version = info == null ? "" : info.versionName;

        TextView tv_version = (TextView) dialogView.findViewById(R.id.tv_version);
        tv_version.setText(getResources().getString(R.string.activity_settings_about_version) + ": " + version);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.m_menu_about);
        builder.setView(dialogView);
        // The dialog's only button uses the cancel label and just closes it.
        builder.setPositiveButton(R.string.m_btn_cancel, null);
        builder.show();
    }

    /**
     * Reply handler for the step target send. On success it starts the cloud upload before
     * toasting, and the progress dialog is dismissed whatever the outcome.
     */
    private  ResultDispatcher stepTargetCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode code, Object command) {
            try {
                if(code.equals(ResultDispatcher.ResultCode.OK)) {
                    uploadTargets();
                    Toast.makeText(getActivity(), getString(R.string.setting_complete_msg), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.setting_fail_msg), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A screen left before the reply has no context for the toast.
                if (isAdded()) Toast.makeText(getActivity(), getString(R.string.setting_fail_msg), Toast.LENGTH_SHORT).show();
            }
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        };
    });

    /**
     * Uploads both daily targets together on a new thread, so the network call stays off the
     * thread that calls this method. Because it reads settings when the thread runs, it sends
     * whatever targets are stored at that moment.
     */
    private void uploadTargets() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserTargetData data = new UserTargetData();
                data.setCusID(settings.getCustomId());
                data.setTime(PacketCodec.getInstance().formatTime(Calendar.getInstance().getTimeInMillis()));
                // Position 0 holds calories (type "1", unit "Cal") and position 1 holds steps
                // (type "2", unit "Steps"), both with frequency "d".
                UserTargetData.Target[] target = new UserTargetData.Target[2];
                target[0] = new UserTargetData.Target();
                target[0].setExercise_type("1");
                target[0].setExercise_frq("d");
                target[0].setUnit("Cal");
                target[0].setValue(String.valueOf(settings.getTargetDailyCalories()));
                target[1] = new UserTargetData.Target();
                target[1].setExercise_type("2");
                target[1].setExercise_frq("d");
                target[1].setUnit("Steps");
                target[1].setValue(String.valueOf(settings.getTargetDailyStep()));
                data.setTarget(target);
                NewCloudManager.instance().setUserTarget(data);
            }
        }).start();
    }

    /**
     * Reply handler for the calorie target send. It has the same flow as stepTargetCallback, and
     * it also uploads both targets.
     */
    private  ResultDispatcher calorieTargetCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode code, Object command) {
            try {
                if(code.equals(ResultDispatcher.ResultCode.OK)) {
                    uploadTargets();
                    Toast.makeText(getActivity(), getString(R.string.setting_complete_msg), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.setting_fail_msg), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (isAdded()) Toast.makeText(getActivity(), getString(R.string.setting_fail_msg), Toast.LENGTH_SHORT).show();
            }
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        };
    });

    /**
     * Maps a message code to a toast: 0 means complete, 1 means failure, and any other code does
     * nothing.
     */
    Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if(msg.what == 0)
            {
                Toast.makeText(getActivity(), getString(R.string.setting_complete_msg), Toast.LENGTH_SHORT).show();
            }
            else if(msg.what == 1)
            {
                Toast.makeText(getActivity(), getString(R.string.setting_fail_msg), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Called back by the adapter through SettingCallback. invalidateViews redraws the visible rows
     * so they show values that have just changed.
     */
    @Override
    public void refresh()
    {
        listView.invalidateViews();
    }
}
