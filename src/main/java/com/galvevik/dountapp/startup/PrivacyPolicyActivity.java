/*
 * Shows the privacy policy and records the user's agreement with the cloud service. On create, a
 * worker thread asks whether this account has already agreed; if it has not and PrivacyPolicy
 * reports a newer agreement version on the server, it opens the app's store page; in every case
 * the agree checkbox is enabled only once this check ends. Checking the box enables Done, and
 * onButtonClick then posts the agreement, copies the user profile and daily targets from the cloud
 * into UserPreferences, and either returns a result to the caller or opens PersonalActivity for a
 * result. An OK result from PersonalActivity closes this screen.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.galvevik.dountapp.service.libs.newcloud.NewCloudManager;
import com.galvevik.dountapp.service.libs.newcloud.PrivacyPolicy;
import com.galvevik.dountapp.service.libs.newcloud.UserProfileData;
import com.galvevik.dountapp.service.libs.newcloud.UserTargetData;

public class PrivacyPolicyActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

	
	/**
	 * True when the starting intent has a ForNewPrivacyPolicy extra; only its presence counts, not
	 * its value.
	 */
	private boolean m_isForNewPrivacyPolicy = false;
	
	private CheckBox m_cbAgree = null;
	private Button m_btnDone = null;
	private RelativeLayout m_rlyProgress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
		
		m_isForNewPrivacyPolicy = getIntent().hasExtra("ForNewPrivacyPolicy");
		
		m_cbAgree = (CheckBox)findViewById(R.id.cb_agree);
		m_cbAgree.setOnCheckedChangeListener(this);
		m_btnDone = (Button)findViewById(R.id.btn_done);
		m_rlyProgress = (RelativeLayout)findViewById(R.id.rly_progress);
		
		// The box stays disabled until the agreement check finishes; the finally block re-enables
		// it on success, early return and exception alike.
		m_cbAgree.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean bAgree = false;
					UserPreferences pref = new UserPreferences(PrivacyPolicyActivity.this.getBaseContext());
					String strCusID = pref.getCustomId();
					String strTicket = pref.getAccountTicket();
					bAgree = NewCloudManager.instance().getPrivacyPolicyAgreement(strCusID, strTicket);
					// If the account already agreed, nothing more is done here, and the finally
					// block still enables the checkbox.
					if ( true == bAgree ) {
						return;
					}	
					
					if ( PrivacyPolicy.hasNewAgreementServerVersion() ) {
						FileLogger.getInstance().log("PolicyAct", "[onCreate.checkAgreement] goto GooglePlay");

						String packageName = PrivacyPolicyActivity.this.getPackageName();
			            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			            PrivacyPolicyActivity.this.startActivity(intent);
					}
				} catch (final Exception exp) {
					FileLogger.getInstance().log("PolicyAct", "[onCreate.checkAgreement] ex: "+ exp.toString());
				} finally {
					PrivacyPolicyActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							m_cbAgree.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(final boolean isFocusing) {
		super.onWindowFocusChanged(isFocusing);
		// The full-screen flags are set again each time the window gains or loses focus.
		setFullscreen();
	}

	public void setFullscreen() {
		if (Build.VERSION.SDK_INT < 19) {
			getWindow().getDecorView().setSystemUiVisibility(8);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	private void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_rlyProgress.setVisibility(View.GONE);
			}
		});
	}

	public void onButtonClick(final View btn) {
		// Done does nothing unless the box is checked.
		if (!m_cbAgree.isChecked()) {
			return;
		}
		
		// The progress overlay is made clickable and brought to the front so that it takes the
		// touches while the worker thread runs.
		m_rlyProgress.setVisibility(View.VISIBLE);
		m_rlyProgress.setClickable(true);
		m_rlyProgress.bringToFront();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bAgree = false;
				try {
					UserPreferences pref = new UserPreferences(PrivacyPolicyActivity.this.getBaseContext());
					String strCusID = pref.getCustomId();
					String strTicket = pref.getAccountTicket();
					String strDeviceUuid = pref.getPairedDeviceId();
					bAgree = NewCloudManager.instance().setPrivacyPolicyAgreement(strCusID, strTicket);
					// A failed agreement only shows a toast; the profile import below still runs,
					// and bAgree stays false for the result code.
					if ( true != bAgree ) {
						FileLogger.getInstance().log("PolicyAct", "[onButtonClick] not agreed.");
						PrivacyPolicyActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PrivacyPolicyActivity.this,
										"AgreePolicy failed...", Toast.LENGTH_SHORT).show();
							}
						});
					}
					
					UserProfileData userProfile = NewCloudManager.instance().getUserProfile(strCusID, strTicket, strDeviceUuid);
					if (null != userProfile) {
						// Defaults of 60 and 170 are kept when the profile carries no
						// measurements.
						String strWeight = "60";
						String strHeight = "170";
						pref.setUserName(userProfile.getNickName());
						String strSex = userProfile.getGender();
						String strBirth = userProfile.getBirthday();
						String[] tokens = strBirth.split("/");
						UserProfileData.Measurement massAndHeight[] = userProfile.getMeasurement();
						if( massAndHeight != null){
						// Only the first measurement entry is used.
						strWeight = massAndHeight[0].getWeight();
						strHeight = massAndHeight[0].getHeight();
						}
						
						//weight
						int massUnit = pref.getUserWeightType();
						// An empty string leaves the stored value as it is; otherwise the text is
						// parsed and saved in the unit type already stored in preferences.
						if(!strWeight.equals("")){
							pref.setUserWeight(massUnit, Float.parseFloat(strWeight));
						}
						//height
						int heightUnit = pref.getUserHeightType();
						if(!strHeight.equals("")){
							pref.setUserHeight(heightUnit, Float.parseFloat(strHeight));
						}
						
						//Sex
						if (strSex.equals("M") || strSex.equals("F") ) {
							// "M" is stored as 0 and "F" as 1; any other value leaves the stored
							// sex unchanged.
							pref.setUserSex((strSex.equals("M")) ? 0 : 1);
						}

						//Year present in first space
						if (tokens.length >= 3) {
							// A first field of at least 1900 is read as year/month/day, else as
							// day/month/year: "1990/05/12" and "12/05/1990" both store (1990, 5,
							// 12).
							if( Integer.valueOf(tokens[0])>=1900){
								pref.setUserBirth(Integer.valueOf(tokens[0]), Integer.valueOf(tokens[1]), Integer.valueOf(tokens[2]));
							}else{
								//Year present in last space
								pref.setUserBirth(Integer.valueOf(tokens[2]), Integer.valueOf(tokens[1]), Integer.valueOf(tokens[0]));
							}
						}
						
						// Get target profile from cloud
						UserTargetData userTarget = NewCloudManager.instance().getUserTarget(strCusID, strTicket, strDeviceUuid);
						if ( null != userTarget ) {
							UserTargetData.Target tar[] = userTarget.getTarget();
							for(UserTargetData.Target target : tar ){
								// Exercise type "1" sets the daily calorie target and "2" the
								// daily step target; other types are ignored.
								if ( target.getExercise_type().equals("1") ) {
									// Calories target
									pref.setTargetDailyCalories(Integer.valueOf(target.getValue()));
								} else if ( target.getExercise_type().equals("2")) {
									// Steps target
									pref.setTargetDailyStep(Integer.valueOf(target.getValue()));								
								} 
							}
						}
					}
				} catch (final Exception exp) {
					exp.printStackTrace();
				}
				
				hideProgress();
				
				
				
				// When opened for a new policy version, the caller gets RESULT_OK if the agreement
				// was saved and RESULT_FIRST_USER if not.
				if (m_isForNewPrivacyPolicy) {
					int nResultCode = RESULT_OK;
					if (!bAgree) {
						nResultCode = RESULT_FIRST_USER;
					}
					finishWithResult(nResultCode);
				} else {
					Intent intent = new Intent();
					intent.putExtra("first", "First");
					intent.setClass(PrivacyPolicyActivity.this, PersonalActivity.class);
					// This activity is not finished here: an OK result from the profile screen
					// closes it (onActivityResult).
					setResult(RESULT_OK);
					startActivityForResult(intent, SignInActivity.privacyRequestCode);
				}
			}
		}).start();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		m_btnDone.setEnabled(isChecked);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from PersonalActivity closes this screen; any other result leaves it
		// open.
		if ((requestCode == SignInActivity.privacyRequestCode) && (resultCode == RESULT_OK)) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void finishWithResult(int nResultCode) {
		setResult(nResultCode);
		finish();
	}
}
