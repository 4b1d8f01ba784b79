/*
 * Lets the user choose the HRV interval from four radio buttons and writes the choice to
 * UserPreferences as soon as the selection changes. Each choice is stored as a value string with a
 * unit code. The same value strings are formatted into the button labels, so the shown text and
 * the saved value match.
 */
package com.galvevik.dountapp.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

public class HRVSetting extends AppCompatActivity {


	Context context;
	/**
	 * Unit codes saved with the value: "0" pairs with a value in minutes, "1" with a value in
	 * hours.
	 */
	private final String minuteCode = "0";
	private final String hourCode = "1";
	private boolean hrvEnabled = false;
	private String tag = "HRVSetting";
	UserPreferences settings;
	RadioGroup radioGroup;
	RadioButton minuteButton;
	RadioButton hourButton;
	RadioButton hourButton15;
	RadioButton hourButton2;

	private String minuteValue = "30";
	private String hourValue = "1";
	private String oneAndHalfHourValue = "1.5";
	private String twoHourValue = "2";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_hrv);
		settings = new UserPreferences(this);
		context = this;
		hrvEnabled=settings.isHrvSwitchOn();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);


		// display setting
		this.radioGroup = (RadioGroup)findViewById(R.id.radiogroup1);
		this.minuteButton = (RadioButton)findViewById(R.id.radiobutton1);
		this.hourButton = (RadioButton)findViewById(R.id.radiobutton2);
		this.hourButton15 = (RadioButton)findViewById(R.id.radiobutton3);
		this.hourButton2 = (RadioButton)findViewById(R.id.radiobutton4);

		// The minute button uses its own format string; the other three share the hour format.
		this.minuteButton.setText(String.format(getResources().getString(R.string.setting_hrv_time_minute), minuteValue));
		this.hourButton.setText(String.format(getResources().getString(R.string.setting_hrv_time_hour), hourValue));
		this.hourButton15.setText(String.format(getResources().getString(R.string.setting_hrv_time_hour), oneAndHalfHourValue));
		this.hourButton2.setText(String.format(getResources().getString(R.string.setting_hrv_time_hour), twoHourValue));


		// save the chosen interval
		this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId){
				// Thirty minutes is stored as "30" with unit "0". The three hour choices share
				// unit "1", so the third button, for example, stores "1.5" with "1". A cleared
				// group matches no case and stores nothing.
				switch(radioGroup.getCheckedRadioButtonId()){
					case R.id.radiobutton1:
						// minute
						saveHrvSetting(minuteValue, minuteCode);
						break;
					case R.id.radiobutton2:
						// hour
						saveHrvSetting(hourValue, hourCode);
						break;
					case R.id.radiobutton3:
						// hour 1:30
						saveHrvSetting(oneAndHalfHourValue, hourCode);
						break;
					case R.id.radiobutton4:
						// 2 hour
						saveHrvSetting(twoHourValue, hourCode);
						break;
				}
			}
		});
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

	private void saveHrvSetting(String value, String unit){
		//save userPreference for setting when in use
		UserPreferences settings2Save = new UserPreferences(context);
		settings2Save.setHrvIntervalTime(value);
		settings2Save.setHrvIntervalTimeUnit(unit);
		Toast.makeText(this, getString(R.string.setting_complete_msg), Toast.LENGTH_SHORT).show();
	}
}
