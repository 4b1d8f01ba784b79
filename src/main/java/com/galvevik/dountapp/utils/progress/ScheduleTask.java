/*
 * Shows a spinner dialog while a background thread waits up to a timeout, then dismisses it. A
 * static field tracks the latest task: starting one asks the previous one to stop, and finishing
 * clears the field only if no newer task took it. requestStop sets a volatile flag that the
 * waiting loop polls every 100 ms. Cancelling the dialog sends an empty message to the listener
 * and sets CloudSyncManager.interrupted.
 */
package com.galvevik.dountapp.utils.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.records.CloudSyncManager;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.Locale;

public class ScheduleTask extends AsyncTask<String, Void, Boolean> {
	private static ScheduleTask runningTask = null;
	private String message = "";
	private int timeout = 1000;
	/**
	 * Volatile because requestStop is called from the UI thread while the background loop reads
	 * it.
	 */
	private volatile boolean cancelled = false;
	private Context context = null;
	private ProgressDialog dialog = null;
	private boolean showMessage = true;
	
	ProgressListener listener = null;
	
	public ScheduleTask(Context ctx, ProgressListener listener, String message, int timeoutMilSecond) {
		this.listener = listener;
        this.context = ctx;
        this.dialog = new ProgressDialog(context);
        this.message = message;
        this.timeout = timeoutMilSecond;
        // In China, show a fixed syncing message and ignore later updates
        String country = Locale.getDefault().getCountry();
        if(country.contains("CN")) {
        	this.message = context.getString(R.string.activity_watch_syncing);
        	// With showMessage false, later setMessage calls are ignored and this fixed text
        	// stays.
        	showMessage = false;
        }
    }
	
	protected Boolean waitForTimeout(String... Messages)
    {
		int elapsed = 0;
		final int THRESHOLD = 100;
		
        try {
        	// Time is counted in whole 100 ms steps, so a 1050 ms timeout sleeps 11 times (1100
        	// ms), and a zero or negative timeout returns true at once. The flag is checked after
        	// each sleep, so a stop takes effect within 100 ms.
        	while(elapsed < timeout){
        		Thread.sleep(THRESHOLD);
        		elapsed += THRESHOLD;
        		if(cancelled)
        			break;
        	}
        } catch (Exception e) {
              Log.e("Schedule", "UpdateSchedule failed", e);
              // Only an exception yields false; reaching the timeout and being stopped both yield
              // true.
              return false;
        }

        return true;
    }
    
    protected void onPreExecute() {
    	try {
	    	if(runningTask != null){
                FileLogger.getInstance().log("GalveVik", "===== last task not finished -> interrupt it =====");
                runningTask.requestStop();
            }
	    	runningTask = this;
	    	// Replaces the dialog built in the constructor; from here on setMessage targets this
	    	// one.
	    	this.dialog = new ProgressDialog(context);
	        this.dialog.setMessage(message);
	        this.dialog.setIndeterminate(message.equals("")? true : false);
	        this.dialog.setCanceledOnTouchOutside(false);
	        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(listener != null)
						listener.onMessage("");
					if(!CloudSyncManager.interrupted)
						CloudSyncManager.interrupted = true;
				}
			});
	        this.dialog.show();
    	} catch(Exception ex) {
    		FileLogger.getInstance().log("GalveVik", "[preExe ex] " + ex.toString());
    		this.requestStop();
    	}
    }
    
    protected void onPostExecute(final Boolean result) {
    	try {
    		// Compared by identity so that an older task finishing does not clear a newer task
    		// that registered itself in onPreExecute.
    		if(runningTask == this)
    			runningTask = null;
    		if(dialog.isShowing())
    			this.dialog.dismiss();
    	} catch(Exception ex) {
    		FileLogger.getInstance().log("GalveVik", "[postExe ex] " + ex.toString());
    	}
    }

	@Override
	protected Boolean doInBackground(String... params) {	

		return this.waitForTimeout(params);		
	}
	
	public interface ProgressListener{
        public void onMessage(String message);
    }
	
	public void setMessage(String message) {
		if(dialog!=null && showMessage)
			dialog.setMessage(message);
	}
	
	public void requestStop(){
		cancelled = true;
	}
}
