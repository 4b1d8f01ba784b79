/*
 * Dialog showing a percentage both as text and on a bar capped at 100; updateProgress may be
 * called from any thread because it posts the change to the main looper.
 */
package com.galvevik.dountapp.utils.progress;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvevik.dountapp.R;

public class ProgressDialogView extends Dialog {
    private TextView progressText;
    private ProgressBar progressBar;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ProgressDialogView(Context context) {
        super(context);
        setContentView(R.layout.progressbar_dialog);
        progressText = (TextView) findViewById(R.id.progressbar_dialog_textView);
        progressText.setText("0/100");
        progressBar = (ProgressBar) findViewById(R.id.progressbar_dialog_progressBar);
        progressBar.setMax(100);
    }

    public void updateProgress(final int current, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Multiplying before dividing keeps integer precision: current 37 and total 50
                // give 3700/50 = 74, where dividing first would give 0. total must be nonzero.
                int v = current * 100 / total;
                progressText.setText(v + "/100");
                progressBar.setProgress(v);
            }
        });
    }

}
