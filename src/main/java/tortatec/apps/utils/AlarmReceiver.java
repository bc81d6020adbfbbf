/*
 * setAlarm hands AlarmManager a repeating broadcast aimed back at this receiver, first due a day
 * later, and each delivery runs onReceive, which makes sure the reminder channel exists and posts
 * one auto-cancelling notification whose tap opens MainActivity.
 */
package tortatec.apps.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import tortatec.apps.quickcleanfree.MainActivity;
import tortatec.apps.quickcleanfree.R;

/**
 * Daily reminder: setAlarm schedules it, and onReceive posts a notification that opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "reminder";

    public void setAlarm(Context context) {
        // Same request code and same explicit intent on every call, so a second setAlarm replaces
        // the existing alarm rather than adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact, so the system may batch or shift each delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one whose id already exists does not add a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Fixed id 1, so a new reminder replaces any still shown.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_delete)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder))
                .setContentIntent(openApp).setAutoCancel(true).build());
    }
}
