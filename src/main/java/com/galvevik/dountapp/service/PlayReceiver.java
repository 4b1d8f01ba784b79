/*
 * Shows a daily sync reminder and re-arms itself. On a broadcast whose "msg" extra is
 * "play_notification" it posts a reminder that opens StartLogoActivity when tapped, then schedules
 * the same broadcast to this receiver one day later through AlarmManager.
 */
package com.galvevik.dountapp.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.startup.StartLogoActivity;

import java.util.Calendar;

public class PlayReceiver extends BroadcastReceiver{

    final int notificationId = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        // Requires the intent to carry extras with a "msg" entry; without them, this line or the
        // equals call below throws.
        Object msg = bundle.get("msg");

        if(msg.equals("play_notification")){

            NotificationManager manager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //直接開啟app內
            Intent startIntent = new Intent(context, StartLogoActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing StartLogoActivity at the top of the
            // stack rather than stacking a new one.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from API 26; creating an existing channel again keeps its
                // current settings.
                manager.createNotificationChannel(new NotificationChannel("remember_sync", "Sync reminder", NotificationManager.IMPORTANCE_DEFAULT));
            }

            Notification notification = new NotificationCompat.Builder(context.getApplicationContext(), "remember_sync")
                    .setSmallIcon(R.drawable.ic_notification) //設置狀態列中的小圖示，圖片越透明，顯示時會越白
                    .setContentTitle("GalveVik") //設置下拉清單裡的標題
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.remember_sync)))
                    .setContentText(context.getString(R.string.remember_sync))
                    .setContentIntent(contentIntent)
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL; //在通知出現後，點擊通知後通知可自動消失
            // The fixed id means each day's reminder replaces the previous one.
            manager.notify(notificationId, notification);

            long triggerTime = Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_DAY;

            Intent intentRepeat = new Intent(context, PlayReceiver.class);
            intentRepeat.putExtra("msg", "play_notification");
            // Same request code and an equal intent, so this PendingIntent matches the earlier one
            // and the new alarm replaces any pending one.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentRepeat, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // set is one-shot, so the reminder repeats only because each delivery schedules the
            // next.
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        }
    }
}
