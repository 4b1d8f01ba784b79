/*
 * Shows the alarm slots as list rows and pushes any switch change to the paired watch. getView
 * reads each slot's on flag, weekday bit mask and packed time from UserPreferences into the
 * caller's arrays, then renders them. Flipping a row's switch writes the new flag to the store. It
 * then rebuilds all five slots from the store and sends them through ServiceController.
 * resultHandler reports the outcome, writes back the flags last read into alarmEnabled on failure,
 * and in both cases asks the settings callback to refresh.
 */
package com.galvevik.dountapp.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ga.AnalyticsApplication;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

public class AlarmAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    Switch alarmSwitch;
    UserPreferences alarmStore;
    /**
     * Per-slot arrays owned by the caller and refilled from the store in getView; alarmEnabled
     * also serves as the restore point when a send fails.
     */
    boolean[] alarmEnabled;
    /**
     * Weekday mask per slot: bit 1 is Monday through bit 7 Sunday, so 254 sets all seven days.
     */
    long[] alarmDays;
    /**
     * Packed time per slot, with the hour in bits 8 to 15 and the minute in bits 0 to 7.
     */
    long[] alarmTimes;
    /**
     * Views of the row most recently inflated by getView; each call overwrites them.
     */
    TextView timeText, sunText, monText, tueText, wedText, thuText, friText, satText, neverText, everydayText;
    /**
     * Starts true and is cleared in getView before any listener is attached; the listener sends to
     * the watch only while it is false.
     */
    boolean binding = true;
    /**
     * Opened by the switch listener when a send starts and dismissed by resultHandler.
     */
    ProgressDialog progressDialog;

    /**
     * Asked to refresh the list after every send result, success or failure.
     */
    private SettingListViewAdapter.SettingCallback listener = null;

    public AlarmAdapter(LayoutInflater inflater, boolean[] alarmEnabled, long[] alarmDays, long[] alarmTimes, Context context, SettingListViewAdapter.SettingCallback callback) {
        super();
        this.inflater = inflater;
        this.alarmEnabled = alarmEnabled;
        this.alarmDays = alarmDays;
        this.alarmTimes = alarmTimes;
        this.context = context;
        this.alarmStore = new UserPreferences(context);
        this.listener = callback;
    }

    @Override
    public int getCount () {
        // One row per entry in alarmEnabled; alarmDays and alarmTimes must be at least as long,
        // since getView indexes all three by position.
        return alarmEnabled.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object; their data lives in the three arrays.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            // Reload the slot from the store on every bind, so the row reflects writes made by a
            // switch or by a failed send.
            alarmEnabled[position] = alarmStore.isAlarmSwitchOn(position);
            alarmDays[position] = alarmStore.getAlarmWeekState(position);
            alarmTimes[position] = alarmStore.getAlarmTime(position);

            // A new row is inflated on each call and convertView is not reused, so the view fields
            // always point at this row.
            convertView = inflater.inflate(R.layout.alarm_listview_item, parent, false);
            timeText = (TextView) convertView.findViewById(R.id.tvTime);
            sunText = (TextView) convertView.findViewById(R.id.tvSun);
            monText = (TextView) convertView.findViewById(R.id.tvMon);
            tueText = (TextView) convertView.findViewById(R.id.tvTue);
            wedText = (TextView) convertView.findViewById(R.id.tvWed);
            thuText = (TextView) convertView.findViewById(R.id.tvThu);
            friText = (TextView) convertView.findViewById(R.id.tvFri);
            satText = (TextView) convertView.findViewById(R.id.tvSat);
            neverText = (TextView) convertView.findViewById(R.id.tvNever);
            everydayText = (TextView) convertView.findViewById(R.id.tvEveryday);

            alarmSwitch = (Switch) convertView.findViewById(R.id.switchbtn);
            // The state is set before this fresh switch has a listener, so this call cannot
            // trigger a send.
            alarmSwitch.setChecked(alarmEnabled[position]);
            binding = false;

            // Mask 1 has only bit 0 and no day bits, so all weekday labels are hidden.
            if (alarmDays[position] == 1) {
                sunText.setVisibility(View.GONE);
                monText.setVisibility(View.GONE);
                tueText.setVisibility(View.GONE);
                wedText.setVisibility(View.GONE);
                thuText.setVisibility(View.GONE);
                friText.setVisibility(View.GONE);
                satText.setVisibility(View.GONE);
            } else if (alarmDays[position] == 254){
                everydayText.setVisibility(View.VISIBLE);
                sunText.setVisibility(View.GONE);
                monText.setVisibility(View.GONE);
                tueText.setVisibility(View.GONE);
                wedText.setVisibility(View.GONE);
                thuText.setVisibility(View.GONE);
                friText.setVisibility(View.GONE);
                satText.setVisibility(View.GONE);
            } else if (alarmDays[position] == 0){
                everydayText.setVisibility(View.GONE);
                sunText.setVisibility(View.GONE);
                monText.setVisibility(View.GONE);
                tueText.setVisibility(View.GONE);
                wedText.setVisibility(View.GONE);
                thuText.setVisibility(View.GONE);
                friText.setVisibility(View.GONE);
                satText.setVisibility(View.GONE);
            } else {
                // Otherwise each set day bit colours its label; for example 38 (bits 1, 2 and 5)
                // highlights Monday, Tuesday and Friday.
                if (((alarmDays[position] >> 1) & 1) == 1) {
                    monText.setTextColor(context.getResources().getColor(R.color.alarm_on_color));
                }
                if (((alarmDays[position] >> 2) & 1) == 1) {
                    tueText.setTextColor(context.getResources().getColor(R.color.alarm_on_color));
                }
                if (((alarmDays[position] >> 3) & 1) == 1) {
                    wedText.setTextColor(context.getResources().getColor(R.color.alarm_on_color));
                }
                if (((alarmDays[position] >> 4) & 1) == 1) {
                    thuText.setTextColor(context.getResources().getColor(R.color.alarm_on_color));
                }
                if (((alarmDays[position] >> 5) & 1) == 1) {
                    friText.setTextColor(context.getResources().getColor(R.color.alarm_on_color));
                }
                if (((alarmDays[position] >> 6) & 1) == 1) {
                    satText.setTextColor(context.getResources().getColor(R.color.alarm_on_color));
                }
                if (((alarmDays[position] >> 7) & 1) == 1) {
                    sunText.setTextColor(context.getResources().getColor(R.color.alarm_on_color));
                }
            }

            // Unpack the time; for 0x0E1E the hour is 14 and the minute 30.
            long hour = (alarmTimes[position] & 0xff00) >> 8;
            long minute = (alarmTimes[position] & 0x00ff);

            String pm = null;
            // Convert to 12-hour form: 14 becomes 2 PM, 12 stays 12 PM, 0 becomes 12 AM, and 1 to
            // 11 stay AM.
            if (hour >= 12) {
                if (hour != 12) {
                    hour -= 12;
                }

                pm = context.getResources().getString(R.string.m_time_pm);
            } else if (hour == 0) {
                hour = 12;
                pm = context.getResources().getString(R.string.m_time_am);
            } else {
                pm = context.getResources().getString(R.string.m_time_am);
            }


            // The minute is masked out again here, so 0x0E1E renders as 02:30 followed by the PM
            // string.
            timeText.setText(String.format("%02d", hour)+":" + String.format("%02d", alarmTimes[position] & 0x00ff) + " " + pm);


            // Each bind attaches a listener that captures this row's position and runs when the
            // user flips the switch.
            alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        alarmStore.setAlarmSwitchState(true, position);
                        // Turning a slot on with an empty mask stores mask 1, because a 0 in the
                        // sent days array is what marks a slot as off.
                        if (alarmStore.getAlarmWeekState(position) == 0) alarmStore.setAlarmWeekState(1, position);
                    } else {
                        alarmStore.setAlarmSwitchState(false, position);
                    }

                    // Records the new on or off state as a custom dimension on a screen-view hit.
                    Tracker mTracker = ((AnalyticsApplication) context.getApplicationContext()).getTracker();
                    mTracker.setScreenName("SettingReminder");
                    mTracker.send(new HitBuilders.ScreenViewBuilder()
                            .set("&cd1", isChecked ? "YES" : "NO")
                            .build());


                    if (binding != true) {
                        progressDialog = ProgressDialog.show(context, "",
                                context.getResources().getText(R.string.fragment_people_process_msg));
                        // All five slots are rebuilt from the store, not just this one, because
                        // sendAlarms takes the full set: times as 24-hour HH:mm (0x0E1E gives
                        // 14:30) and days as the mask, or 0 for a slot that is off.
                        String[] formattedAlarms = new String[5];
                        int[] alarmDays = new int[5];
                        for (int i = 0; i < 5; i++) {
                            long origAlarmTime = alarmStore.getAlarmTime(i);
                            long alarmHour = (origAlarmTime & 0xff00) >> 8;
                            long alarmMin = origAlarmTime & 0x00ff;
                            formattedAlarms[i] = String.format("%02d:%02d", alarmHour, alarmMin);

                            if (!alarmStore.isAlarmSwitchOn(i)) {
                                alarmDays[i] = 0;
                            } else {
                                alarmDays[i] = alarmStore.getAlarmWeekState(i);
                            }

                        }

                        // The reply arrives in resultHandler, which closes the dialog opened
                        // above.
                        ServiceController.getInstance().sendAlarms(alarmStore.getPairedMacAddress(), alarmStore.getLoginEmail(),
                                formattedAlarms,
                                alarmDays,
                                resultHandler,
                                0);
                    }
                }
            });
        return convertView;
    }

    /**
     * Receives the watch's reply to sendAlarms.
     */
    private ResultDispatcher resultHandler = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object obj) {
            try {
                // Dismissal is guarded on its own, so an exception here still lets the toast and
                // refresh run.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                    Toast.makeText(context, R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
                    // On failure the store's switch flags for all five slots are reset from
                    // alarmEnabled, the values read during the last binds, so the refresh redraws
                    // the earlier states.
                    for(int i=0; i<5; i++) {
                        alarmStore.setAlarmSwitchState(alarmEnabled[i], i);
                    }
                }
                // Runs after both outcomes, so the list rebinds from the store.
                listener.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
};
