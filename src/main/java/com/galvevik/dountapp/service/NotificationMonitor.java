/*
 * Listens for status-bar notifications, filters them by user preferences and duplicate checks, and
 * rebroadcasts accepted ones inside this app as a sync-notification intent with name, title,
 * subtitle, time and body extras. onNotificationPosted is the main path: it keeps the controller's
 * service running, refreshes the shared static snapshot of active notifications, checks
 * preferences, pulls text from the notification extras and hands the intent to
 * sendNotificationBroadcast, which rate-limits sends. lastPostTime, lastIntent, lastSendTime and
 * the static lastStrFilter carry de-duplication state between callbacks. onCreate starts
 * GalveVikService if it is absent, and re-toggles this listener's component when it is not found
 * among this process's running services.
 */
package com.galvevik.dountapp.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.ble.BleManager;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi") 
public class NotificationMonitor extends NotificationListenerService {
	private static String TAG = NotificationMonitor.class.getSimpleName();
	private static final String LOG_PREFIX = "[" + NotificationMonitor.class.getSimpleName() + "] ";
	
	/**
	 * Static so other code can read them without a reference to this service; postedNotification
	 * is set only for notifications that passed the first-use and message-alert checks.
	 */
	public static StatusBarNotification postedNotification;
	public static StatusBarNotification removedNotification;
	// notification history 
	public static List<StatusBarNotification[]> activeNotificationHistory = new ArrayList<StatusBarNotification[]>();
	/**
	 * Length of the snapshot in slot 0 of activeNotificationHistory; refreshActiveNotifications
	 * updates both together.
	 */
	public static int activeNotificationCount = 0;

	/**
	 * Second-precise post time plus text of the last notification whose "text" key was read;
	 * because it is static, the duplicate check survives a new instance of this service in the
	 * same process.
	 */
	private static String lastStrFilter = "";

    /**
     * Written only by sendNotificationBroadcast, and only when a different intent object is sent;
     * read by resendRunnable.
     */
    private Intent lastIntent = null;
    private long lastSendTime = 0;
	/**
	 * Post time of the last notification that got past the same-time check in
	 * onNotificationPosted.
	 */
	private long lastPostTime = 0;
    private String lastText = "";

	/**
	 * Acts only when the last broadcast is no older than BleManager's last write time: if
	 * GalveVikService is not running it asks ServiceController to start it, otherwise it resends
	 * lastIntent when the last send was 15 to 90 seconds ago. A resend passes the same intent
	 * object, so lastSendTime keeps the first send time. For example, a send 20 s ago is repeated,
	 * while one 100 s ago is not.
	 */
	private Runnable resendRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				long currentTime	= Calendar.getInstance().getTimeInMillis();
				long diffTime	= currentTime - lastSendTime;

