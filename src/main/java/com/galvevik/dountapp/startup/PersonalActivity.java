/*
 * Collects the user's name, gender, birthday, height, weight and avatar picture, saves them to
 * UserPreferences and uploads them to the cloud profile service. initViews wires the widgets,
 * onResume refills them from the stored preferences, and number-picker and date dialogs edit
 * shared fields such as heightCm, weightKg, weightLbs and the birth date. Only when started with
 * the "first" extra does populateFromProfile attach the done handler, which derives age, stride, a
 * heart-rate bound and a calorie target, saves them, then uploads on a background thread and opens
 * the tutorial screen. Avatar pictures go through camera, picker and crop activities routed by
 * request code in onActivityResult.
 */
package com.galvevik.dountapp.startup;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.newcloud.NewCloudManager;
import com.galvevik.dountapp.service.libs.newcloud.UserProfileData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PersonalActivity extends Activity {
	/**
	 * Computed once when the class loads, from the external storage root; takePhoto creates it on
	 * demand before writing a camera file into it.
	 */
	private static final File cameraDir = new File(Environment
			.getExternalStorageDirectory() + "/DCIM/Camera");

	private ScrollView mainScroll;
	private ImageView avatarView;
	private Spinner genderSpinner;
	private LinearLayout birthLayout;
	private TextView birthdayText;
	private TextView heightText;
	private EditText nameField;

	private Spinner heightUnitSpinner;
	
	private TextView weightText;
	private Spinner weightUnitSpinner;

	private Button doneButton;
	/**
	 * Target file of the latest camera capture; set by takePhoto and read back in onActivityResult
	 * when the camera returns, so it must survive between the two calls.
	 */
	private File photoFile;
	private RelativeLayout progressLayout;
	/**
	 * True when the launching intent carries the "first" extra; selects the custom title bar and
	 * whether populateFromProfile runs.
	 */
	private boolean isFirst;
	/**
	 * Unit flags follow the unit spinners: true means index 0 (CM or KG) is selected, and they
	 * decide which dialog opens and which field the done handler converts.
	 */
	private boolean heightInCm = true;
	private boolean weightInKg = true;

	/**
	 * Weight is kept in both units; whichever unit is selected is authoritative and the other is
	 * recomputed when the spinner switches.
	 */
	private int weightKg = 60;
	private int weightLbs = 150;
	/**
	 * Height is kept in whole centimetres; feet and inches are derived from it and written back to
	 * it by setHeightFromFeetInches.
	 */
	private int heightCm = 170;
	private int heightInches = 7;
	private int heightFeet = 5;
	/**
	 * Digit scratch values shared by the centimetre and weight dialogs: the pickers' listeners
	 * update them and each OK button rebuilds the number as hundreds*100 + tens*10 + ones.
	 */
	private int hundreds;
	private int tens;
	private int ones;
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	/**
	 * Created in onCreate and used by the name listener, populateFromProfile, the done handler,
	 * updateBmr and the upload thread.
	 */
	UserPreferences profile = null;

	/**
	 * Multiplied by height in cm to give a stride for gender 0; for example 170 * 0.415 = 70.55,
	 * stored as 70.
	 */
	final double maleFactor = .415;
	/**
	 * Whatever the result code, it only logs and then opens the tutorial with the privacy request
	 * code; any exception in that step is dropped.
	 */
	private ResultDispatcher profileResultDispatcher = new ResultDispatcher(-1,
			new ResultDispatcher.ResultListener() {
				@Override
				public void onResult(ResultDispatcher.ResultCode result, Object data) {
					try {
						if (result.equals(ResultDispatcher.ResultCode.OK)) {
							Log.e("push profile", "result : ok........");
						} else {
							Log.e("push profile", "result : fail........");
						}
						Intent i = new Intent();
						i.setClass(PersonalActivity.this, TutorialHealthActivity.class);
						startActivityForResult(i, SignInActivity.privacyRequestCode);
					} catch (Exception e) {
					}
				}
			});

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("Dural", "[ PersonalActivity] onCreate");
		
		// Only the presence of the extra matters, not its value.
		isFirst = getIntent().hasExtra("first");
		setContentView(R.layout.activity_personal_information);
		profile = new UserPreferences(this);

		if (!isFirst) {
			Log.d("Dural", "[ PersonalActivity] onCreate - !m_isFirst");
			
			// Looks up the platform's own action-bar title view by name; the id is 0 when not
			// found, and findViewById may still return null, so both are checked before tinting it
			// white.
			int id = Resources.getSystem().getIdentifier("action_bar_title",
					"id", "android");
			if (id > 0) {
				TextView title = (TextView) findViewById(id);
				if (title != null)
					title.setTextColor(Color.argb(255, 255, 255, 255));
			}
		} else {
			Log.d("Dural", "[ PersonalActivity] onCreate - m_isFirst = true");
			
			// For the first run the action bar shows a custom full-width teal strip with a large
			// centred title instead of the default title.
			LinearLayout titleContainer = new LinearLayout(this);

			titleContainer.setOrientation(LinearLayout.HORIZONTAL);
			titleContainer.setGravity(Gravity.CENTER);
			titleContainer.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			titleContainer.setBackgroundColor(
					Color.argb(255, 0, 146, 151));
			
			TextView titleText = new TextView(this);
			titleText.setText(getResources().getString(
					R.string.activity_personal_information_title_text));
			titleText.setTextColor(Color.WHITE);
			titleText.setTextSize(28);
			titleContainer.addView(titleText);
			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setDisplayShowCustomEnabled(true);
				bar.setCustomView(titleContainer);
			}
			
		}

		// Views must be bound before populateFromProfile, which writes into them and attaches the
		// done handler.
		initViews();

		if (isFirst) {
			populateFromProfile(true);
		}

		// 0 is RESULT_CANCELED, so the caller sees a cancel unless a later step sets another
		// result.
		setResult(0, null);
		hideSystemUi();

	}

	public void hideSystemUi() {
		// Below API 19 a fixed flag value is set once; from 19 on only a listener is installed,
		// which restores immersive flags whenever the fullscreen flag is cleared.
		if (Build.VERSION.SDK_INT < 19) {
			getWindow().getDecorView().setSystemUiVisibility(8);
		} else {
			View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// re-enter sticky immersive mode once the bars come back
					int newVis = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						decorView.setSystemUiVisibility(newVis);
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// -1 equals RESULT_OK.
		setResult(-1, null);
		finish();
	}

	private void initViews() {
		progressLayout = (RelativeLayout) findViewById(R.id.rly_progress);
		
		avatarView = (ImageView) this.findViewById(R.id.activity_personal_inforation_imageView);
		// Tapping the avatar opens the camera-or-gallery choice dialog.
		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAvatarDialog();
			}
		});

		Bitmap dkIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.asus_app_healthcare_network);
		// Until a picture is chosen the avatar shows the bundled icon, cropped to a circle.
		avatarView.setImageBitmap(MeasureUtils.toCircleBitmap(dkIcon));

		nameField = (EditText) this
				.findViewById(R.id.activity_personal_inforation_editText_name);

		 // Runs on both gaining and losing focus and saves the current text to preferences each
		 // time, so the name is stored even without pressing done.
		 nameField.setOnFocusChangeListener(new OnFocusChangeListener() {
		 @Override 
		 public void onFocusChange(View v, boolean hasFocus) { 
			 Log.d("Dural", (nameField.getText().toString())); 
			 profile.setUserName((nameField.getText().toString()));
		}
		 });

		genderSpinner = (Spinner) this
				.findViewById(R.id.activity_personal_inforation_spinner_gender);
		if (isFirst)
			;

		// Order matters: the selected item id (its position) is saved as the sex value, so 0 is
		// the first entry and is treated as male by the stride choice and the upload's "M"/"F".
		String[] genderList = {
				getResources().getString(
						R.string.activity_personal_information_male),
				getResources().getString(
						R.string.activity_personal_information_female) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.activity_personal_information_spinner, genderList);
		genderSpinner.setAdapter(adapter);

		adapter.setDropDownViewResource(R.layout.activity_personal_information_spinner);

		genderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		birthLayout = (LinearLayout) this
				.findViewById(R.id.activity_personal_information_birth);
		birthLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showBirthdayPicker();
			}
		});

		birthdayText = (TextView) this
				.findViewById(R.id.activity_personal_information_textView_day);

		heightText = (TextView) this
				.findViewById(R.id.activity_personal_information_textView_height);
		
		heightUnitSpinner = (Spinner) this
				.findViewById(R.id.activity_personal_information_spinner_height_unit);

		// Positions must match the stored height type: 0 for centimetres, 1 for feet and inches.
		String[] heightUnitList = { "CM", "FT/IN" };
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				R.layout.activity_personal_information_spinner, heightUnitList);
		heightUnitSpinner.setAdapter(adapter2);

		adapter2.setDropDownViewResource(R.layout.activity_personal_information_spinner);

		heightUnitSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Index 0 is CM and 1 is FT/IN, matching the stored height type. Switching
						// to FT/IN recomputes feet and inches from heightCm, which always holds
						// the current height.
						heightInCm = arg2 == 0;
						if (arg2 == 0) {
							heightText.setText("" + heightCm);
						} else {
							splitHeight(heightCm);
							heightText.setText(heightFeet + "' " + heightInches
									+ "''");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		// Opens the dialog for the unit currently selected.
		heightText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (heightInCm)
					showHeightCmDialog();
				else
					showHeightFeetDialog();
			}
		});

		weightText = (TextView) this
				.findViewById(R.id.activity_personal_information_textView_weight);
		weightUnitSpinner = (Spinner) this
				.findViewById(R.id.activity_personal_information_spinner_weight_unit);

		// Positions must match the stored weight type: 0 for kilograms, 1 for pounds.
		String[] weightUnitList = { "KG", "LBS" };
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
				R.layout.activity_personal_information_spinner, weightUnitList);
		weightUnitSpinner.setAdapter(adapter3);

		adapter3.setDropDownViewResource(R.layout.activity_personal_information_spinner);

		weightText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showWeightDialog();
			}
		});

		weightUnitSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Switching recomputes the newly selected unit from the other stored value
						// and rounds it; for example weightLbs 150 becomes about 68 kg, shown as
						// the new text.
						weightInKg = arg2 == 0;
						if (arg2 == 0) {
							weightKg = Math.round(MeasureUtils
									.poundsToKilograms(weightLbs));
							weightText.setText("" + weightKg);
						} else {
							weightLbs = Math.round(MeasureUtils
									.kilogramsToPounds(weightKg));
							weightText.setText("" + weightLbs);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});

		doneButton = (Button) this
				.findViewById(R.id.activity_personal_information_button_done);
		doneButton.setTextColor(Color.WHITE);

		mainScroll = (ScrollView) this
				.findViewById(R.id.activity_personal_inforation_main);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs after onCreate and on every return to the screen, so the views always reflect stored
	 * preferences; the spinner selections can fire the unit listeners, which then redraw the
	 * height and weight texts from the fields.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// A fresh local instance shadows the field, reading the current stored values.
		UserPreferences profile = new UserPreferences(this);

		nameField.setText(profile.getUserName());
		genderSpinner.setSelection(profile.getUserSex());
		heightText.setText("" + (int) profile.getUserHeight());
		// The stored unit types are used directly as spinner positions, so they must be 0 or 1.
		heightUnitSpinner.setSelection(profile.getUserHeightType());
		weightText.setText("" + (int) profile.getUserWeight());
		weightUnitSpinner.setSelection(profile.getUserWeightType());
		// Seeds the birth fields that the date picker starts from and the done handler saves; the
		// month is 1-based here.
		birthYear = profile.getUserBirthYear();
		birthMonth = profile.getUserBirthMonth();
		birthDay = profile.getUserBirthDay();
		birthdayText.setText(birthYear + "/" + String.format("%02d", birthMonth)
				+ "/" + String.format("%02d", birthDay));
	}

	/**
	 * Date dialog bounded to between 120 years ago and one year ago; a choice only replaces the
	 * birth fields when it is strictly before today.
	 */
	private void showBirthdayPicker() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final DatePicker picker = new DatePicker(this);
		picker.setCalendarViewShown(false);
		final Calendar today = Calendar.getInstance();
		Calendar start = Calendar.getInstance();
		// Lower bound: today's month and day, 120 years back.
		start.set(today.get(Calendar.YEAR) - 120, today.get(Calendar.MONTH),
				today.get(Calendar.DATE));
		picker.setMinDate(start.getTimeInMillis());
		Calendar end = Calendar.getInstance();
		// Upper bound: today's date one year back.
		end.set(today.get(Calendar.YEAR) - 1, today.get(Calendar.MONTH),
				today.get(Calendar.DATE));
		picker.setMaxDate(end.getTimeInMillis());

		// DatePicker months are 0-based while the stored month is 1-based, hence the -1 here and
		// +1 on the way back.
		picker.init(birthYear, birthMonth - 1, birthDay,
				new OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker arg0, int y, int m,
							int d) {
						// Accepts a date only if its year is earlier, or same year with earlier
						// month, or same year and month with earlier day; otherwise the previous
						// birth values stay.
						if (y < today.get(Calendar.YEAR)) {
							birthYear = y;
							birthMonth = m + 1;
							birthDay = d;
						} else {
							if (m < today.get(Calendar.MONTH)
									&& y == today.get(Calendar.YEAR)) {
								birthYear = y;
								birthMonth = m + 1;
								birthDay = d;
							} else {
								if (d < today.get(Calendar.DATE)
										&& y == today.get(Calendar.YEAR)
										&& m == today.get(Calendar.MONTH)) {
									birthYear = y;
									birthMonth = m + 1;
									birthDay = d;
								}
							}
						}
					}
				});

		builder.setView(picker);

		builder.setPositiveButton(
				getResources().getString(R.string.m_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Re-reads the picker on OK with the same strictly-before-today test; a
						// date not before today returns early, leaving the text unchanged.
						int d = picker.getDayOfMonth();
						int m = picker.getMonth();
						int y = picker.getYear();
						if (y < today.get(Calendar.YEAR)) {
							birthYear = y;
							birthMonth = m + 1;
							birthDay = d;
						} else {
							if (m < today.get(Calendar.MONTH)
									&& y == today.get(Calendar.YEAR)) {
								birthYear = y;
								birthMonth = m + 1;
								birthDay = d;
							} else {
								// Same year and month as today with an earlier day is the last
								// accepted case.
								if (d < today.get(Calendar.DATE)
										&& y == today.get(Calendar.YEAR)
										&& m == today.get(Calendar.MONTH)) {
									birthYear = y;
									birthMonth = m + 1;
									birthDay = d;
								} else
									return;
							}
						}
						// Shown as year/MM/DD with zero-padded month and day, e.g. 1990/03/07.
						birthdayText.setText(birthYear + "/"
								+ String.format("%02d", birthMonth) + "/"
								+ String.format("%02d", birthDay));
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.m_btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();
	}

	/**
	 * Converts centimetres to rounded whole inches and splits them; 67 inches gives 5 feet (67 /
	 * 12) and 7 inches (67 % 12). The result is also stored in heightFeet and heightInches.
	 */
	private int[] splitHeight(int cm) {
		int[] feetInches = new int[2];

		int inches = Math.round(MeasureUtils.centimetersToInches(cm));
		feetInches[0] = (int) (inches / 12);
		feetInches[1] = inches % 12;
		heightFeet = feetInches[0];
		heightInches = feetInches[1];

		return feetInches;
	}

	/**
	 * Combines feet and inches into fractional feet, converts to centimetres, rounds, and stores
	 * all three fields; returns the new centimetre value.
	 */
	private int setHeightFromFeetInches(int feet, int inches) {
		heightFeet = feet;
		heightInches = inches;
		heightCm = Math.round(MeasureUtils.feetToCentimeters(heightFeet
				+ MeasureUtils.inchesToFeet(heightInches)));

		return heightCm;
	}

	public void showHeightFeetDialog() {
		// Starts from heightCm; the casts truncate, so fractional inches are dropped rather than
		// rounded as in splitHeight.
		float ht = MeasureUtils.centimetersToInches(heightCm);
		heightFeet = (int) (ht / 12);
		heightInches = (int) (ht % 12);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		NumberPicker feet = new NumberPicker(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 5, 0);
		feet.setLayoutParams(lp);
		// Feet range from 1 to 8; the listeners further narrow inches at each end.
		feet.setMaxValue(8);
		feet.setMinValue(1);
		feet.setValue(heightFeet);
		final NumberPicker inches = new NumberPicker(this);
		feet.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				// At 1 foot the inches minimum becomes 8, at 8 feet the maximum becomes 2,
				// clamping the current inches into range; other feet restore the 0 to 12 range.
				heightFeet = newVal;
				if (heightFeet == 1) {
					inches.setMinValue(8);
					if (heightInches < 8) {
						heightInches = 8;
						inches.setValue(8);
					}
				} else if (heightFeet == 8) {
					inches.setMinValue(0);
					inches.setMaxValue(2);
					if (heightInches > 2) {
						heightInches = 2;
						inches.setValue(2);
					}
				} else {
					inches.setMinValue(0);
					inches.setMaxValue(12);
				}
			}
		});
		TextView feetText = new TextView(this);
		feetText.setLayoutParams(lp);
		feetText.setText("ft");
		inches.setMaxValue(12);
		inches.setMinValue(0);
		inches.setValue(heightInches);
		inches.setLayoutParams(lp);
		inches.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				// Keeps inches at most 2 while feet is 8, clamping both the field and the picker.
				heightInches = newVal;
				if (heightFeet == 8) {
					inches.setMaxValue(2);
					if (heightInches > 2) {
						heightInches = 2;
						inches.setValue(2);
					}
				} else {
					inches.setMaxValue(12);
				}
			}
		});
		TextView inchesText = new TextView(this);
		inchesText.setLayoutParams(lp);
		inchesText.setText("inch");

		// Lays out feet picker, "ft" label, inches picker and "inch" label in one centred row.
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		ll.addView(feet);
		ll.addView(feetText);
		ll.addView(inches);
		ll.addView(inchesText);

		builder.setView(ll);
		builder.setPositiveButton(
				getResources().getString(R.string.m_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Shows the chosen feet and inches, then updates heightCm from them so
						// both representations agree.
						heightText.setText(heightFeet + "' " + heightInches
								+ "''");
						heightCm = setHeightFromFeetInches(heightFeet,
								heightInches);
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.m_btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();
	}

	/*
	 * height in cm
	 */

	public void showHeightCmDialog() {
		// Three digit pickers build a centimetre value; the listeners keep it between 50 and 250,
		// with the digit fields kept in step so the OK button can rebuild the number.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		NumberPicker hun = new NumberPicker(this);
		final NumberPicker tens = new NumberPicker(this);
		final NumberPicker ones = new NumberPicker(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 5, 0);

		hun.setLayoutParams(lp);
		hun.setMaxValue(2);
		hun.setMinValue(0);
		// Seeds the digits from heightCm; 170 gives hundreds 1, tens 7 and ones 0. The local
		// pickers named tens and ones shadow the fields, so the fields are reached through
		// PersonalActivity.this.
		hun.setValue(heightCm / 100);
		hundreds = heightCm / 100;
		hun.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				// With hundreds 0 the tens minimum is 5 (at least 50); with hundreds 2 the tens
				// maximum is 5; any other hundreds restores 0 to 9.
				hundreds = newVal;
				if (hundreds == 0) {
					if (PersonalActivity.this.tens < 5) {
						PersonalActivity.this.tens = 5;
						tens.setValue(5);
					}
					tens.setMinValue(5);
				} else if (hundreds == 2) {
					if (PersonalActivity.this.tens > 5) {
						PersonalActivity.this.tens = 5;
						tens.setValue(5);
					}
					tens.setMaxValue(5);
				} else {
					tens.setMaxValue(9);
					tens.setMinValue(0);
				}

				// At 250 and above the ones picker is pinned to 0, so 250 is the top value.
				if (hundreds == 2 && PersonalActivity.this.tens >= 5) {
					ones.setMaxValue(0);
					ones.setMinValue(0);
					ones.setValue(0);
					if (PersonalActivity.this.ones > 0)
						PersonalActivity.this.ones = 0;
				} else {
					ones.setMaxValue(9);
					ones.setMinValue(0);
				}
			}
		});

		tens.setMaxValue(9);
		tens.setMinValue(0);
		PersonalActivity.this.tens = (heightCm % 100) / 10;
		tens.setValue((heightCm % 100) / 10);
		tens.setLayoutParams(lp);
		tens.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				PersonalActivity.this.tens = newVal;
				// At 25x the ones digit is pinned to 0; with hundreds 0 the tens are held at 5 or
				// more.
				if (hundreds == 2 && PersonalActivity.this.tens == 5) {
					ones.setMaxValue(0);
					ones.setMinValue(0);
					ones.setValue(0);
					if (PersonalActivity.this.ones > 0)
						PersonalActivity.this.ones = 0;
				} else if (hundreds == 0) {
					tens.setMinValue(5);
					if (PersonalActivity.this.tens < 5) {
						PersonalActivity.this.tens = 5;
						tens.setValue(5);
					}
				} else {
					ones.setMaxValue(9);
					ones.setMinValue(0);
				}

			}
		});

		// Ones start from the last digit of heightCm, e.g. 0 for 170.
		ones.setMaxValue(9);
		ones.setMinValue(0);
		ones.setValue(heightCm % 100 % 10);
		PersonalActivity.this.ones = heightCm % 100 % 10;

		ones.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				PersonalActivity.this.ones = newVal;
				if (hundreds == 2 && PersonalActivity.this.tens >= 5) {
					ones.setMaxValue(0);
					ones.setMinValue(0);
					if (PersonalActivity.this.ones > 0) {
						PersonalActivity.this.ones = 0;
						ones.setValue(0);
					}
				} else {
					ones.setMaxValue(9);
					ones.setMinValue(0);
				}
			}
		});

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		ll.addView(hun);
		ll.addView(tens);
		ll.addView(ones);

		builder.setView(ll);

		builder.setPositiveButton(
				getResources().getString(R.string.m_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Rebuilds the value from the three digits; 1, 7, 3 gives 173.
						heightCm = hundreds * 100 + PersonalActivity.this.tens
								* 10 + PersonalActivity.this.ones;
						heightText.setText("" + heightCm);
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.m_btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();
	}

	/**
	 * Three digit pickers edit weight in whichever unit is selected, from 0 to 999, with a lower
	 * limit of 10 for kilograms and 22 for pounds.
	 */
	public void showWeightDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		NumberPicker hun = new NumberPicker(this);
		final NumberPicker tens = new NumberPicker(this);
		final NumberPicker ones = new NumberPicker(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 5, 0);

		hun.setLayoutParams(lp);
		hun.setMaxValue(9);
		hun.setMinValue(0);
		// Seeds digits from the active unit; 60 kg gives 0, 6 and 0.
		hundreds = weightInKg ? weightKg / 100 : weightLbs / 100;
		hun.setValue(hundreds);
		hun.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				hundreds = newVal;
				// In kilograms, a hundreds digit of 0 forces tens to at least 1, so the minimum is
				// 10 kg.
				if (weightInKg) {
					if (hundreds == 0) {
						tens.setMinValue(1);
						if (PersonalActivity.this.tens < 1) {
							PersonalActivity.this.tens = 1;
							tens.setValue(1);
						}
					} else {
						tens.setMinValue(0);
					}
				} else {
					// In pounds, a hundreds digit of 0 raises both tens and ones to at least 2, so
					// the smallest value is 22.
					if (hundreds == 0) {
						tens.setMinValue(2);
						if (PersonalActivity.this.tens < 2) {
							PersonalActivity.this.tens = 2;
							tens.setValue(2);
						}
						if (PersonalActivity.this.ones < 2) {
							PersonalActivity.this.ones = 2;
							ones.setValue(2);
						}
					} else {
						tens.setMinValue(0);
						ones.setMinValue(0);
					}

				}
			}
		});

		tens.setMaxValue(9);
		tens.setMinValue(0);
		tens.setLayoutParams(lp);
		PersonalActivity.this.tens = weightInKg ? (weightKg % 100) / 10
				: (weightLbs % 100) / 10;
		tens.setValue(PersonalActivity.this.tens);
		tens.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				PersonalActivity.this.tens = newVal;
				if (weightInKg) {
					if (hundreds == 0) {
						tens.setMinValue(1);
						if (PersonalActivity.this.tens < 1) {
							tens.setValue(1);
							PersonalActivity.this.tens = 1;
						}
					} else {
						tens.setMinValue(0);
					}
				} else {
					// In pounds below 100, tens of 2 or less are set to 2 and the ones minimum
					// rises to 2; otherwise both minimums return to 0.
					if (hundreds == 0 && PersonalActivity.this.tens <= 2) {
						tens.setMinValue(2);
						PersonalActivity.this.tens = 2;
						tens.setValue(2);
						ones.setMinValue(2);
					} else {
						tens.setMinValue(0);
						ones.setMinValue(0);
					}

				}
			}
		});

		ones.setMaxValue(9);
		ones.setMinValue(0);
		ones.setLayoutParams(lp);

		PersonalActivity.this.ones = weightInKg ? (weightKg % 100) % 10
				: (weightLbs % 100) % 10;
		ones.setValue(PersonalActivity.this.ones);

		ones.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal,
					int newVal) {
				// Applies the same pound limits after an ones change; kilograms need no ones
				// limit.
				PersonalActivity.this.ones = newVal;
				if (!weightInKg) {
					if (hundreds == 0 && PersonalActivity.this.tens <= 2) {
						tens.setMinValue(2);
						PersonalActivity.this.tens = 2;
						tens.setValue(2);
						ones.setMinValue(2);
					} else {
						tens.setMinValue(0);
						ones.setMinValue(0);
					}

				}
			}
		});

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		ll.addView(hun);
		ll.addView(tens);
		ll.addView(ones);

		builder.setView(ll);

		builder.setPositiveButton(
				getResources().getString(R.string.m_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Writes the rebuilt number only into the active unit's field; the other
						// unit is recomputed later by the spinner listener or the done handler.
						if (weightInKg) {
							weightKg = hundreds * 100
									+ PersonalActivity.this.tens * 10
									+ PersonalActivity.this.ones;
							weightText.setText("" + weightKg);
						} else {
							weightLbs = hundreds * 100
									+ PersonalActivity.this.tens * 10
									+ PersonalActivity.this.ones;
							weightText.setText("" + weightLbs);
						}
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.m_btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();
	}

	/**
	 * Fills the views from preferences, derives the secondary unit fields, and installs the done
	 * handler that saves and uploads everything.
	 */
	private void populateFromProfile(boolean populate) {
		if (populate) {
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			nameField
					.setBackground(getResources()
							.getDrawable(
									R.drawable.asus_app_healthcare_textfield));
			nameField.setText(profile.getUserName());
			int y = profile.getUserBirthYear();
			int m = profile.getUserBirthMonth();
			int d = profile.getUserBirthDay();
			// The 13-pixel indent is scaled by screen density so it keeps the same physical size.
			birthdayText.setPadding((int) (13 * metrics.density), 0, 0, 0);
			// This text is replaced with the zero-padded form when onResume runs after onCreate.
			birthdayText.setText(y + "//" + m + "//" + d);
			heightText.setPadding((int) (13 * metrics.density), 0, 0, 0);
			heightText.setText("" + (int) profile.getUserHeight());
			heightCm = (int) profile.getUserHeight();
			// Derives heightFeet and heightInches from the stored centimetres so a switch to FT/IN
			// starts from the current height.
			splitHeight(heightCm);
			weightText.setPadding((int) (13 * metrics.density), 0, 0, 0);
			weightText.setText("" + (int) profile.getUserWeight());
			weightKg = (int) profile.getUserWeight();
			// Keeps the pound field consistent with the stored kilogram weight.
			weightLbs = Math.round(MeasureUtils.kilogramsToPounds(weightKg));
			doneButton.setText(getResources().getString(
					R.string.activity_personal_information_done));
			// Saves every field, derives age, stride, heart-rate bound and calorie target, then
			// uploads; the order matters because later steps read values the earlier setters
			// stored.
			doneButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					profile.setUserName(nameField.getText().toString());
					profile.setUserBirth(birthYear, birthMonth, birthDay);
					Calendar c = Calendar.getInstance();
					// Age is the plain year difference, so someone born in 1990 is counted as 35
					// in 2025 regardless of month.
					int age = c.get(Calendar.YEAR) - birthYear;

					profile.setUserAge(age);
					// ArrayAdapter item ids equal positions, so 0 is the first gender entry.
					long gender = genderSpinner.getSelectedItemId();
					profile.setUserSex((int) gender);
					// Weight is always stored in kilograms with the chosen unit as the type;
					// pounds are converted and rounded first.
					if (weightInKg) {
						profile.setUserWeight(0, weightKg);
					} else {
						weightKg = Math.round(MeasureUtils
								.poundsToKilograms(weightLbs));
						profile.setUserWeight(1, weightKg);
					}
					// Height is always stored in centimetres; in FT/IN mode heightCm is first
					// recomputed from the feet and inches fields.
					if (heightInCm) {
						profile.setUserHeight(0, (float) heightCm);
						if (gender == 0) {
							// Stride is height times the gender factor, truncated; 160 * 0.413 =
							// 66.08 gives 66 for the second gender.
							profile.setUserStride((int) (heightCm * maleFactor));
						} else {
							profile.setUserStride((int) (heightCm * femaleFactor));
						}
					} else {
						heightCm = setHeightFromFeetInches(heightFeet,
								heightInches);
						
						profile.setUserHeight(1, (float) heightCm);
						if (gender == 0) {
							profile.setUserStride((int) (heightCm * maleFactor));
						} else {
							profile.setUserStride((int) (heightCm * femaleFactor));
						}
					}

					// Uses the age just stored; age 30 gives 0.8 * (205 - 15) = 152.
					int hrHazardBond = (int) (0.8 *( 205 - 0.5 * profile.getUserAge()));

					profile.setHrHazardBond(hrHazardBond);
					
					// updateBmr reads the stored age and sex, so it must run after the setters
					// above.
					updateBmr();
					uploadProfile();
				}
			});
		}
	}

	final double femaleFactor = .413;

	private void updateBmr() {
		// Mifflin-St Jeor resting rate plus an activity allowance
		int A = profile.getUserAge();
		int S = 5;
		if (profile.getUserSex() == 1)
			S = -161;
		// For 60 kg, 170 cm, age 30 and sex 0: 600 + 1062.5 - 150 + 5 = 1517.5, plus 4 * 60 =
		// 1757.5, saved as 1757.
		float rmr = (float) (10 * weightKg + 6.25 * heightCm - 5 * A + S);
		int met = 4;
		rmr = rmr + met * weightKg;
		// The target is replaced only while it still equals 800; any other value is left alone.
		if (profile.getTargetDailyCalories() == 800)
			profile.setTargetDailyCalories((int) rmr);
	}

	private void uploadProfile() {
		// Shows a clickable overlay in front of the form so touches don't reach the widgets while
		// the upload runs.
		progressLayout.setVisibility(View.VISIBLE);
		progressLayout.setClickable(true);
		progressLayout.bringToFront();

		Thread profileThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the main thread; everything sent is read back from preferences, so the
				// done handler must have saved first.
				String access_token = profile.getCustomId();
				UserProfileData userProfileData = new UserProfileData();
				userProfileData.setNickName(profile.getUserName());
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				Date curDate = new Date();
				String strDate = sdf.format(curDate);
				userProfileData.setTime(strDate);
				String gender = "M";
				if (profile.getUserSex() != 0)
					gender = "F";
				userProfileData.setGender(gender);
				userProfileData.setBirthday(String.valueOf(profile
						.getUserBirthYear())
						+ "/"
						+ String.valueOf(profile.getUserBirthMonth())
						+ "/"
						+ String.valueOf(profile.getUserBirthDay()));
				
				userProfileData.setHeight(String.valueOf((int) profile
						.getUserHeight()));
				userProfileData.setWeight(String.valueOf((int) profile
						.getUserWeight()));

				// Blocks this background thread until the call returns; its outcome is not checked
				// and the flow continues either way.
				NewCloudManager.instance().setUserProfile(access_token,
						userProfileData);


				// The overlay is hidden through the UI thread, and then the tutorial is started
				// from this thread with the privacy request code.
				hideProgress();

				Intent i = new Intent();
				i.setClass(PersonalActivity.this, TutorialHealthActivity.class);
				startActivityForResult(i, SignInActivity.privacyRequestCode);
			}
		});
		profileThread.start();
	}

	private void hideProgress() {
		// View changes must happen on the main thread, so the hide is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Two-item list: index 0 takes a photo and index 1 picks one; each choice dismisses the dialog
	 * first.
	 */
	private void showAvatarDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,
				android.R.style.DeviceDefault_Light_ButtonBar);
		final String strCancel = getResources().getString(R.string.m_btn_cancel);
		final String listItem[];
		listItem = new String[2];
		
		listItem[0] = getResources().getString(R.string.activity_personal_information_take_pic);
		listItem[1] = getResources().getString(R.string.activity_personal_information_select);
		
		CharSequence[] array = listItem;
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ctw, android.R.layout.simple_list_item_1, array);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						switch (item) {
						case 0:
							// The camera is only started when external storage is mounted, since
							// the photo is written there; otherwise the choice silently does
							// nothing.
							if (Environment.getExternalStorageState().equals(
									android.os.Environment.MEDIA_MOUNTED)) {
								takePhoto();
							}
							break;
						case 1:
							pickPhoto();
							break;
						}
					}
				});
		builder.setNegativeButton(strCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Creates the camera folder, names a new file and asks a camera app to write into it; the
	 * result returns with code 3023, and a missing camera app shows a toast.
	 */
	protected void takePhoto() {
		try {
			cameraDir.mkdirs();
			photoFile = new File(cameraDir, newPhotoFileName());
			startActivityForResult(createCameraIntent(photoFile), 3023);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.activity_personal_information_no_pic),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes the file URI as the output extra so the camera saves the full image to that file.
	 */
	public static Intent createCameraIntent(File filePosition) {
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,
				(Uri) null);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(filePosition));
		return camera;
	}

	/**
	 * Literal "IMG", then date and time to the second, plus ".jpg"; two photos in the same second
	 * get the same name.
	 */
	private String newPhotoFileName() {
		Date time = new Date(System.currentTimeMillis());
		String photoFileName = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss", Locale.getDefault())
				.format(time) + ".jpg";
		return photoFileName;
	}

	/**
	 * Starts the picker built by createPickIntent with code 3021; a missing picker app shows a
	 * toast.
	 */
	protected void pickPhoto() {
		try {
			Intent pick = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			Intent intent = createPickIntent();
			if (intent != null) {
				startActivityForResult(intent, 3021);
			}
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.activity_personal_information_no_pic),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks for a 1:1 crop scaled to 200 by 200 and for the bitmap to be returned in the result's
	 * data extra.
	 */
	public static Intent createPickIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes chain together: 3023 (camera done) leads to a crop started with 3021, 3022
		// forwards its URI to a crop with 3021, and 3021 puts the final bitmap into the avatar.
		switch (requestCode) {
		case 3021:
			if (resultCode == RESULT_OK) {
				Uri pos = data.getData();

				if (pos != null) {
					ContentResolver resolver = getContentResolver();
					try {
						InputStream in = resolver.openInputStream(pos);
						try {
							Bitmap picked = BitmapFactory.decodeStream(in);
							if (picked != null)
								avatarView.setImageBitmap(MeasureUtils
										.toCircleBitmap(picked));
						} finally {
							in.close();
						}
					} catch (FileNotFoundException ex) {
						Log.e("Exception", ex.getMessage(), ex);
					} catch (IOException ex) {
						Log.e("Exception", ex.getMessage(), ex);
					}
				} else {
					// Without a URI the picture is expected as the "data" bitmap extra that the
					// crop and pick intents request.
					Bitmap bmp = data.getParcelableExtra("data");
					avatarView.setImageBitmap(MeasureUtils
							.toCircleBitmap(bmp));
				}
			}
			break;
		// The returned URI is sent to the crop activity, whose result comes back under 3021.
		case 3022:
			if (resultCode == RESULT_OK) {
				Uri pos = data.getData();
				try {
					startActivityForResult(createCropIntent(pos), 3021);
				} catch (Exception ex) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.activity_personal_information_no_pic),
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		// The camera has written photoFile, which is now sent to the crop step.
		case 3023:
			if (resultCode == RESULT_OK)
				cropPhoto(photoFile);
		}
		// When the tutorial returns OK this screen also finishes with OK, so the caller learns the
		// whole setup completed.
		if(requestCode==SignInActivity.privacyRequestCode){
			if(resultCode==RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Crops the given file through createCropIntent with result code 3021; a failure to start
	 * shows a toast.
	 */
	protected void cropPhoto(File filePosition) {
		try {
			Intent intent = createCropIntent(Uri.fromFile(filePosition));
			startActivityForResult(intent, 3021);
		} catch (Exception ex) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.activity_personal_information_no_pic),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the camera app's crop action with the same 1:1, 200 by 200 and return-data extras as
	 * the pick intent.
	 */
	public static Intent createCropIntent(Uri dataUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(dataUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);

		return intent;
	}
}
