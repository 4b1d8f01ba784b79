/*
 * Runs a watchdog on its own handler thread. Every 30 seconds it asks ServiceController to
 * reconnect the device, compares the BLE failure and renew counters and the stored renew and
 * keep-alive times in UserPreferences against thresholds, renews the controller's service when any
 * is crossed, and starts location tracking when the GPS tracker setting is on. The
 * ResultDispatcher listener refreshes the keep-alive time on every result, which the watchdog
 * checks. onDestroy clears both handlers and quits their threads.
 */
package com.galvevik.dountapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.Calendar;

public class WatchDogService extends Service {
	private static String TAG = "GalveVik_" + WatchDogService.class.getSimpleName();
	private WatchDogBinder	binder = new WatchDogBinder(this);
	private UserPreferences	settings = null;
	
	private Handler 		monitorHandler  = null;
	private HandlerThread 	monitorThread	= null;
	
	private Handler 		testHandler  = null;
	private HandlerThread 	testThread	= null;


    /**
     * onCreate sets settings before the first post, so settings is never null when this runs.
     */
    private Runnable watchdogRunnable = new Runnable() {

        @Override 
        public void run() {
			try {
				ServiceController.getInstance().reconnectDevice();

				// The returned values are discarded; an exception from either read is logged and
				// the cycle continues.
				try {
					settings.getPairedMacAddress();
					settings.getLoginEmail();
				} catch (Exception ex) {
					FileLogger.getInstance().log(TAG, "[WatchdogSer.keepAlwasyConnect] ex: " + ex.toString());
				}
				
				int bRestart = 0;
				int bleFailCnt = settings.getBleFailCount();
				int bleRenewCnt = settings.getBleRenewCount();
				long current_time = Calendar.getInstance().getTimeInMillis();
				long renewTime = settings.getBleRenewTime();
				long sync_TimeKeep = settings.getWorkKeepAliveTime();
				
				int REACH_MAX_BLESTART_COUNT = 3;
				long REACH_MAX_SYNC_KEEP_TIME = 3 * 60 * 1000;
				
				long diffTime_now_renew = current_time - renewTime;
				long diffTime_now_work = current_time - sync_TimeKeep;
				
		        // Restart when there are at least 3 failures with a nonzero renew count and the
		        // last renew was over 3 minutes ago, or the renew count reaches 3, or there has
		        // been no keep-alive for over 3 minutes. For example, 4 failures, 1 renew and a
		        // renew 200 s ago restarts (200000 > 180000); with 0 renews only the keep-alive
		        // test can trigger a restart.
		        if((REACH_MAX_BLESTART_COUNT <= bleFailCnt &&
		        		bleRenewCnt != 0 && 
		        		REACH_MAX_SYNC_KEEP_TIME < diffTime_now_renew)
		        	|| REACH_MAX_BLESTART_COUNT <= bleRenewCnt 
		        	|| REACH_MAX_SYNC_KEEP_TIME < diffTime_now_work
		        	)
		        	bRestart = 3;
				
				if (0 < bRestart) {
		        	FileLogger.getInstance().log(TAG, "[Monitor] restart HiSer (" + bleFailCnt + ", " + bleRenewCnt + ", " + diffTime_now_renew + ", " + diffTime_now_work + ")");
					ServiceController.getInstance().renewService();
				}
	        	
				if (settings.isGpsTrackerOn()) {
					ServiceController.getInstance().startLocationService(null);
				}

	        } catch (Exception ex) {
	        	FileLogger.getInstance().log(TAG, "[Monitor] Exception: " + ex.toString());
	        } finally {
				// The repost sits in finally, so the loop continues after exceptions; it stops
				// only when onDestroy removes the callbacks.
				monitorHandler.postDelayed(this, 30 * 1000);
	        }
        }
    };

    /**
     * Builds the same sync-notification intent as NotificationMonitor, with fixed test values and
     * the current time string, sends it within this package and reposts itself on testHandler
     * every 60 s.
     */
    private Runnable testNotificationRunnable = new Runnable() {

        @Override 
        public void run() {
			try {
                Calendar cal	= Calendar.getInstance();
				String noti_time	= cal.get(Calendar.YEAR) + 
								String.format("%02d", cal.get(Calendar.MONTH)+1) + 
								String.format("%02d", cal.get(Calendar.DATE)) + "T" +
								String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) +
								String.format("%02d", cal.get(Calendar.MINUTE)) + 
								String.format("%02d", cal.get(Calendar.SECOND));

				Intent notifyIntent = new Intent();
				notifyIntent.setFlags(0x10);
				notifyIntent.setAction("com.asus.galvevik.SYNCNOTIFICATION");
				notifyIntent.putExtra("name", "Test Name");
				notifyIntent.putExtra("title", "Test Title");
				notifyIntent.putExtra("subtitle", "Sub-Title");
				notifyIntent.putExtra("time", noti_time);
				notifyIntent.putExtra("body", "Test Message.");
				notifyIntent.setPackage(getPackageName());

				FileLogger.getInstance().log(TAG, "[TestNotification] -----");

				sendBroadcast(notifyIntent);

				FileLogger.getInstance().log(TAG, "[TestNotification] -----Send Test Notification " + noti_time + "-----");

	        } catch (Exception ex) {
	        	FileLogger.getInstance().log(TAG, "[TestNotification] Exception: " + ex.toString());
	        } finally {
				FileLogger.getInstance().log(TAG, "[TestNotification] next delay");
				testHandler.postDelayed(this, 60 * 1000);
	        }
        }
    };

    /**
     * Each result stamps the current time as the work keep-alive time, which the watchdog compares
     * against its 3-minute limit.
     */
    private ResultDispatcher watcher = new ResultDispatcher(0xFFFFFFFF, new ResultDispatcher.ResultListener() {
			@Override public void onResult(ResultDispatcher.ResultCode resultCode, Object resultData) {
				long current_time= Calendar.getInstance().getTimeInMillis();
				settings.setWorkKeepAliveTime(current_time);
			}});

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		FileLogger.getInstance().log(TAG, "[WatchDog] === Begin ===");
		settings	= new UserPreferences(this);

		// A dedicated looper keeps the watchdog work off the main thread; the first run comes 30 s
		// after creation.
		this.monitorThread	= new HandlerThread("MonitorHandlerThread");
		this.monitorThread.start();
		this.monitorHandler	= new Handler(this.monitorThread.getLooper());
		this.monitorHandler.postDelayed(watchdogRunnable, 30 * 1000); // Start the initial runnable task by posting through the handler
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		FileLogger.getInstance().log(TAG, "[WatchDog] strcmd");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY is returned whatever the superclass returns.
        return START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		FileLogger.getInstance().log(TAG, "[WatchDog] === End ===");
		
		if (this.monitorHandler != null) {
			// Removing all pending posts before quitting stops the 30 s loop from being scheduled
			// again.
			this.monitorHandler.removeCallbacksAndMessages(null);
		}
		if (this.monitorThread != null) {
			this.monitorThread.quit();
		}
		
		if (this.testHandler != null) {
			this.testHandler.removeCallbacksAndMessages(null);
		}
		if (this.testThread != null) {
			this.testThread.quit();
		}
	}
	
	/**
	 * One instance per service is returned from every onBind; it keeps the service passed to its
	 * constructor.
	 */
	public static class WatchDogBinder extends Binder {
		private WatchDogService service = null;
		
		public WatchDogBinder(WatchDogService svs) {
			this.service = svs;
		}
	}

}
