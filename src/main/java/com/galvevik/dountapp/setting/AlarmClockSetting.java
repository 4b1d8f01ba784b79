/*
 * Edits one alarm slot. The caller passes the slot's week mask, packed time and index as extras,
 * and the screen shows the days as checkboxes, the label text and the time in 12-hour form.
 * Picking a time in the dialog only builds alarmTrigger. Nothing is stored until doneClick writes
 * the mask, the new time if one was picked, and the label, then returns the index as the result
 * code.
 */
package com.galvevik.dountapp.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

public class AlarmClockSetting extends android.support.v7.app.AppCompatActivity {

	CheckBox sundayBox, mondayBox, tuesdayBox,wednesdayBox,
				thursdayBox, fridayBox, saturdayBox;

	UserPreferences settings;

	int index;
	long hour, minute, alarmTime, weekState, alarmTrigger = -1;
	EditText alarmText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_clock_setting);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Bundle data = this.getIntent().getExtras();

		// How the outside world knows there is no change.
		setResult(-1);
		
		weekState = data.getLong("alarmWeekState");
		alarmTime = data.getLong("alarmTime");
		index = data.getInt("index");
		
		settings = new UserPreferences(this);
		sundayBox = (CheckBox)findViewById(R.id.checkboxSUN);
		mondayBox = (CheckBox)findViewById(R.id.checkboxMON);
		tuesdayBox = (CheckBox)findViewById(R.id.checkboxTUE);
		wednesdayBox = (CheckBox)findViewById(R.id.checkboxWED);
		thursdayBox = (CheckBox)findViewById(R.id.checkboxTHU);
		fridayBox = (CheckBox)findViewById(R.id.checkboxFRI);
		saturdayBox = (CheckBox)findViewById(R.id.checkboxSAT);
		
		// Bit 1 is Monday, on up to bit 7 for Sunday; bit 0 has no checkbox. For example, a mask
		// of 0x82 checks Monday and Sunday.
		if(((weekState>>1) & 1) == 1){
			mondayBox.setChecked(true);
		}
		if(((weekState>>2) & 1) == 1){
			tuesdayBox.setChecked(true);
		}
		if(((weekState>>3) & 1) == 1){
			wednesdayBox.setChecked(true);
		}
		if(((weekState>>4) & 1) == 1){
			thursdayBox.setChecked(true);
		}
		if(((weekState>>5) & 1) == 1){
			fridayBox.setChecked(true);
		}
		if(((weekState>>6) & 1) == 1){
			saturdayBox.setChecked(true);
		}
		if(((weekState>>7) & 1) == 1){
			sundayBox.setChecked(true);
		}

		alarmText = (EditText)findViewById(R.id.etAlarmText);
		alarmText.setText(settings.getAlarmText(index));
		
		// Converts the packed 24-hour time to 12-hour form: hour 0 shows as 12 AM, 12 stays 12 PM,
		// and 13 to 23 drop by 12, so 0x0E05 reads "02:05" with the PM string.
		hour = (alarmTime & 0xFF00) >> 8;
		String ampm = getResources().getString(R.string.m_time_am);
		minute = (alarmTime & 0xFF);
		if(hour == 0){
			hour = 12;
			ampm = getResources().getString(R.string.m_time_am);
		}else if(hour >= 12){
			if(hour != 12)
				hour = hour - 12;
			ampm = getResources().getString(R.string.m_time_pm);
		}

		final TextView timeView = (TextView) findViewById(R.id.tvTime);
		timeView.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute) + " " + ampm);
		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				View dialogView = getLayoutInflater().inflate(R.layout.setting_target_dialog, null);
				final TimePicker picker = (TimePicker) dialogView.findViewById(R.id.timePicker);
				picker.setIs24HourView(false);
				// The picker is seeded in 24-hour values from the alarmTime extra each time the
				// dialog opens, even though it shows in 12-hour mode.
				hour = (alarmTime & 0xFF00) >> 8;
				minute = (alarmTime & 0xFF);
				picker.setCurrentHour((int) hour);
				picker.setCurrentMinute((int) minute);

				AlertDialog.Builder builder = new AlertDialog.Builder(AlarmClockSetting.this);
				builder.setTitle(R.string.setting_alarm_clocks);
				builder.setView(dialogView);
				builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Time time = new Time(Time.getCurrentTimezone());
						time.setToNow();
						int isYearPlusOne = 0, isDayPlusOne = 0;
						// Time.month is zero-based, so 11 is December
						if (picker.getCurrentHour() < time.hour) {
							isDayPlusOne = 1;
							if (time.month == 11 && time.monthDay == 31)
								isYearPlusOne = 1;
						} else if (picker.getCurrentHour() == time.hour && picker.getCurrentMinute() < time.minute) {
							isDayPlusOne = 1;
							if (time.month == 11 && time.monthDay == 31)
								isYearPlusOne = 1;
						}

						// Packs the year into bits 32 and up, the day number into bits 16 to 31,
						// the hour into 8 to 15 and the minute into 0 to 7, so the low 16 bits
						// match what AlarmClock decodes. Picking 06:05 at 09:00 on yearDay 40
						// gives day field 41 and low bits 0x0605. At the year rollover the day
						// field is just 1.
						long numDate = time.year;
						if (isYearPlusOne == 1) {
							alarmTrigger = ((numDate + isYearPlusOne) << 32) + (isDayPlusOne << 16) + (picker.getCurrentHour() << 8) + (picker.getCurrentMinute());
						} else {
							alarmTrigger = ((numDate + isYearPlusOne) << 32) + ((time.yearDay + isDayPlusOne) << 16) + (picker.getCurrentHour() << 8) + (picker.getCurrentMinute());
						}
						hour = picker.getCurrentHour();
						minute = picker.getCurrentMinute();
						String ampm = getResources().getString(R.string.m_time_am);
						if (hour == 0) {
							hour = 12;
						} else if (hour >= 12) {
							if (hour != 12)
								hour = hour - 12;
							ampm = getResources().getString(R.string.m_time_pm);
						}
						((TextView) v.findViewById(R.id.tvTime)).setText(String.format("%02d", hour) + ":" + String.format("%02d", minute) + " " + ampm);

					}
				});
				builder.setNegativeButton(R.string.m_btn_cancel, null);
				builder.show();
			}
		});
	}

	public void doneClick(View view){
		// The index as result code tells AlarmClock which slot to switch on and send.
		setResult(index);
		weekState = 0;

		if (mondayBox.isChecked()) {weekState+=2;}
		if (tuesdayBox.isChecked()) {weekState+=4;}
		if (wednesdayBox.isChecked()) {weekState+=8;}
		if (thursdayBox.isChecked()) {weekState+=16;}
		if (fridayBox.isChecked()) {weekState+=32;}
		if (saturdayBox.isChecked()) {weekState+=64;}
		if (sundayBox.isChecked()) {weekState+=128;}
		// With no day checked the mask becomes 1, so the stored value is never 0 and AlarmClock's
		// loadAlarm does not switch the alarm off.
		if(weekState == 0)
			weekState+=1;


		settings.setAlarmWeekState((int) weekState, index);

		// alarmTrigger starts at -1 and becomes positive only after OK in the time dialog, so the
		// stored time is kept when no time was picked.
		if (alarmTrigger>0) {
			settings.setAlarmTime(alarmTrigger, index);
		}

		settings.setAlarmText(alarmText.getText().toString(), index);

		finish();

	}

	public void cancelClick(View view){
		setResult(-1);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishes without setResult, so the caller sees the -1 set in onCreate, the same
				// as cancelClick.
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

}
