/*
 * Lists five alarm slots read from UserPreferences, opens AlarmClockSetting for a tapped row, and
 * sends every alarm to the device through ServiceController when that screen reports a change.
 * onCreate copies each slot's switch, week mask and packed time into three parallel arrays for the
 * AlarmAdapter. Those copies are also the snapshot that requestHandler writes back into
 * preferences when an update fails. saveAlarms depends on onCreate having run first, since it uses
 * the context set there and opens the progress dialog that requestHandler later dismisses.
 */
package com.galvevik.dountapp.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

public class AlarmClock extends AppCompatActivity implements SettingListViewAdapter.SettingCallback{

	ListView listView;
	Context context;
	ProgressDialog progressDialog;
	
	/**
	 * Fixed number of alarm slots; every array and loop in this screen is sized by it.
	 */
	final int alarmCount = 5;
	boolean[] alarmEnabled = new boolean[alarmCount];
	long[] alarmWeekStates = new long[alarmCount];
	long[] alarmTimes = new long[alarmCount];
	
	private ResultDispatcher requestHandler;
	
	UserPreferences settings;
	
	public AlarmClock(){
		// Runs when the device update ends. It closes the dialog opened in saveAlarms, and on any
		// result other than OK it restores each slot's switch, week mask and time from the arrays
		// filled in onCreate, which undoes the edit just saved.
		requestHandler = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
			
			@Override
			public void onResult(ResultDispatcher.ResultCode result, Object resultData) {
				try{
					progressDialog.dismiss();
					if(result.equals(ResultDispatcher.ResultCode.OK)){
						Toast.makeText(getApplicationContext(), R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
						
						for(int index=0; index < alarmCount; index++){
							settings.setAlarmSwitchState(alarmEnabled[index], index);
							settings.setAlarmWeekState((int)alarmWeekStates[index], index);
							settings.setAlarmTime(alarmTimes[index], index);
						}
					}
					
					listView.invalidateViews();

				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_clock);
		
		settings = new UserPreferences(this);
		context = this;
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
				
		for (int index=0; index<alarmCount;index++){
			loadAlarm(index);
		}
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new AlarmAdapter(getLayoutInflater(), alarmEnabled, alarmWeekStates, alarmTimes, this, this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				Intent settingInent = new Intent();
				settingInent.setClass(getApplicationContext(), AlarmClockSetting.class);
				Bundle data = new Bundle();
				data.putLong("alarmWeekState", settings.getAlarmWeekState(index));
				data.putLong("alarmTime", settings.getAlarmTime(index));
				data.putInt("index", index);
				settingInent.putExtras(data);
				startActivityForResult(settingInent, 1000);
			}
		});
	}
	
	public void loadAlarm(int index){
		alarmWeekStates[index] = settings.getAlarmWeekState(index);
		// A week mask of 0 means no day is chosen, so the alarm is switched off in preferences
		// before the switch state is read back below.
		if(alarmWeekStates[index] == 0){
			settings.setAlarmSwitchState(false, index);
		}
		alarmTimes[index] = settings.getAlarmTime(index);
		alarmEnabled[index] = settings.isAlarmSwitchOn(index);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AlarmClockSetting returns the edited slot's index as the result code, or -1 when nothing
		// changed, so a saved edit also switches that slot on before all slots are sent.
		if(resultCode > -1 ){
			if(!settings.isAlarmSwitchOn(resultCode))
				settings.setAlarmSwitchState(true, resultCode);;
			saveAlarms();
		}
	}
	
	public void saveAlarms(){
		progressDialog = ProgressDialog.show(context, "", context.getResources().getText(R.string.fragment_people_process_msg));
		
		String[] alarmTimes = new String[alarmCount];
		int[] alarmWeekStates = new int[alarmCount];
		
		for(int index=0; index < alarmCount; index++){
			long timeData = settings.getAlarmTime(index);
			// The time is packed with the hour in bits 8 to 15 and the minute in bits 0 to 7; for
			// example 0x0715 gives hour 7, minute 21 and the string "07:21".
			int intHour = (int)((timeData & 0xFF00) >> 8);
			int intMin = (int)((timeData) & 0xFF);
			alarmTimes[index] = String.format("%02d", intHour) + ":" + String.format("%02d", intMin);
			// A switched-off slot is sent with an empty week mask, while its stored mask is left
			// as it is.
			if(!settings.isAlarmSwitchOn(index)){
				alarmWeekStates[index] = 0;
			}else{
				alarmWeekStates[index] = settings.getAlarmWeekState(index);
			}
		}
		
		// All five slots are sent together, not just the edited one; the outcome arrives at
		// requestHandler.
		ServiceController.getInstance().updateAlarms(
				settings.getPairedMacAddress(), 
				settings.getLoginEmail(), 
				alarmTimes, 
				alarmWeekStates, 
				requestHandler, 
				0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void refresh() {
		listView.invalidateViews();
	}
}
