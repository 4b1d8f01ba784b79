package com.galvevik.dountapp.matrix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.hmp.HmpClient;

/**
 * Signs in to the 71g platform through HmpClient. The sign-in screen answers with request code
 * 0x1234, and the logged-in flag is stored in UserPreferences.
 */
public class HmpLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmpClient.getInstance().init(this);
        HmpClient.getInstance().startAuth(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x1234) {
            boolean loggedIn = resultCode == RESULT_OK && HmpClient.getInstance().isLoggedIn();
            new UserPreferences(this).setHmpLoggedIn(loggedIn);
            Toast.makeText(this, loggedIn ? R.string.setting_complete_msg : R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
