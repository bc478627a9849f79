/*
 * Turns an alarm's action into a notification that plays a sound and reopens FishingJoy when
 * tapped; any other action is ignored.
 */
package org.cocos2dx.FishGame;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Wrapper;

/**
 * Posts the reminder that pushNotification scheduled: "onlystart" only asks the player back,
 * "startandhint" also tells of the coins waiting.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * A fixed id means a newer reminder replaces one still showing instead of adding a second.
     */
    private static final int kReplayNotificationId = 27182818;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Wrapper.LogD("AlarmReceiver", "onReceive: " + action);
        int textId;
        if ("onlystart".equals(action)) {
            textId = R.string.strReplayAlarm;
        } else if ("startandhint".equals(action)) {
            textId = R.string.strReplayAlarmWithCoins;
        } else {
            // Unknown actions post nothing; StartTest checks this with the action "other".
            return;
        }

        Intent gameIntent = new Intent(context, FishingJoy.class);
        // A receiver's context is not an activity, so starting one needs a new task.
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, gameIntent, 0);

        String strName = context.getResources().getString(R.string.app_name);
        String strText = context.getResources().getString(textId);
        Notification notification = new Notification(R.drawable.icon, strText, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Auto-cancel removes the notification once the player taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, strName, strText, pi);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(kReplayNotificationId, notification);
    }
}
