/*
 * Lets the user edit a profile (name, birth date, sex, height, weight and photo) held in this
 * activity's fields; loadProfile fills them from UserPreferences and the dialogs change them in
 * place. Leaving through the back button or the title runs saveProfile, which writes the fields
 * back and sets profileChanged, and then updateCalorieGoal, which derives a daily calorie target
 * from the stored values. If there was a change, pushUserProfile reports to saveCallback, which
 * calls refreshProfile with finishCallback, and finishCallback dismisses the progress dialog and
 * finishes; otherwise the activity finishes at once. A photo goes from the camera (request 0) or
 * the gallery (request 1) to a crop (request 3) and then to SavePhotoTask, which stores a circular
 * image and a thumbnail in one directory chosen by storage state.
 */
package com.galvevik.dountapp.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.startup.MeasureUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Profile editing screen. The fields hold a working copy that is written to UserPreferences when
 * back or the title is tapped. If it changed, it is pushed to the server and the watch, and then
 * the screen closes.
 */
public class MainProfileEdit extends Activity {
	/**
	 * Stays null until a push starts; finishCallback checks for null before dismissing it.
	 */
	private ProgressDialog progressDialog = null;
	// user info
    String userName = "Peter Parker";
    String email = "Peter_Parker@mail.example";
    /**
     * Filled in onCreate from the login email and later passed to refreshProfile in saveCallback.
     */
    String userId = "";
    String userToken = "";
    int birthYear = 1990;
    int birthMonth = 1;
    int birthDay = 1;
    int sex = 0; // 0=Male, 1=Female
    /**
     * Kept in centimetres whatever heightUnit says; refreshViews and the height dialog convert to
     * inches only for display and picking, so heightUnit changes the view and not the stored
     * number.
     */
    float height = 183;
    int heightUnit = 0;	// 0=CM, 1=Inch
    /**
     * Likewise kept in kilograms; weightUnit only selects how the value is shown and picked.
     */
    float weight = 75;
    int weightUnit = 0;	// 0=KG, 1=Pound
    /**
     * Set by saveProfile and read right after it by the leave handlers, which use it to choose
     * between pushing and finishing at once.
     */
    boolean profileChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Root View
		setContentView(R.layout.main_profile_edit);
		// Load login user info
		UserPreferences preferences = new UserPreferences(this);
		// Read before any listener is set, so userId is filled by the time saveCallback fires
		// after a push.
		this.userId = preferences.getLoginEmail();
		this.userToken = preferences.getLoginPassword();
		// go back
        ImageButton backbtn = (ImageButton) findViewById(R.id.backbtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// saveProfile must come first because updateCalorieGoal reads age, sex, height
					// and weight back from preferences; in the other order the target would be
					// computed from the previous values.
					saveProfile();
					updateCalorieGoal();
					// With a change the screen closes through finishCallback, after the push.
					if (profileChanged == true) {
						// The push result goes to saveCallback, which starts the watch refresh;
						// the screen does not close here.
						ServiceController.getInstance().pushUserProfile(saveCallback, 0);
						// This dialog cannot be cancelled by the user; finishCallback dismisses it
						// after the profile has reached the watch.
						progressDialog = ProgressDialog.show(MainProfileEdit.this, "", getString(R.string.fragment_people_process_msg), true, false);
					} else {
						finish();
					}
				}
        });
        // Tapping the title leaves the screen exactly as the back button does, with the same save,
        // goal update and optional push.
        TextView title= (TextView) findViewById(R.id.titleTextView);
        title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveProfile();
					updateCalorieGoal();
					if (profileChanged == true) {
						ServiceController.getInstance().pushUserProfile(saveCallback, 0);
						progressDialog = ProgressDialog.show(MainProfileEdit.this, "", getString(R.string.fragment_people_process_msg), true, false);
					} else {
						finish();
					}
				}
		});
        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // Only a placeholder; refreshViews at the end of onCreate replaces it with the saved
        // thumbnail or the default person image.
        imageView.setImageResource(R.drawable.asus_app_healthcare_ic_language_p);
        imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            showPhotoSourceDialog();
				}
			});
        final EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
        // Text typed without pressing Enter is still kept, because saveProfile reads the field
        // directly when leaving.
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Acts only on Enter's key-down, so the down/up pair runs it once, and returns
					// true to consume that key.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
			           // hide keyboard
			           InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			           imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			           // Moving focus to the layout takes it off the name field so editing visibly
			           // ends.
			           RelativeLayout focus = (RelativeLayout) findViewById(R.id.relativeLayout);
			           focus.requestFocus();
			           // update View
			           userName = nameEditText.getText().toString();
			           return true;
		        	}
					return false;
				}
			});
		//  AgeView
        findViewById(R.id.birthView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBirthdayDialog();				
			}
        });
        //  SexView
        findViewById(R.id.sexView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSexDialog();
			}
        });
        //  HeightView
        findViewById(R.id.heightView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHeightDialog();
			}
        });
        //  WeightView
        findViewById(R.id.weightView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeightDialog();
			}
        });
        // load data
        loadProfile();
        // loadProfile must run first, since refreshViews only formats the fields it filled.
        refreshViews();
	}
	/**
	 * Shows the small thumbnail synchronously, then starts LoadPhotoTask to decode the full photo
	 * off the main thread and swap it in; both steps fall back to the default person image when
	 * their file is missing.
	 */
	private void refreshViews() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Bitmap bitmap = loadPhoto("/GalvevikUserProfile_Thumbnail.jpg");
        if (bitmap != null)
        	imageView.setImageBitmap(bitmap);
        else
            imageView.setImageResource(R.drawable.asus_app_healthcare_personinfo2);
        LoadPhotoTask loadPhotoTask = new LoadPhotoTask();
        loadPhotoTask.execute();
        // update TextView by variable
        EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
        nameEditText.setText(userName);
        TextView mailText = (TextView) findViewById(R.id.MailTextView);
        mailText.setText(email);
        TextView ageText = (TextView) findViewById(R.id.AgeValTextView);
        // Zero-padded, so year 1990, month 1, day 5 gives "1990/01/05".
        ageText.setText(String.format("%04d/%02d/%02d", birthYear, birthMonth, birthDay));
        TextView sexText = (TextView) findViewById(R.id.SexValTextView);
        // A sex value other than 0 or 1 leaves the text as the layout set it.
        if(sex == 1)
        {
        	sexText.setText(R.string.activity_personal_information_female);
        }
        else if(sex == 0)
        {
        	sexText.setText(R.string.activity_personal_information_male);
        }

        TextView heightText = (TextView) findViewById(R.id.HeightValTextView);
        String tempSting = getResources().getString(R.string.activity_profile_edit_cm);
        // Inches are rounded from the centimetre value, while centimetres are truncated: a stored
        // 183.9 shows as "183 " plus the unit string.
        if(heightUnit == 1)
        {
        	tempSting = getResources().getString(R.string.activity_profile_edit_inch);
        	MeasureUtils measureUtils = new MeasureUtils();
        	heightText.setText(String.format("%d ",Math.round(measureUtils.centimetersToInches(height)))+tempSting);
        }
        else if(heightUnit == 0)
        {
        	tempSting = getResources().getString(R.string.activity_profile_edit_cm);
        	int intHeight = (int)height;
        	heightText.setText(String.format("%d ", intHeight)+tempSting);
        }
        TextView weightText = (TextView) findViewById(R.id.WeightValTextView);
        tempSting = getResources().getString(R.string.activity_profile_edit_kg);
        // Same pattern as height: pounds are rounded from kilograms and kilograms are truncated,
        // so 75.8 kg shows as 75.
        if(weightUnit == 1)
        {
        	tempSting = getResources().getString(R.string.activity_profile_edit_pound);
        	MeasureUtils measureUtils = new MeasureUtils();
        	weightText.setText(String.format("%d ", Math.round(measureUtils.kilogramsToPounds(weight)))+tempSting);
        }
        else if(weightUnit == 0)
        {
        	tempSting = getResources().getString(R.string.activity_profile_edit_kg);
        	weightText.setText(String.format("%d ", (int)weight)+tempSting);
        }
	}

	/**
	 * Request codes 0 (camera), 1 (gallery) and 3 (crop) match the codes passed to
	 * startActivityForResult in showPhotoSourceDialog and startCrop.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String outputPhotoPath;
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				ImageView imageView = (ImageView) findViewById(R.id.imageView);
				String photoDir;
				// Every photo method picks its directory with this same test,
				// getExternalFilesDir("mounted") when the state is "mounted" and the cache dir
				// otherwise, so readers and writers agree on where the files are; any new photo
				// path must use the same test.
				if (Environment.getExternalStorageState().equals("mounted")) {
					photoDir = getExternalFilesDir("mounted").getAbsolutePath();
				} else {
			        photoDir = getCacheDir().getAbsolutePath();
				}
				outputPhotoPath = photoDir + "/GalvevikUserProfile.jpg";
			    String inputPhotoPath = photoDir + "/GalvevikUserProfileTmp.jpg";
				File tempFile = new File(outputPhotoPath);
				// The crop reads the camera's temporary file and writes the final
				// GalvevikUserProfile.jpg.
				startCrop(imageView, Uri.fromFile(new File(inputPhotoPath)), Uri.fromFile(tempFile), 3);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
		          // The picked image's URI is cropped straight into GalvevikUserProfile.jpg, with
		          // no temporary copy.
		          Uri uri = data.getData();
					ImageView imageView = (ImageView) findViewById(R.id.imageView);
					if (Environment.getExternalStorageState().equals("mounted")) {
						outputPhotoPath = getExternalFilesDir("mounted").getAbsolutePath() + "/GalvevikUserProfile.jpg";
					} else {
				        outputPhotoPath = getCacheDir().getAbsolutePath() + "/GalvevikUserProfile.jpg";
					}
					startCrop(imageView, uri, Uri.fromFile(new File(outputPhotoPath)), 3);
			}
			break;
		// resultCode is not checked here; a cancelled crop reloads whatever GalvevikUserProfile.jpg
		// already holds.
		case 3:
			// Decodes the cropped result and hands it to SavePhotoTask, which rewrites it in the
			// background as a circular image plus a thumbnail.
			Bitmap bitmap = loadPhoto("/GalvevikUserProfile.jpg");
			SavePhotoTask savePhotoTask = new SavePhotoTask();
			savePhotoTask.execute(bitmap);
			break;

		default:
			break;
		}
	}
	/**
	 * Asks a crop activity for a 1:1 output whose side in pixels is the ImageView's current width.
	 * Because return-data is false, the result is written to outputPath rather than returned in
	 * the Intent, and onActivityResult receives it under requestCode. If no activity handles the
	 * action, a toast is shown and no result arrives.
	 */
	private void startCrop(ImageView imageView, Uri inputPath, Uri outputPath, int requestCode) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(inputPath, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", imageView.getWidth());
			intent.putExtra("outputY", imageView.getWidth());
			intent.putExtra("return-data", false);
			intent.putExtra("output", outputPath);
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException anfe) {
			String errorMessage = "device doesn't support the crop action";
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * A non-cancelable list: item 0 launches the camera, item 1 the gallery picker, and Cancel
	 * closes the list with no action.
	 */
	public void showPhotoSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainProfileEdit.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setCancelable(false);
		builder.setItems(new String[] { 
				getResources().getString(R.string.activity_profile_edit_camera), 
				getResources().getString(R.string.activity_profile_edit_gallery) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							String outputPhotoPath;
							if (Environment.getExternalStorageState().equals("mounted")) {
								outputPhotoPath = getExternalFilesDir("mounted").getAbsolutePath() + "/GalvevikUserProfileTmp.jpg";
							} else {
						        outputPhotoPath = getCacheDir().getAbsolutePath() + "/GalvevikUserProfileTmp.jpg";
							}
							// "output" is the key MediaStore.EXTRA_OUTPUT names, so the camera
							// writes the full picture into the temporary file that case 0 of
							// onActivityResult then crops.
							takePhotoIntent.putExtra("output", Uri.fromFile(new File(outputPhotoPath)));
							startActivityForResult(takePhotoIntent, 0);
							break;

						case 1:
							Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(choosePhotoIntent, 1);
							break;
						}
					}
			});
		builder.setNeutralButton(R.string.m_btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}
	/**
	 * List positions 0 and 1 equal the sex codes, so which is stored as it is and that position's
	 * label is shown at once.
	 */
	public void showSexDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainProfileEdit.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setCancelable(false);
		builder.setTitle(R.string.activity_profile_edit_selectgender);
		final String[] SEX = new String[]{
				getResources().getString(R.string.activity_personal_information_male), 
				getResources().getString(R.string.activity_personal_information_female) };
		builder.setItems(SEX, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sex = which;
				TextView sexText = (TextView) findViewById(R.id.SexValTextView);
				sexText.setText(SEX[which]);
			}
		});
		builder.setNeutralButton(R.string.m_btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}
	
	/**
	 * Reuses the height picker layout, with picker1 holding the number and picker2 the unit (0 kg,
	 * 1 pound). The value listener writes weight as the user scrolls, so the field changes before
	 * Set is pressed. The values captured at open let Cancel restore weight and weightUnit, and
	 * Set only redraws the text.
	 */
	public void showWeightDialog(){
		View myView = LayoutInflater.from(this).inflate(R.layout.main_profile_height_picker, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainProfileEdit.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.activity_personal_information_weight_text);
		builder.setMessage(R.string.activity_profile_edit_selectweight);
		builder.setCancelable(false);
		final NumberPicker numberPicker1 = (NumberPicker) myView.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) myView.findViewById(R.id.numberPicker2);
        final float tempValWeight = weight;
        final int tempUnitWeight = weightUnit;
		
		numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);	  // 设置不可点击
		numberPicker1.setMinValue(0);
		// The allowed ranges are 10 to 500 kg and 22 to 1102 pounds.
		if (weightUnit == 0) {
			numberPicker1.setMaxValue(500);
			numberPicker1.setMinValue(10);
			numberPicker1.setValue((int) weight);
		} else if (weightUnit == 1) {
			numberPicker1.setMaxValue(1102);
			numberPicker1.setMinValue(22);
			MeasureUtils measureUtils = new MeasureUtils();
			numberPicker1.setValue(Math.round(measureUtils.kilogramsToPounds(weight)));
		}
		
		numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (weightUnit == 0) {
					weight= newVal;
				} else if (weightUnit == 1) {
					MeasureUtils measureUtils = new MeasureUtils();
					// In pound mode the picked whole number is converted back to kilograms, so
					// weight stays in kilograms whichever unit is picked.
					weight = measureUtils.poundsToKilograms(newVal);
				}
			}
		});
		
		numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);	  // 设置不可点击
		numberPicker2.setMinValue(0);
		numberPicker2.setMaxValue(1);
		numberPicker2.setValue(weightUnit);
		String[] displayedValues  = new String[]{getResources().getString(R.string.activity_profile_edit_kg),
				getResources().getString(R.string.activity_profile_edit_pound)};
		numberPicker2.setDisplayedValues(displayedValues);
		numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Switching unit re-ranges picker1 and sets it from the current kilogram weight.
				// NumberPicker.setValue does not call the change listener, so the switch alone
				// does not re-round weight.
				if (oldVal == 1 && newVal == 0) {
					// KG
					numberPicker1.setMaxValue(500);
					numberPicker1.setMinValue(10);
					numberPicker1.setValue((int) weight);
					
				} else if (oldVal == 0 && newVal == 1) {
					// Pound
					numberPicker1.setMaxValue(1102);
					numberPicker1.setMinValue(22);
					MeasureUtils measureUtils = new MeasureUtils();
					int intheight = Math.round(measureUtils.kilogramsToPounds(weight));
					numberPicker1.setValue(intheight);
				}

				// weightUnit is updated last; picker1's listener reads it to decide how to convert
				// the next scroll.
				weightUnit = newVal;
			}
		});
		builder.setPositiveButton(R.string.activity_profile_edit_set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		        TextView weightText = (TextView) findViewById(R.id.WeightValTextView);
		        String tempSting = getResources().getString(R.string.activity_profile_edit_kg);
		        if(weightUnit == 1)
		        {
		        	tempSting = getResources().getString(R.string.activity_profile_edit_pound);
		        	MeasureUtils measureUtils = new MeasureUtils();
		        	weightText.setText(String.format("%d ", Math.round(measureUtils.kilogramsToPounds(weight)))+tempSting);
		        }
		        else if(weightUnit == 0)
		        {
		        	tempSting = getResources().getString(R.string.activity_profile_edit_kg);
		        	weightText.setText(String.format("%d ", (int)weight)+tempSting);
		        }
			}
		});
		// Restores both values captured when the dialog opened, undoing any scrolling.
		builder.setNegativeButton(R.string.m_btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				weight = tempValWeight;
				weightUnit = tempUnitWeight;
			}
		});
		builder.setView(myView);
        builder.create().show();
		
	}
	
	/**
	 * Same design as showWeightDialog, for height: picker1 spans 50 to 250 cm or 20 to 98 inches,
	 * picker2 picks the unit, and height stays in centimetres.
	 */
	public void showHeightDialog(){
		View myView = LayoutInflater.from(this).inflate(R.layout.main_profile_height_picker, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainProfileEdit.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.activity_personal_information_height_text);
		builder.setMessage(R.string.activity_profile_edit_selectheight);
		builder.setCancelable(false);
		final NumberPicker numberPicker1 = (NumberPicker) myView.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) myView.findViewById(R.id.numberPicker2);
		final float tempValHeight = height;
		final int tempUnitHeight = heightUnit;
		numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);   // 设置不可点击
		// MaxValue MinValue Height CM
		if (heightUnit == 0) {
			numberPicker1.setMaxValue(250);
			numberPicker1.setMinValue(50);
			numberPicker1.setValue((int) height);
		} else {
			// MaxValue MinValue Height Inch
			numberPicker1.setMaxValue(98);
			numberPicker1.setMinValue(20);
			MeasureUtils measureUtils = new MeasureUtils();
			numberPicker1.setValue(Math.round(measureUtils.centimetersToInches(height)));
		}
		
		numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (heightUnit == 0) {
					height= newVal;
				} else if (heightUnit == 1) {
					MeasureUtils measureUtils = new MeasureUtils();
					// Converts the picked inches to centimetres by way of feet.
					height = measureUtils.feetToCentimeters(measureUtils.inchesToFeet(newVal));
				}
			}
		});
		
		numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);   // 设置不可点击
		numberPicker2.setMinValue(0);
		numberPicker2.setMaxValue(1);
		numberPicker2.setValue(heightUnit);
		String[] displayedValues  = new String[]{getResources().getString(R.string.activity_profile_edit_cm),
				getResources().getString(R.string.activity_profile_edit_inch)};
		numberPicker2.setDisplayedValues(displayedValues);
		numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (oldVal == 1 && newVal == 0) {
					// CM
					numberPicker1.setMaxValue(250);
					numberPicker1.setMinValue(50);
					// Truncates the centimetre value to fit picker1's whole numbers; as with
					// weight, setValue leaves the height field untouched.
					numberPicker1.setValue((int) height);
					
				} else if (oldVal == 0 && newVal == 1) {
					// Inch
					numberPicker1.setMaxValue(98);
					numberPicker1.setMinValue(20);
					MeasureUtils measureUtils = new MeasureUtils();
					int intheight = Math.round(measureUtils.centimetersToInches(height));
					numberPicker1.setValue(intheight);
				}

				heightUnit = newVal;
			}
		});
		builder.setPositiveButton(R.string.activity_profile_edit_set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		        TextView heightText = (TextView) findViewById(R.id.HeightValTextView);
		        String tempSting = getResources().getString(R.string.activity_profile_edit_cm);
		        if(heightUnit == 1)
		        {
		        	tempSting = getResources().getString(R.string.activity_profile_edit_inch);
		        	MeasureUtils measureUtils = new MeasureUtils();
		        	heightText.setText(String.format("%d ",Math.round(measureUtils.centimetersToInches(height)))+tempSting);
		        }
		        else if(heightUnit == 0)
		        {
		        	tempSting = getResources().getString(R.string.activity_profile_edit_cm);
		        	int intHeight = (int)height;
		        	heightText.setText(String.format("%d ", intHeight)+tempSting);
		        }
			}
		});
		builder.setNegativeButton(R.string.m_btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				height = tempValHeight;
				heightUnit = tempUnitHeight;
			}
		});
		builder.setView(myView);
        builder.create().show();
	}

	/**
	 * Opens on the stored birth date and accepts dates from 120 years before today up to one year
	 * before today.
	 */
	public void showBirthdayDialog() {
        Calendar currDate = Calendar.getInstance();
        int year = currDate.get(Calendar.YEAR);
        int month = currDate.get(Calendar.MONTH);
        int day = currDate.get(Calendar.DAY_OF_MONTH);

        // DatePickerDialog months run 0 to 11, so birthMonth-1 is passed in and monthOfYear+1 is
        // stored; March is stored as 3.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
        		MainProfileEdit.this,
        		new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker datePicker, int year,
							int monthOfYear, int dayOfMonth) {
        				TextView ageText = (TextView) findViewById(R.id.AgeValTextView);
				        // Written without zero padding here (for example "1990/3/5"), unlike the
				        // padded form refreshViews writes on the next load.
				        ageText.setText(year + "/" + (monthOfYear+1) + "/" + dayOfMonth);
				        birthYear = year;
				        birthMonth = monthOfYear+1;
				        birthDay = dayOfMonth;
					}
        		}, birthYear, birthMonth-1, birthDay);

        Calendar minimumCal = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day, and both bounds inherit it.
        minimumCal.set(year-120, month, day);
        datePickerDialog.getDatePicker().setMinDate(minimumCal.getTimeInMillis());
        
        Calendar maximumCal = Calendar.getInstance();
        maximumCal.set(year-1, month, day);
        datePickerDialog.getDatePicker().setMaxDate(maximumCal.getTimeInMillis());
        datePickerDialog.show();
    }

	/**
	 * Fills every editable field; email comes from the login email, the same source as userId.
	 */
	private void loadProfile() {
		UserPreferences preferences = new UserPreferences(MainProfileEdit.this);
		userName = preferences.getUserName();
        email = preferences.getLoginEmail();
        birthYear = preferences.getUserBirthYear();
        birthMonth = preferences.getUserBirthMonth();
        birthDay = preferences.getUserBirthDay();
        sex = preferences.getUserSex();
        height = preferences.getUserHeight();
        heightUnit = preferences.getUserHeightType();
        weight = preferences.getUserWeight();
        weightUnit = preferences.getUserWeightType();
	}

	/**
	 * Reads the name from the EditText, so text typed without Enter is kept. profileChanged is
	 * true when name, sex, height or weight differs from what preferences held; birth date and
	 * units are not compared. All values, plus the age derived from the birth date, are written
	 * either way.
	 */
	private void saveProfile() {
		UserPreferences preferences = new UserPreferences(MainProfileEdit.this);
		userName = ((EditText) findViewById(R.id.nameEditText)).getText().toString();
		if( userName.equals(preferences.getUserName()) &&
			sex == preferences.getUserSex() &&
			height == preferences.getUserHeight() &&
			weight == preferences.getUserWeight())
			profileChanged = false;
		else
			profileChanged = true;

		preferences.setUserName(userName);
		preferences.setUserBirth(birthYear, birthMonth, birthDay);
		// Computed and stored here so that updateCalorieGoal can read it immediately afterwards.
		int age = calculateAge(birthYear, birthMonth, birthDay);
		preferences.setUserAge(age);
		preferences.setUserSex(sex);
		preferences.setUserHeight(heightUnit, height);
		preferences.setUserWeight(weightUnit, weight);
	}
	/**
	 * Takes a 1-based month. Starts from the difference in years and subtracts one if this year's
	 * birthday has not yet come: birth month 6 day 15 with today at month 6 day 14 gives the year
	 * difference minus one, while today at day 15 gives the full difference. Any exception leaves
	 * the result at 0.
	 */
	private int calculateAge(int year, int month, int dayOfMonth) {
		int selectedAge = 0;
		try {
			// get current date
			GregorianCalendar calendar = new GregorianCalendar();
			int cYear = calendar.get(Calendar.YEAR);
			int cMonth = calendar.get(Calendar.MONTH);
			int cDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			// 0-base, month
			calendar.set(year, month-1, dayOfMonth);
		    selectedAge = cYear - calendar.get(Calendar.YEAR);
		    if(cMonth < calendar.get(Calendar.MONTH))
		    	selectedAge = selectedAge - 1;
		    if(cMonth == calendar.get(Calendar.MONTH))
		    	if(cDayOfMonth < calendar.get(Calendar.DAY_OF_MONTH))
		    		selectedAge = selectedAge - 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selectedAge;
	}

	/**
	 * fileName must start with "/" because it is appended directly to the directory path. Returns
	 * null when the file is absent; decodeFile also returns null for bytes it cannot decode.
	 */
	public Bitmap loadPhoto(String fileName) {
		String inputPhotoPath;
		if (Environment.getExternalStorageState().equals("mounted")) {
			inputPhotoPath = getExternalFilesDir("mounted").getAbsolutePath() + fileName;
		} else {
	        inputPhotoPath = getCacheDir().getAbsolutePath() + fileName;
		}
		File tempFile = new File(inputPhotoPath);
		if (tempFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
			return bitmap;
		} else
			return null;
	}

	/**
	 * Runs on SavePhotoTask's background thread. Both files hold PNG data despite the .jpg name;
	 * BitmapFactory detects the format from the bytes, so loadPhoto still reads them. The quality
	 * argument 0 has no effect for PNG. The thumbnail is written first and the full image second.
	 */
	public void savePhoto(Bitmap bitmap) {
		byte buffer[] = new byte[1024];
		byte buffer2[] = new byte[1024];
		String outputPhotoPath;
		String outputPhotoPath2;
		if (Environment.getExternalStorageState().equals("mounted")) {
			outputPhotoPath = getExternalFilesDir("mounted").getAbsolutePath() + "/GalvevikUserProfile.jpg";
			outputPhotoPath2 = getExternalFilesDir("mounted").getAbsolutePath() + "/GalvevikUserProfile_Thumbnail.jpg";
		} else {
	        outputPhotoPath = getCacheDir().getAbsolutePath() + "/GalvevikUserProfile.jpg";
	        outputPhotoPath2 = getCacheDir().getAbsolutePath() + "/GalvevikUserProfile_Thumbnail.jpg";
		}

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();

            BitmapFactory.Options initOptions = new BitmapFactory.Options();
            initOptions.inJustDecodeBounds = false;		
			Bitmap border70export = makeCircleBitmap(bitmap);	//  Resized Bitmap: Circle
			border70export.compress(Bitmap.CompressFormat.PNG, 0, os);
			// The circle is square, so ratio is 1 and the thumbnail comes out 256×256; any other
			// shape would get a height of 256 and a width scaled by the ratio.
			int thumbWidth = 256;
			float ratio =  Float.valueOf(new Float(border70export.getWidth()) / new Float(border70export.getHeight()));
			Bitmap bitmap2 = Bitmap.createScaledBitmap(border70export, (int)(thumbWidth*ratio), thumbWidth, false);
			ByteArrayOutputStream os2 = new ByteArrayOutputStream();
			bitmap2.compress(Bitmap.CompressFormat.PNG, 0, os2);	// Thumbnail Bitmap
			ByteArrayInputStream isBm2 = new ByteArrayInputStream(os2.toByteArray());
			OutputStream outputStream2 =  new FileOutputStream(outputPhotoPath2);
			try {
				// Copies the encoded bytes to the file in chunks of up to 1024; read returns -1 at
				// the end, which stops the loop.
				while (true) {
					int n2 = isBm2.read(buffer2);
					if (n2 <= 0)
						break;
					outputStream2.write(Arrays.copyOfRange(buffer2, 0, Math.max(0, n2)));
				}
				isBm2.close();
			} finally {
				outputStream2.close();
			}

			ByteArrayInputStream isBm = new ByteArrayInputStream(os.toByteArray());
			OutputStream outputStream =  new FileOutputStream(outputPhotoPath);
			try {
				while (true) {
					int n = isBm.read(buffer);
					if (n <= 0)
						break;
					outputStream.write(Arrays.copyOfRange(buffer, 0, Math.max(0, n)));
				}
				isBm.close();
			} finally {
				outputStream.close();
			}


		} catch (Exception e) {
		}
	}
	
	/**
	 * Takes the largest square and masks it to a circle with transparent corners; the side is the
	 * shorter dimension. A 400×300 image gives diameter 300 and source rectangle (50,0,350,300),
	 * centred horizontally. A 300×400 image gives (0,0,300,300), the top square, since top stays
	 * 0.
	 */
	public static Bitmap makeCircleBitmap(Bitmap _bitmap) {
		int diameter = 0;
		float top, left, bottom, right;
		if (_bitmap.getWidth() <= _bitmap.getHeight()) {
			diameter = _bitmap.getWidth();
			top = 0;
			left = 0;
			bottom = _bitmap.getWidth();
			right = _bitmap.getWidth();
		} else {
			diameter = _bitmap.getHeight();
			top = 0;
			left = (_bitmap.getWidth()-_bitmap.getHeight()) / 2;
			bottom = _bitmap.getHeight();
			right = _bitmap.getWidth() - left;
		}
		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) 0, (int) 0, (int) diameter, (int) diameter);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// Clears to fully transparent so that pixels outside the circle keep alpha 0.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// A rounded rectangle whose corner radius is half the side draws a filled circle; only its
		// alpha matters, because the next step replaces the colour.
		canvas.drawRoundRect(rectF, diameter/2, diameter/2, paint);

		// SRC_IN draws the photo only where the circle already has alpha, so the corners stay
		// transparent. This needs the ARGB_8888 config above and a format that keeps alpha, such
		// as the PNG that savePhoto writes.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(_bitmap, src, dst, paint);
		
		return output;
	}

	/**
	 * Reads the values saveProfile has just stored and writes the target back. Example: male (sex
	 * 0), 75 kg, 183 cm, age 34 gives 5 + 750 + 1143.75 − 170 + 300 = 2028.75, which the cast
	 * truncates to 2028. For sex 1 the 5 becomes −161.
	 */
	private void updateCalorieGoal() {
		UserPreferences preferences = new UserPreferences(MainProfileEdit.this);
		int age = preferences.getUserAge();
		int sex = preferences.getUserSex();
		float weight = preferences.getUserWeight();	// kg
		float height = preferences.getUserHeight(); // cm
		// Men BMR = 10W + 6.25H - 5A + 5
		// Women BMR = 10W + 6.25H - 5A - 161
		// the goal adds 4W on top of the BMR
		int weightCoef = 10;
		float heightCoef = 6.25f;
		int ageCoef = 5;
		int sexCoef = 5;
		int targetCalories = 0;
		if(sex == 1)
			sexCoef = -161;
		int	BMR = (int)(sexCoef + (( weightCoef* weight) + (height * heightCoef) - ( ageCoef * age)) + 4* weight);
		targetCalories = BMR;
		
		preferences.setTargetDailyCalories(targetCalories);
	}

	/**
	 * Decodes the full-size photo in doInBackground and shows it in onPostExecute on the main
	 * thread; the bitmap field carries the image between the two steps.
	 */
	public class LoadPhotoTask extends AsyncTask<Void, Integer, Void> {
		Bitmap bitmap = null;

		public LoadPhotoTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			bitmap = loadPhoto("/GalvevikUserProfile.jpg");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ImageView imageView = (ImageView) findViewById(R.id.imageView);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
		        imageView.setImageResource(R.drawable.asus_app_healthcare_personinfo2);
		}
	}

	/**
	 * Shows a non-cancelable progress dialog while savePhoto writes the files. Then, on the main
	 * thread, it shows the new photo, deletes the camera's temporary file and asks MainActivity to
	 * refresh its profile photo. The dialog is built with the activity as context when the task is
	 * created.
	 */
	public class SavePhotoTask extends AsyncTask<Bitmap, Integer, Void> {
		ProgressDialog progressDialog = new ProgressDialog(MainProfileEdit.this);

		public SavePhotoTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.fragment_people_process_msg));
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Bitmap... bitmap) {

			savePhoto(bitmap[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ImageView imageView = (ImageView) findViewById(R.id.imageView);
			imageView.setImageBitmap(loadPhoto("/GalvevikUserProfile.jpg"));

			String inputPhotoPath;
			if (Environment.getExternalStorageState().equals("mounted")) {
				inputPhotoPath = getExternalFilesDir("mounted").getAbsolutePath() + "/GalvevikUserProfileTmp.jpg";
			} else {
		        inputPhotoPath = getCacheDir().getAbsolutePath() + "/GalvevikUserProfileTmp.jpg";
			}
			File tempFile = new File(inputPhotoPath);
			// The temporary file is created only by a camera capture; a gallery pick never creates
			// it.
			if(tempFile.exists()){
				tempFile.delete();
			}

			progressDialog.dismiss();
			MainActivity.getInstance().refreshProfilePhoto();
		}
	}
	
	/**
	 * Runs after the push, whatever its result, and sends the profile to the watch; finishCallback
	 * then closes the screen. Field initialisers run before onCreate, but the callback fires only
	 * later, when userId is set.
	 */
	private ResultDispatcher saveCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
		@Override
		public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
			try
			{
				if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
					// Success
					Log.e("push profile", "result : ok........");
				}
				else {
					// Failed
					Log.e("push profile", "result : fail........");		
				}
			}catch(Exception e) {
			}
			// Runs whether the push succeeded or not; the watch refresh uses the paired MAC
			// address stored in preferences and reports to finishCallback.
			UserPreferences preferences = new UserPreferences(MainProfileEdit.this);
			ServiceController.getInstance().refreshProfile(preferences.getPairedMacAddress(), userId, finishCallback, 0);
        }
    });
		
	// result dispatcher
	private ResultDispatcher finishCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
		@Override
		public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
			try
			{
				if (progressDialog != null) 
					progressDialog.dismiss();
				if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
					// Success
					Log.e("push profile", "result : ok........");
				}
				else {
					// Failed
					Log.e("push profile", "result : fail........");		
				}
			}catch(Exception e) {
			}

			// Outside the try block, so the screen still closes if dismissing the dialog or
			// logging throws, whatever the result code.
			finish();
        }
    });
}
