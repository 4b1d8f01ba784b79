/*
 * Handles the boot-completed broadcast and ignores any other action. If GalveVikService is not
 * among the running services, it queues a task that starts it. On every boot it also schedules a
 * one-shot wake-up alarm that broadcasts to PlayReceiver one day after the last recorded watch
 * sync.
 */
package com.galvevik.dountapp.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.List;

public class bootReceiver extends BroadcastReceiver {


    /**
     * Bound to the looper of the thread that creates the receiver; posted tasks run on that looper
     * later, not inside onReceive.
     */
    private Handler handler = new Handler();
    private UserPreferences syncSchedule =null;

    class StartServiceTask implements Runnable {
        Context context;
        int delay;
        StartServiceTask(Context context, int delay) {
            this.context = context;
            this.delay = delay;
        }

        @Override
        public void run() {
            Intent intent = new Intent(context, GalveVikService.class);
            context.startService(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            //如果当前服务没有启动，就启动
            if(!isServiceRunning(context)){
                handler.post(new StartServiceTask(context, 1000*60));
            }
            //设置同步提醒闹铃
            scheduleSyncAlarm(context);
        }
    }


    private void scheduleSyncAlarm(Context context){
        try {
            syncSchedule = new UserPreferences(context);
            long lastTime = syncSchedule.getLastWatchSyncTime();
            //get broadcast to PlayReceiver firstly

            String msg = "play_notification";
            Intent in1 = new Intent(context, PlayReceiver.class);
            in1.putExtra("msg", msg);

            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each boot,
            // so a new set replaces an earlier pending alarm instead of adding one; FLAG_IMMUTABLE
            // is required when targeting Android 12 and later.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                    in1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


            // Trigger time is the last sync plus 3600*24*1000 = 86,400,000 ms; a last sync at
            // 1,000,000 ms gives 87,400,000 ms, and a time already past fires right away.
            am.set(AlarmManager.RTC_WAKEUP, (lastTime + 3600 * 24 * 1000), sender);
        }catch(Exception e){
            // Any failure here is only logged, so the boot handling still returns normally.
            FileLogger.getInstance().log("setAlarmforSyncNotification", e.getMessage());
        }

    }

    /**
     *  判断某个服务是否正在运行的方法
     * @param mContext
     * @return true 代表正在运行
     */
    private boolean isServiceRunning(Context mContext) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList=activityManager.getRunningServices(Integer.MAX_VALUE);
        // An empty list returns false before the scan.
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {
            // This matches on a hard-coded class name string. If GalveVikService is moved or renamed
            // without updating the string, the check never matches.
            if (serviceList.get(i).service.getClassName().equals("com.galvevik.dountapp.service.GalveVikService")) {
                isRunning=true;
                break;
            }
        }
        return isRunning;
    }
}
