/*
 * Offers a face choice and a time format choice as two radio groups, and sends both to the paired
 * watch through ServiceController when Done is pressed. The stored time format preselects its
 * radio button, while no face is preselected. A progress dialog is shown while the request runs.
 * matrixCallback then dismisses it, shows a success or failure toast and closes the screen
 * whatever the result.
 */
package com.galvevik.dountapp.setting.watchFace;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

public class WatchFace extends android.support.v7.app.AppCompatActivity {

    RadioGroup faceGroup;
    RadioGroup timeFormatGroup;
    UserPreferences settings;
    ProgressDialog progressDialog;
    /**
     * Set to this at the end of onCreate so the anonymous callback can reach the activity for its
     * toasts and finish.
     */
    Activity activity;

    /**
     * Runs once the watch request reports back, so progressDialog must already have been created
     * by doneBtnClick. The try covers only the dialog and the toast, so finish is still reached if
     * they throw.
     */
    private ResultDispatcher matrixCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object metadata) {
            try {
                progressDialog.dismiss();
                if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                    Toast.makeText(activity, R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watch_face);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        settings = new UserPreferences(this);

        faceGroup = (RadioGroup) findViewById(R.id.radiogroup);
        faceGroup.clearCheck();
        timeFormatGroup = (RadioGroup) findViewById(R.id.time_format_radiogroup);

        // The stored format is used directly as a child position in the time format group, so it
        // has to be a valid index there.
        int i = settings.getAlarmTimeFormatType();
        RadioButton r = (RadioButton) timeFormatGroup.getChildAt(i);
        r.setChecked(true);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);


        activity = this;
    }

    public void cancelBtnClick(View v){
        finish();
    }

    public void doneBtnClick(View v){
        // With nothing checked the id is -1, findViewById returns null and indexOfChild gives -1,
        // which routes to the no-selection dialog.
        View radioButton = findViewById(faceGroup.getCheckedRadioButtonId());
        int index = faceGroup.indexOfChild(radioButton);
        if(index >= 0) {
            progressDialog = ProgressDialog.show(WatchFace.this, "", getResources().getText(R.string.fragment_people_process_msg));
            //Get time format
            View radioButton2 = findViewById(timeFormatGroup.getCheckedRadioButtonId());
            int index2 = timeFormatGroup.indexOfChild(radioButton2);
            // The chosen format is saved locally before the send, so it stays stored even if the
            // watch update fails.
            settings.setAlarmTimeFormatType(index2);
            // The face's position within its radio group is sent as the face value, together with
            // the format index, the paired device address and the login email.
            ServiceController.getInstance().sendWatchFaceSetting(settings.getPairedMacAddress(), settings.getLoginEmail(), index2, index, matrixCallback, 0);
        }
        else{
            showNoSelectionDialog();
        }
    }

    public void showNoSelectionDialog()
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.watchface_no_select_msg));
        builder.setNeutralButton(R.string.m_btn_ok,null);
        builder.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
