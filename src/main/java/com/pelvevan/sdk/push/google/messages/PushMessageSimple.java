/*
 * Shows a push as a plain notification with a title and message, following the same flow as the
 * big-text variant but without the expanded style. process() drops pushes whose id is not above
 * the id stored in GCMUtils, rejects an empty message, falls back to the app name for a missing
 * title, records the new message id, and posts a notification that opens the configured activity
 * with the message text attached.
 */
package com.pelvevan.sdk.push.google.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.objects.MessageSimple;
import com.pelvevan.sdk.push.GCMUtils;

public class PushMessageSimple implements IPushMessage {

    private static final String TAG = "AM_SimplePushMessage";

    private MessageSimple pushMessageSimple;

    private String title;
    private String message;
    private int messageId;

    public PushMessageSimple(MessageSimple pushMessage){

        if (pushMessage == null){
            AMLogger.e(TAG ,"PushMessage is null");
        }else {
            this.pushMessageSimple = pushMessage;
            this.title = pushMessageSimple.getTitle();
            this.message = pushMessageSimple.getMessage();
            this.messageId = pushMessageSimple.getMessageId();
        }
    }

    @Override
    public PushMessageType getType() {
        return pushMessageSimple.getType();
    }

    @Override
    public void process(Context context) {

        // compare messageId from push-json and messageId from preferences
        int messageIdFromPrefs = GCMUtils.getInstance().getMessageId();

        // Example: with 7 stored, ids 7 and below are ignored and 8 is shown, which also filters
        // out repeated deliveries.
        if (messageIdFromPrefs >= messageId){
            AMLogger.e(TAG ,"get message_id from json below message_id from preferences!");
        }else {

            // Returning here leaves the stored message id unchanged, so a later push with the same
            // id is not blocked.
            if (message == null || message.isEmpty()){
                AMLogger.e(TAG ,"Message is NULL. Don't show push notification");
                return;
            }

            if (title == null || title.isEmpty()){
                title = GCMUtils.getInstance().getApplicationName();
                AMLogger.e(TAG ,"Title is NULL. set default title");
            }

            //set messageId
            GCMUtils.getInstance().storeMessageId(messageId);

            int smallIcon = GCMUtils.getInstance().getIconId();
            Class pushActivity = GCMUtils.getInstance().getActivityClass();

            Intent intent = new Intent(context, pushActivity);

            intent.putExtra("kAMRichMediaPushAction", true);
            intent.putExtra("kAMRichMediaPushMessage", message);

            // Request code 0 with FLAG_UPDATE_CURRENT makes this PendingIntent the same one the
            // big-text variant uses for the same activity, so the newest push's extras replace the
            // earlier ones.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND
                                    | Notification.DEFAULT_VIBRATE
                                    | Notification.DEFAULT_LIGHTS)
                            ;

            builder.setContentIntent(contentIntent);

            AMLogger.i(TAG, "finish title: " +title + " message: " + message);

            // Example: a stored counter of 3 gives id 4, which is saved before posting so the next
            // notification gets 5 rather than replacing this one.
            int notificationId = GCMUtils.getInstance().getNotificationId()+1;
            //set notificationId
            GCMUtils.getInstance().storeNotificationId(notificationId);

            AMLogger.i(TAG, "title: " + title + " message: " + message + " notificationId: " + notificationId);
            mNotificationManager.notify(notificationId, builder.build());
        }
    }
}
