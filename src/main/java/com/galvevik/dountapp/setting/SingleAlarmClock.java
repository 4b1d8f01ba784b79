/*
 * Edits one alarm, slot 0, whose switch state, week state and packed time are kept in
 * UserPreferences. loadAlarm copies the stored values into three arrays that the list adapter
 * displays and that also hold the last loaded state. Picking a time stores it at once. If the
 * alarm is on, the time is also sent through ServiceController behind a progress dialog, and
 * matrixCallback then either reloads the arrays on success or writes them back into the
 * preferences on failure. saveAlarms instead sends five slots in one request to the same callback.
 */
package com.galvevik.dountapp.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

public class SingleAlarmClock extends AppCompatActivity implements SettingListViewAdapter.SettingCallback {

    /**
     * The arrays are sized by alarmCount and handed to AlarmAdapter, so values loaded into them
     * appear after the next invalidateViews.
     */
    final int alarmCount = 1;
    boolean[] alarmEnabled = new boolean[alarmCount];
    long[] alarmMode = new long[alarmCount];
    long[] alarmTimes = new long[alarmCount];
    ListView alarmList;
    UserPreferences alarmSettings;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Both the single-alarm and the five-slot request report here. progressDialog is dismissed
     * first, so it must be assigned before either request is sent; the catch keeps any failure
     * inside the callback.
     */
    private ResultDispatcher matrixCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(final ResultDispatcher.ResultCode resultCode, Object data) {
            try {
                progressDialog.dismiss();

                if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                    Toast.makeText(getApplicationContext(), R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < alarmCount; i++) {
                        loadAlarm(i);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();

                    // The arrays still hold what the last loadAlarm read before the change was
                    // stored, so writing them back restores the previous settings.
                    for (int i = 0; i < alarmCount; i++) {
                        //revert it.
                        alarmSettings.setAlarmSwitchState(alarmEnabled[i], i);
                        alarmSettings.setAlarmWeekState((int) alarmMode[i], i);
                        alarmSettings.setAlarmTime(alarmTimes[i], i);
                    }
                }
                alarmList.invalidateViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);

        alarmSettings = new UserPreferences(this);
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Sets the week state of slot 0 to 0x01 on every start, before loadAlarm copies it into
        // alarmMode.
        alarmSettings.setAlarmWeekState(0x01, 0);

        for (int a = 0; a < alarmCount; a++) {
            loadAlarm(a);
        }

        alarmList = (ListView) findViewById(R.id.listView);
        alarmList.setAdapter(new AlarmAdapter(this.getLayoutInflater(), alarmEnabled, alarmMode, alarmTimes, this, this));
        alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View container, int position, long id) {
                // Reloads from preferences first, both to seed the picker and to take the snapshot
                // that a failed request reverts to.
                loadAlarm(0);

                // Worked example: a stored value of 3614 gives hour (3614 & 0xFF00) >> 8 = 14 and
                // minute 3614 & 0xFF = 30.
                int hr = (int) ((alarmTimes[0] & 0xFF00) >> 8);
                int min = (int) (alarmTimes[0] & 0x00FF);
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.setting_target_dialog, null);
                final TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePicker);
                timePicker.setIs24HourView(false);
                timePicker.setCurrentHour(hr);
                timePicker.setCurrentMinute(min);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SingleAlarmClock.this);
                alertDialog.setTitle("");
                alertDialog.setView(v);
                alertDialog.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // hour in the high byte, minute in the low byte
                        long timestamp = (timePicker.getCurrentHour() << 8) + timePicker.getCurrentMinute();
                        // Converts the 24-hour picker value for display only: 0 becomes 12 AM, 1
                        // to 11 stay AM, 12 shows as 12 PM, and 13 to 23 drop by 12, so 13 shows
                        // as 01 PM.
                        int hour = timePicker.getCurrentHour();
                        String pm_am;
                        if (hour == 0) {
                            hour = 12;
                            pm_am = getResources().getString(R.string.m_time_am);
                        } else {
                            if (hour < 12) {
                                pm_am = getResources().getString(R.string.m_time_am);
                            } else {
                                pm_am = getResources().getString(R.string.m_time_pm);
                                if (hour != 12) {
                                    hour = hour - 12;
                                }
                            }
                        }
                        // Only the tapped row's text changes here; matrixCallback redraws every
                        // row later through invalidateViews.
                        TextView timeStr = (TextView) container.findViewById(R.id.tvTime);
                        timeStr.setText(
                                String.format("%02d", hour) + ":" + String.format("%02d", timePicker.getCurrentMinute()) + " " + pm_am);

                        //accept
                        alarmSettings.setAlarmTime(timestamp, 0);

                        // If the alarm is off, nothing is sent. loadAlarm copies the new time into
                        // the arrays so the list matches the preferences.
                        if (alarmSettings.isAlarmSwitchOn(0)) {
                            progressDialog = ProgressDialog.show(context, "", getResources().getText(R.string.fragment_people_process_msg));
                            final long hour2 = timePicker.getCurrentHour();
                            final long minute2 = timePicker.getCurrentMinute();

                            // Sends the 24-hour hour and minute for slot 0; the result arrives in
                            // matrixCallback, which dismisses the dialog shown above.
                            ServiceController.getInstance().setSingleAlarm(alarmSettings.getPairedMacAddress(), alarmSettings.getLoginEmail(), hour2, minute2, true, matrixCallback, 0);
                        } else {
                            loadAlarm(0);
                        }
                    }
                }).setNegativeButton(R.string.m_btn_cancel, null);
                alertDialog.show();
            }
        });
    }

    /**
     * Copies one slot from preferences into the arrays without redrawing the list; callers refresh
     * the views themselves.
     */
    public void loadAlarm(int target) {
        alarmEnabled[target] = alarmSettings.isAlarmSwitchOn(target);
        alarmMode[target] = alarmSettings.getAlarmWeekState(target);
        alarmTimes[target] = alarmSettings.getAlarmTime(target);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is used as a row index: any value from 0 up selects that list child. If that
        // row's switch is off, the slot is turned on in preferences, then all slots are sent.
        if (resultCode > -1) {
            View v = alarmList.getChildAt(resultCode);
            Switch switchBtn = (Switch) v.findViewById(R.id.switchbtn);

            if (!switchBtn.isChecked()) {
                alarmSettings.setAlarmSwitchState(true, resultCode);
            }
            saveAlarms();
        }
    }

    public void saveAlarms() {
        progressDialog = ProgressDialog.show(this.context, "", this.context.getResources().getText(R.string.fragment_people_process_msg));

        String[] times = new String[5];
        int[] modes = new int[5];
        // Always reads five slots, regardless of alarmCount. A slot that is off is sent with mode
        // 0, and each time is formatted as HH:mm from the packed value, so 3614 becomes 14:30.
        for (int a = 0; a < 5; a++) {
            long tempValue = alarmSettings.getAlarmTime(a);
            times[a] = String.format("%02d:%02d", (long) ((tempValue & 0xFF00) >> 8), (long) (tempValue & 0x00FF));

            if (!alarmSettings.isAlarmSwitchOn(a)) { // if alarm is off
                modes[a] = 0;
            } else {
                modes[a] = alarmSettings.getAlarmWeekState(a);
            }
        }

        ServiceController.getInstance().setAlarms(alarmSettings.getPairedMacAddress(), alarmSettings.getLoginEmail(), times, modes, matrixCallback, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void refresh() {
        alarmList.invalidateViews();
    }
}
