/*
 * Runs the splash screen and decides where the app goes next. onCreate sizes a subtitle line to
 * the logo's width and starts logging and the background service. Each onResume first copies any
 * logged-in profile from AppPreferenceKeys into UserPreferences, converting height, weight, birth
 * date, alarm time and targets into numbers. It then opens the sign-in screen after a 2-second
 * timer on first use. Otherwise it either logs in and uploads the profile (when no custom id is
 * stored) or downloads the profile and targets, and goes to the main or sign-in screen. Both
 * background paths write into the shared intent field before starting it.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.AppPreferenceKeys;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.newcloud.NewCloudManager;
import com.galvevik.dountapp.service.libs.newcloud.UserProfileData;
import com.galvevik.dountapp.service.libs.newcloud.UserTargetData;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.login.account.AccountManager;
import com.login.account.LoginResult;
import com.login.account.ResultCode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartLogoActivity extends Activity {
	private static String TAG = StartLogoActivity.class.getSimpleName();
	/**
	 * Created anew in each onResume; the chosen branch or background thread sets its target class
	 * before starting it.
	 */
	private Intent intent;
	ImageView logoImageView;
	RelativeLayout subtitleLine;
	/**
	 * The field that holds the settings. Inside onResume a local variable of the same name shadows
	 * it, so this.userPrefs is the field there.
	 */
	UserPreferences userPrefs;
	private StartLogoActivity activity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logo);

		logoImageView = (ImageView)this.findViewById(R.id.imageView1);
		subtitleLine = (RelativeLayout)this.findViewById(R.id.rly_subtitle_bgline);

		//set width to adjust subtitle line same as logo width
		android.view.ViewGroup.LayoutParams params = subtitleLine.getLayoutParams();
		// The line is 2 pixels tall and exactly as wide as the logo drawable's minimum width.
		params.height = 2;
		params.width = logoImageView.getDrawable().getMinimumWidth();
		subtitleLine.setLayoutParams(params);

		userPrefs = new UserPreferences(this.getApplicationContext());
		FileLogger.getInstance().setEnabled(true);
		FileLogger.getInstance().log(TAG, ".....startlogo.....");
		
        ServiceController.getInstance().ensureServiceRunning(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		intent = new Intent();
		// This local AppPreferenceKeys is the source of the copied values; every this.userPrefs
		// call writes into the field.
		AppPreferenceKeys userPrefs = new AppPreferenceKeys(this);
		if (userPrefs.isLoggedIn()) {
			this.userPrefs.setLoginEmail(userPrefs.getUsername());
			this.userPrefs.setLoginPassword(userPrefs.getPassword());
			this.userPrefs.setPairedMacAddress(userPrefs.getDeviceAddress());
			this.userPrefs.setPairedDeviceName(userPrefs.getDeviceName());
			this.userPrefs.setPairedDeviceId(userPrefs.getDeviceId());
			this.userPrefs.setWatchSerialNumber(userPrefs.getDeviceId());
			this.userPrefs.setUserName(userPrefs.getNickname());

			// Only the exact string "Male" maps to 0; any other value, including "Female", maps to
			// 1.
			if(userPrefs.getGender().equals("Male")) {
				this.userPrefs.setUserSex(0);  //male
			}
			else {
				this.userPrefs.setUserSex(1);  //female
			}

			int height = 0;
			// A height containing an apostrophe is read as feet and inches, for example "5'10"
			// gives feet 5 and inches 10, which are converted to centimetres. Anything else is
			// parsed directly as a whole number of centimetres.
			if (userPrefs.getHeight().contains("'")) {
				String[] strHeight = userPrefs.getHeight().split("'");
				int feet = Integer.valueOf(strHeight[0].trim());
				int inches = Integer.valueOf(strHeight[1].trim());
				height = feetInchesToCm(feet, inches);
			}else {
				height = Integer.valueOf(userPrefs.getHeight());
			}
			this.userPrefs.setUserHeight(0, height);

			int weight = 0;
			// The weight is stored as "value,unit". For example, "70,KG" gives 70 directly, while
			// any other unit is treated as pounds, converted to kilograms and rounded.
			String weightstr[] = userPrefs.getWeight().split(",");
			if(weightstr[1].equals("KG")) {
				weight = Integer.valueOf(weightstr[0]);
			}
			else {
				int weightinlb = Integer.valueOf(weightstr[0]);
				MeasureUtils measureUtils = new MeasureUtils();
				weight = Math.round(MeasureUtils.poundsToKilograms(weightinlb));
			}
			this.userPrefs.setUserWeight(0, weight);

			int yearBirth = 1900;
			int monthBirth = 1;
			int dayBirth = 1;
			// The birth date is read day first: "6/9/1990" gives day 6, month 9 and year 1990.
			String dateOfBirth[] = userPrefs.getBirth().split("/");
			yearBirth = Integer.valueOf(dateOfBirth[2]);
			monthBirth = Integer.valueOf(dateOfBirth[1]);
			dayBirth = Integer.valueOf(dateOfBirth[0]);
			this.userPrefs.setUserBirth(yearBirth, monthBirth, dayBirth);

			this.userPrefs.setClockAlarmOn(userPrefs.isAlarmEnabled());

			String alarmTimeString[] = userPrefs.getAlarmTime().split(":");
			int hour = Integer.valueOf(alarmTimeString[0]);
			int min = Integer.valueOf(alarmTimeString[1]);
			// Hour and minute are packed into one int, with the hour in the high byte and the
			// minute in the low byte; for example, 7:30 gives 7*256 + 30 = 1822.
			this.userPrefs.setClockAlarmTime((hour<<8 & 0xFF00) | (min & 0xFF));

			int targetStep = 0;
			int targetCal = 0;
			// The daily step target is taken from index 2 and the calorie target from index 3.
			String exercise_target[] = userPrefs.getExerciseTarget();
			targetStep = Integer.valueOf(exercise_target[2]);
			targetCal = Integer.valueOf(exercise_target[3]);
			this.userPrefs.setTargetDailyStep(targetStep);
			this.userPrefs.setTargetDailyCalories(targetCal);

			// Clearing first-use here means the check below takes the returning-user branch for
			// the profile just copied.
			this.userPrefs.setFirstUse(false);
			userPrefs.clear3();
		}
		if (this.userPrefs.isFirstUse()) {
			intent.setClass(this, SignInActivity.class);

			// Waits 2000 ms and then opens sign-in. The 1000 ms ticks do nothing.
			CountDownTimer downTimer = new CountDownTimer(2000,1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					startActivity(intent);
					finish();
				}
			}.start();
		} else {
			this.userPrefs.setFirstUse(false);
			// With no stored custom id the app logs in again with the saved credentials to get
			// one; otherwise it syncs the profile with the stored id and ticket.
			if(this.userPrefs.getCustomId().equals("")) {
				signInAndSync(this.userPrefs.getLoginEmail(), this.userPrefs.getLoginPassword());
			} else {
				syncProfileAndNavigate();
			}
		}
		
	}
	
	/**
	 * Downloads the profile and targets on a new thread and opens the main screen only if the
	 * profile was fetched. An empty id, ticket or watch serial, a null profile, or any exception
	 * sends the user to sign-in.
	 */
	private void syncProfileAndNavigate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean authStatus = false;
				try {
					String id = userPrefs.getCustomId();
					String ticket = userPrefs.getAccountTicket();
					String watch_sn = userPrefs.getPairedDeviceId();
					if(id.equals("") || ticket.equals("") || watch_sn.equals(""))
						authStatus = false;
					else {
						UserProfileData profileData = NewCloudManager.instance().getUserProfile(userPrefs.getCustomId(), userPrefs.getAccountTicket(), userPrefs.getPairedDeviceId());
						if (profileData != null) {
							// These defaults are stored when the profile has no measurement array.
							String weight = "60";
							String height = "170";
							Log.e("Obfuscation", "StartLogoActivity, setUserProfileName= "+profileData.getNickName());
							if (!profileData.getNickName().equals(""))
								userPrefs.setUserName(profileData.getNickName());
							String gender = profileData.getGender();
							String bornTime[] = profileData.getBirthday().split("/");
							UserProfileData.Measurement measurement[] = profileData.getMeasurement();
							if (measurement != null) {
								// Only the first entry of the measurement array is used.
								UserProfileData.Measurement latest = measurement[0];
								weight = latest.getWeight();
								height = latest.getHeight();
							}
							// The current unit type is passed back unchanged, so only the value is
							// replaced.
							int weightType = userPrefs.getUserWeightType();
							if (!weight.equals("")) {
								userPrefs.setUserWeight(weightType, Float.parseFloat(weight));
							}
							int heightType = userPrefs.getUserHeightType();
							if (!height.equals("")) {
								userPrefs.setUserHeight(heightType, Float.parseFloat(height));
							}
							// Only "M" or "F" change the stored sex; any other value leaves it as
							// it was.
							if (gender.equals("M") || gender.equals("F"))
								userPrefs.setUserSex(gender.equals("M") ? 0 : 1);
							if (bornTime.length >= 3) {
								// The order is decided by the first field: 1900 or more means year
								// first, otherwise day first.
								if (Integer.valueOf(bornTime[0]) >= 1900) //year first, e.g. 2015/9/6
									userPrefs.setUserBirth(Integer.parseInt(bornTime[0]), Integer.parseInt(bornTime[1]), Integer.parseInt(bornTime[2]));
								else //day first, e.g. 6/9/2015
									userPrefs.setUserBirth(Integer.parseInt(bornTime[2]), Integer.parseInt(bornTime[1]), Integer.parseInt(bornTime[0]));
							}
							// Type "1" sets the calorie target and type "2" sets the step target.
							// A value that does not parse is skipped without stopping the loop.
							UserTargetData targetData = NewCloudManager.instance().getUserTarget(id, ticket, watch_sn);
							if (targetData != null) {
								UserTargetData.Target target[] = targetData.getTarget();
								for (UserTargetData.Target tar : target) {
									try {
										if (tar.getExercise_type().equals("1")) {
											userPrefs.setTargetDailyCalories(Integer.parseInt(tar.getValue()));
										} else if (tar.getExercise_type().equals("2")) {
											userPrefs.setTargetDailyStep(Integer.parseInt(tar.getValue()));
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
							}
							authStatus = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// authStatus stays true only if every step in the try block completed.
				if (authStatus)
					intent.setClass(StartLogoActivity.this, MainActivity.class);
				else
					intent.setClass(StartLogoActivity.this, SignInActivity.class);
				startActivity(intent);
				finish();
				// Replaces the default screen transition with a fade.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				return;
			}
		}).start();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hideSystemUi();
	}
	/**
	 * Below API 19 only the navigation bar is hidden. From API 19 on, immersive sticky mode also
	 * applies, so bars that are swiped into view hide again on their own.
	 */
	public void hideSystemUi()
    {
        if(Build.VERSION.SDK_INT < 19){ //below api 19
        	View decorView = getWindow().getDecorView();
        	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
        	View decorView = getWindow().getDecorView();
        	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
	
	/**
	 * The splash screen closes when a started activity returns RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Logs in on a new thread. On success it stores the returned custom id and ticket, uploads the
	 * locally stored profile, and opens the main screen; any other result opens sign-in.
	 */
	private void signInAndSync(String account, String password) {
		final String email = account;
		final String password_t = password;
		new Thread(new Runnable(){
			@Override
			public void run() {
				AccountManager am = AccountManager.getInstance(StartLogoActivity.this);
				LoginResult result = am.login(AccountManager.LoginType.ASUS, email, password_t);
				if (result.getResultCode() == ResultCode.SUCCESS){
					userPrefs.setCustomId(result.getUserInfo().cus_id);
					userPrefs.setAccountTicket(result.getUserInfo().ticket);

					UserProfileData profileData = new UserProfileData();
					profileData.setNickName(userPrefs.getUserName());
					// The upload timestamp uses the device's current local time.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String time = sdf.format(new Date());
					profileData.setTime(time);
					// Sex 0 is sent as "Male"; any other value is sent as "Female".
					profileData.setGender(userPrefs.getUserSex()==0?"Male" : "Female");
					String birthdayStr = userPrefs.getUserBirthString();
					profileData.setBirthday(birthdayStr);
					profileData.setHeight(String.valueOf(userPrefs.getUserHeight()));
					profileData.setWeight(String.valueOf(userPrefs.getUserWeight()));

					NewCloudManager.instance().setUserProfile(userPrefs.getCustomId(),profileData);
					intent.setClass(activity, MainActivity.class);
				} else
					intent.setClass(activity, SignInActivity.class);
				startActivity(intent);
				finish();
			}
		}).start();
	}

	/**
	 * Converts the inches to feet, adds the whole feet, converts the total to centimetres and
	 * rounds to the nearest whole number.
	 */
	private int feetInchesToCm(int feet, int inches){
		new MeasureUtils();
		new MeasureUtils();
		float valueFeet = MeasureUtils.feetToCentimeters(feet + MeasureUtils.inchesToFeet(inches));
		return Math.round(valueFeet);
	}


}
