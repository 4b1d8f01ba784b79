/*
 * Introduction screen whose start button opens HealthDeviceConnect and then closes itself. Both
 * the start button and the toolbar up arrow return the launch extra "position" (default 0) to the
 * caller as the result code.
 */
package com.galvevik.dountapp.healthDevice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.galvevik.dountapp.R;

public class OmronIntroduction extends AppCompatActivity {

    Button startButton;

    private String region = "tw";        // TW
    private String deviceModel = "HBF-254C-TW";        // permit Device

    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omron_introduction);

        //title & back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.omron_link));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        position = getIntent().getIntExtra("position", 0);

        startButton = (Button) findViewById(R.id.start_button);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(OmronIntroduction.this, HealthDeviceConnect.class);
                startActivity(intent);
                // The connect screen is started first; setResult must come before finish so the
                // caller receives position as its resultCode.
                setResult(position);
                finish();
            }
        });

    }

    //================================== 返回鍵 ================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns the same position code, so the caller sees the same result
                // whether or not setup was started.
                setResult(position);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //================================== 返回鍵 ================================================
}
