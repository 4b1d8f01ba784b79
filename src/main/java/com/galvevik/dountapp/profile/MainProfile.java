/*
 * Shows the user's profile read-only. onResume reloads every field from UserPreferences, and
 * refreshViews then writes them into the layout, converting height and weight when the stored unit
 * flag is 1. The photo appears in two steps: a thumbnail file is decoded on the UI thread, then
 * LoadProfileImageTask decodes the full image in the background and replaces it. A bundled
 * drawable is used when a file is absent. The back arrow and the title both close the screen, and
 * the edit button opens MainProfileEdit; because loading happens in onResume, returning from the
 * editor shows the saved values.
 */
package com.galvevik.dountapp.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.startup.MeasureUtils;

import java.io.File;

public class MainProfile extends Activity{

    /**
     * These defaults are overwritten by loadProfile in onResume before any view displays them.
     */
    String name = "Peter Parker";
    String email = "Peter_Parker@mail.example";
    int birthYear = 1990;
    int birthMonth = 1;
    int birthDay = 1;

    int age = 25;
    int sex = 0;    // 0:Male 1:Female
    float height = 183;
    int heightUnit = 0; // 0: CM 1: inch
    float weight = 75.0f;
    int weightUnit = 0; // 0: KG 1: pound

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_profile);

        ImageButton backBtn = (ImageButton) findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleTextView=(TextView) findViewById(R.id.titleTextView);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton editBtn = (ImageButton) findViewById(R.id.editbtn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainProfileEdit.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // loadProfile must run before refreshViews because the views are filled from these fields.
        loadProfile();

        refreshViews();
    }

    private void loadProfile() {
        UserPreferences prefs = new UserPreferences(MainProfile.this);
        name = prefs.getUserName();
        email = prefs.getLoginEmail();
        age = prefs.getUserAge();
        birthYear = prefs.getUserBirthYear();
        birthMonth = prefs.getUserBirthMonth();
        birthDay = prefs.getUserBirthDay();
        sex = prefs.getUserSex();
        height = prefs.getUserHeight();
        heightUnit = prefs.getUserHeightType();
        weight = prefs.getUserWeight();
        weightUnit = prefs.getUserWeightType();
    }

    private void refreshViews(){
        ImageView imageViewProfile = (ImageView) findViewById(R.id.imageView);
        // The thumbnail is decoded synchronously so a picture shows at once; the background task
        // below may then replace it with the full image.
        Bitmap bmp = loadThumbnail("/GalvevikUserProfile_Thumbnail.jpg");
        if(bmp!=null) {
            imageViewProfile.setImageBitmap(bmp);
        }else{
            imageViewProfile.setImageResource(R.drawable.asus_app_healthcare_personinfo2);
        }

        LoadProfileImageTask loadTask=new LoadProfileImageTask();
        loadTask.execute();

        TextView NameValTextView = (TextView) findViewById(R.id.NameTextView);
        NameValTextView.setText(name);

        TextView MailValTextView = (TextView) findViewById(R.id.MailTextView);
        MailValTextView.setText(email);

        TextView BirthValTextView = (TextView) findViewById(R.id.BirthValTextView);
        BirthValTextView.setText(String.format("%04d/%02d/%02d",birthYear,birthMonth,birthDay));

        TextView AgeValTextView = (TextView) findViewById(R.id.AgeValTextView);
        AgeValTextView.setText(String.format("%d", age));

        TextView SexValTextView = (TextView) findViewById(R.id.SexValTextView);
        if(sex==1){
            SexValTextView.setText(R.string.activity_personal_information_female);
        }else if(sex==0){
            SexValTextView.setText(R.string.activity_personal_information_male);
        }

        TextView HeightValTextView = (TextView) findViewById(R.id.HeightValTextView);
        // This default string is kept when heightUnit is neither 0 nor 1, and height is then shown
        // as stored.
        String heightSTR=getResources().getString(R.string.activity_profile_edit_cm);
        if(heightUnit==0){
            heightSTR=getResources().getString(R.string.activity_profile_edit_cm);
        }else if(heightUnit==1){
            heightSTR=getResources().getString(R.string.activity_profile_edit_inch);
            MeasureUtils measureUtils=new MeasureUtils();
            // The converted, rounded value overwrites the field. Every resume first reloads the
            // stored value through loadProfile, so conversions do not pile up across resumes.
            height = measureUtils.centimetersToInches(this.height);
            height=Math.round(height);
        }


        // The (int) cast drops any fraction, e.g. 75.9 is shown as "75 " followed by the unit
        // string.
        HeightValTextView.setText(String.format("%d ",(int)height)+heightSTR);

        TextView WeightValTextView = (TextView) findViewById(R.id.WeightValTextView);
        String weightSTR=getResources().getString(R.string.activity_profile_edit_kg);
        if(weightUnit==0){
            weightSTR=getResources().getString(R.string.activity_profile_edit_kg);
        }else if(weightUnit==1){
            weightSTR=getResources().getString(R.string.activity_profile_edit_pound);
            MeasureUtils measureUtils=new MeasureUtils();
            // Unlike height, the converted weight is not rounded, so the cast below truncates it.
            weight = measureUtils.kilogramsToPounds(this.weight);
        }

        WeightValTextView.setText(String.format("%d ",(int)weight)+weightSTR);

    }

    private Bitmap loadThumbnail(String thumbnailFilename)  {
        String rootPath="";
        // Files live in the cache directory when external storage is not mounted, and otherwise in
        // the app's external files directory for the given type. The filename argument starts with
        // a slash, so it is appended directly to that root.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED))
            rootPath = getCacheDir().getAbsolutePath();
        else
            rootPath = this.getExternalFilesDir(Environment.MEDIA_MOUNTED).getAbsolutePath();

        String filenamePath = rootPath+thumbnailFilename;

        Bitmap bmp=null;
        File imgFile = new File(filenamePath);
        // Returns null when the file is missing or cannot be decoded; both callers then fall back
        // to the bundled drawable.
        if(imgFile.exists()){
            bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        return bmp;

    }

    /**
     * Inner class so that it can use the activity's loadThumbnail and findViewById. The bitmap is
     * written in doInBackground and read in onPostExecute on the UI thread.
     */
    public class LoadProfileImageTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Loads the full-size image, a separate file from the thumbnail shown earlier.
            bitmap=loadThumbnail("/GalvevikUserProfile.jpg");
            return  null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showImage(aVoid);
        }
        /**
         * Runs on the UI thread from onPostExecute. It replaces the thumbnail with the full image,
         * or resets to the default drawable when the full image is missing.
         */
        protected void showImage(Void aVoid){
            super.onPostExecute(aVoid);
            ImageView imageViewProfile = (ImageView) findViewById(R.id.imageView);
            if(bitmap!=null) {
                imageViewProfile.setImageBitmap(bitmap);
            }else{
                imageViewProfile.setImageResource(R.drawable.asus_app_healthcare_personinfo2);
            }
        }
    }


}