				if (lastSendTime >= BleManager.getLastWriteTime()) {
					if (!isServiceRunning(NotificationMonitor.this)) {
						FileLogger.getInstance().log(TAG, "[Noti.Resend] ----- start service -----");
						ServiceController.getInstance().ensureServiceRunning(NotificationMonitor.this);
					} else if (15 * 1000 < diffTime && diffTime < 90 * 1000) {
						FileLogger.getInstance().log(TAG, "[Noti.Resend] ----- resend notify -----");
						sendNotificationBroadcast(lastIntent);
					}
				}
			} catch (Exception e) {
				FileLogger.getInstance().log(TAG, "[Noti.Resend] ex: " + e.toString());
			}
		}
	};

	/**
	 * onCreate and resendRunnable use this to decide whether GalveVikService has to be started.
	 */
	private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, so GalveVikService is found however many
        // services are running. The match is by class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.galvevik.dountapp.service.GalveVikService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Logging is switched on first so the startup steps below reach the file log.
		FileLogger.getInstance().setEnabled(true);
		FileLogger.getInstance().log(TAG, "[notmgr] ===== Create =====");

		if (!isServiceRunning(this)) {
			FileLogger.getInstance().log(TAG, "[notmgr] -----to start GalveVikSer-----");
			Intent startGalveVikService = new Intent(this, GalveVikService.class);
			startService(startGalveVikService);
		}

		// Runs after the service check so this listener's own registration is verified on every
		// creation.
		ensureCollectorRunning2();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		FileLogger.getInstance().log(TAG, "[notmgr] ===== Destroy =====");
		// Asks the system to start this listener class again as a plain service as soon as it is
		// destroyed.
		Intent startNotification = new Intent();
		startNotification.setClass(this, NotificationMonitor.class);
		startService(startNotification);
	}
	
    // START_STICKY so the service is restarted after being killed.
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
 		FileLogger.getInstance().log(TAG, "[notmgr] ===== strcmd =====");
		// Every start command also re-checks the controller's service.
		ServiceController.getInstance().ensureServiceRunning(this);
        
        return super.onStartCommand(intent, START_STICKY, startId);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}


	@Override
	@SuppressLint("NewApi") 
	public void onNotificationPosted(StatusBarNotification sbn) {
		FileLogger.getInstance().log(TAG, "[Notification] onNotificationPosted ....");
		
		// These two steps run before any filtering, so they happen even for notifications that are
		// dropped later.
		ServiceController.getInstance().ensureServiceRunning(this);
		refreshActiveNotifications();

		UserPreferences prefs = new UserPreferences(this);
		// While the app is in first use, nothing is forwarded.
		if (prefs.isFirstUse()) {
			FileLogger.getInstance().log(TAG, "[Notification] getFirstUse() return false =====");
			return;
		}

		if (prefs.isMessageAlertOn() == false) {
			FileLogger.getInstance().log(TAG, "[Notification] Message Alert Off =====");
			return;
		}

		postedNotification = sbn;
		String noti_pkgname = postedNotification.getPackageName();
		// The supported-apps check uses the raw package name; only after it passes is the name
		// replaced by the label.
		if (!prefs.getNotificationSupportApps().contains(noti_pkgname)) {
			FileLogger.getInstance().log(TAG, "[Notification] Not in SupportList =====");
			FileLogger.getInstance().log(TAG, "[Notification] " + noti_pkgname + ", " + postedNotification.getTag());
			FileLogger.getInstance().log(TAG, "[Notification] Not in SupportList =====");
			return;
		}

		try {
			
		    String	noti_title	= "";
		    String	noti_subTitle	= "";
		    String	noti_text	= "";
		    String	noti_time	= "";

			Notification notification = sbn.getNotification();

			// Replace the package name by the application label
			ApplicationInfo ai = getPackageManager().getApplicationInfo(noti_pkgname, PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA);
			// From here on noti_pkgname holds the label, so the label comparisons below match
			// against display text. getApplicationInfo throws for an unknown package, and the
			// outer catch logs it.
			noti_pkgname	= getPackageManager().getApplicationLabel(ai).toString();

			Calendar cal	= Calendar.getInstance(); 
			cal.setTimeInMillis(sbn.getPostTime());

			FileLogger.getInstance().log(TAG, "[Notification] " + noti_pkgname);

			// Add filter for viber --
			if (lastPostTime == sbn.getPostTime()) {
				FileLogger.getInstance().log(TAG, "[Notification] same post time, ignore it~");
				return;
			}
			
			// A post from this label within 3000 ms of the previous accepted post is dropped, but
			// it still advances lastPostTime, so a burst stays dropped while each gap is at most
			// 3000 ms. For example, posts at 0, 2000 and 4500 ms: the second is dropped, and the
			// third is compared with 2000 and dropped too.
			if (noti_pkgname.equals("Viber") && ((sbn.getPostTime() - lastPostTime) <= 3000)) {
				lastPostTime	= sbn.getPostTime();
				FileLogger.getInstance().log(TAG, "[Notification] Viber time <= 3000.");
				return;
			}

			// Set only for posts that passed both checks. The time string that follows is the
			// four-digit year, then the two-digit month (Calendar's 0-based month plus one), day,
			// "T", 24-hour hour, minute and second, all in local time.
			lastPostTime	= sbn.getPostTime();

			// Parse to String
			noti_time	= cal.get(Calendar.YEAR) + 
							String.format("%02d", cal.get(Calendar.MONTH)+1) + 
							String.format("%02d", cal.get(Calendar.DATE)) + "T" +
							String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) +
							String.format("%02d", cal.get(Calendar.MINUTE)) + 
							String.format("%02d", cal.get(Calendar.SECOND));

			// Get content
			for (String key : notification.extras.keySet()) {
				// Keys are matched by substring in iteration order, so a later matching key
				// overwrites an earlier value. "textLines" is tested before "text" because it also
				// contains "text".
				if (notification.extras.containsKey(key)) {
					
					if (key.contains("title")) {
						if (notification.extras.getCharSequence(key) == null) {
							continue;
						}
						noti_title = String.valueOf(notification.extras.getCharSequence(key));
						// Shrink
						if (noti_title.length() > 15) {
							// Titles are cut to their first 15 characters.
							noti_title = noti_title.substring(0, 15);
						}
					}else if (key.contains("subText")) {
						// Bundle.getString yields null when the value is not a String, such as a
						// styled CharSequence, so such subtexts are skipped.
						if (notification.extras.getString(key) == null) {
							continue;
						}
						noti_subTitle = notification.extras.getString(key);
					}else if (key.contains("textLines")) {
						if (notification.extras.getCharSequenceArray(key) == null) {
							continue;
						}
						CharSequence body1[] = notification.extras.getCharSequenceArray(key);
						// For the label checked here the first line is taken, for other apps the
						// last line; an empty array leaves noti_text unchanged.
						if (body1.length != 0) {
							if(noti_pkgname.equals("Viber")){
								noti_text = String.valueOf (body1[0]);
							}else{
							   noti_text = String.valueOf (body1[(body1.length - 1)]);
							}
						}
						Log.e(TAG, "textLines: "+ noti_text);
					}else if (key.contains("text")) {
						if (notification.extras.getCharSequence(key) == null) {
							continue;
						}
						// Change format of CharSequence, then we can store it in String
						noti_text = String.valueOf (notification.extras.getCharSequence(key));

						// Add this part to filter same notification
						String strFilter =  noti_time + noti_text;
						Log.e(TAG, "strFilter: "+ strFilter);
						FileLogger.getInstance().log(TAG, "[Notification]" + noti_time);
						// Only the "text" key feeds this filter. The same text with the same post
						// second, from any app, returns from the whole method before anything is
						// sent.
						if (strFilter.equals(lastStrFilter) ) {
							FileLogger.getInstance().log(TAG, "[Notification] same strFilter =====");
							return;
						}else{
							lastStrFilter	= strFilter;
						}
					}
				}
			}
			
			if (noti_title.equals("") && notification.tickerText != null) {
				// If the title get fails, we try to get it from the tickerText.
				String tempStr = String.valueOf (notification.tickerText);
				// A title is taken only when the ticker contains a colon, and it is the part
				// before the first one: "Sender: hello" gives "Sender". This title is not cut to
				// 15 characters.
				String tempBuf[] = tempStr.split(":");
				if (tempBuf.length > 1) {
					noti_title = tempBuf[0];
				}
			}

			// Limit the length of noti_text
			if (noti_text.length() > 128) {
				noti_text = noti_text.substring(0, 128);
			}

			// A subtitle alone is not enough to forward a notification.
			if ((noti_title == null || noti_title.equals("")) && (noti_text == null || noti_text.equals(""))) {
				Log.e(TAG, "[notmgr] no noti_title & msgBody");
				FileLogger.getInstance().log(TAG, "no noti_title & msgBody, ignore it~");
				return;
			}

			// sendNotificationBroadcast restricts this intent to this app's package before sending
			// it.
			Intent notifyIntent = new Intent();
			notifyIntent.setFlags(0x10);
			notifyIntent.setAction("com.asus.galvevik.SYNCNOTIFICATION");
			notifyIntent.putExtra("name", noti_pkgname);
			notifyIntent.putExtra("title", noti_title);
			notifyIntent.putExtra("subtitle", noti_subTitle);
			notifyIntent.putExtra("time", noti_time);
			notifyIntent.putExtra("body", noti_text);
			
			// A false result means the 500 ms limit dropped the intent; it is not retried here.
			if (sendNotificationBroadcast(notifyIntent)) {
				FileLogger.getInstance().log(TAG, "[Notification] limitSendBroadcast:" + noti_pkgname + noti_time);
				Log.d(TAG, "[notmgr] send " + noti_pkgname + " [" + noti_title + ", " + noti_subTitle + "] " + noti_time + " " + noti_text);
			}
		} catch (Exception e) {
			FileLogger.getInstance().log(TAG, "[Notification] " + e.toString());
		}
	}
	
	// Sends the broadcast unless the previous one was sent within 500 ms.
	protected synchronized boolean sendNotificationBroadcast(Intent notifyIntent) {
	 	boolean bResult	= true;

		long	newTime	= Calendar.getInstance().getTimeInMillis();

		// Synchronized so that this check and the updates below happen together. For example, A
		// sent at 1000 ms, B at 1400 ms is dropped (400 <= 500), and B at 1600 ms is sent and
		// records 1600.
		if (newTime - lastSendTime <= 500) {
			FileLogger.getInstance().log(TAG, "[notmgr] difftime <= 500, ignore it~");
		 	bResult	= false;
        } else {
		  // The comparison is by reference: sending the same object again broadcasts it but leaves
		  // lastSendTime at its first send.
		  if (notifyIntent != lastIntent) {
			lastIntent = notifyIntent;
        	lastSendTime = newTime;
		  }

		  notifyIntent.setPackage(getPackageName());
		  sendBroadcast(notifyIntent);
		}

		return bResult;
	}

    /**
     * Looks for this listener class among running services with this process's pid. A null list is
     * only logged; when the listener is not found, it disables and re-enables the component.
     */
    private void ensureCollectorRunning2() {
        ComponentName collectorComponent = new ComponentName(this,
        	NotificationMonitor.class);
        Log.v(TAG, "ensureCollectorRunning collectorComponent: " + collectorComponent);
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
        	Log.w(TAG, "ensureCollectorRunning() runningServices is NULL");
        } else 
        {
            boolean collectorRunning = false;
            for (ActivityManager.RunningServiceInfo service : runningServices) {
                if (collectorComponent.equals(service.service) && service.pid == android.os.Process.myPid()) {
                    collectorRunning = true;
                }
            }
            if (!collectorRunning) {
            Log.d(TAG, "ensureCollectorRunning: collector not running, reviving...");
    		toggleNotificationListenerService2();
            }
        }
    }

    /**
     * The order, disable then enable, leaves the component enabled. DONT_KILL_APP keeps this
     * process alive through both changes.
     */
    private void toggleNotificationListenerService2() {
        Log.d(TAG, "toggleNotificationListenerService() called");
		//reset notification listener
	    ComponentName thisComponent = new ComponentName(this, NotificationMonitor.class);
	    PackageManager pm = getPackageManager();
	    pm.setComponentEnabledSetting(thisComponent,
		    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	    pm.setComponentEnabledSetting(thisComponent,
		    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// The snapshot is refreshed before removedNotification is stored.
		refreshActiveNotifications();
		removedNotification = sbn;
	}
	
	/**
	 * Holds a single snapshot at index 0, adding a null placeholder the first time, so this method
	 * never grows the list past one entry. If the call returns null, slot 0 becomes null before
	 * .length throws, the count keeps its old value and the catch only prints the trace.
	 */
	private void refreshActiveNotifications() {
		try {
			// Keep the current snapshot of active notifications in the first slot.
			StatusBarNotification[] activeNotifications = this.getActiveNotifications();
			if (activeNotificationHistory.size() == 0) {
				activeNotificationHistory.add(null);
			}
			activeNotificationHistory.set(0, activeNotifications);
			activeNotificationCount = activeNotifications.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
