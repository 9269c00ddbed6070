/*
 * Shows a push as an expandable big-text notification, skipping any push whose message id is not
 * greater than the last id stored by GCMUtils. The constructor copies the fields from the parsed
 * MessageBigText. process() then checks the id, requires a message, fills missing titles with the
 * app name, stores the new message id, and posts a notification that opens the configured
 * activity. Notification ids come from a counter in GCMUtils that is increased and stored on each
 * post, so successive pushes get distinct ids.
 */
package com.pelvevan.sdk.push.google.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.objects.MessageBigText;
import com.pelvevan.sdk.push.GCMUtils;

public class PushMessageBigText implements IPushMessage {

    private static final String TAG = "AM_BigTextPushMessage";

    private MessageBigText bigTextPushMessage;

    private String title;
    private String message;
    private int messageId;
    private String bigTitle;
    private String bigMessage;

    public PushMessageBigText(MessageBigText pushMessage){
        if (pushMessage == null){
            AMLogger.e(TAG ,"PushMessage is null!");
        }else {
            this.bigTextPushMessage = pushMessage;
            this.title = bigTextPushMessage.getTitle();
            this.message = bigTextPushMessage.getMessage();
            this.messageId = bigTextPushMessage.getMessageId();
            this.bigTitle = bigTextPushMessage.getBigTitle();
            this.bigMessage = bigTextPushMessage.getBigMessage();
        }
    }

    @Override
    public PushMessageType getType() {
        return bigTextPushMessage.getType();
    }

    @Override
    public void process(Context context) {

        // compare messageId from push-json and messageId from preferences
        int messageIdFromPrefs = GCMUtils.getInstance().getMessageId();

        // Example: with 7 stored, a push carrying id 7 or 5 is dropped and one carrying 8 is
        // shown, so a repeated delivery of the same push is also ignored.
        if (messageIdFromPrefs >= messageId){
            AMLogger.e(TAG ,"get message_id from json below message_id from preferences!");
        }else {

            // An empty message stops processing before the stored message id is updated, so a
            // later push with the same id can still be shown.
            if (message == null || message.isEmpty()){
                AMLogger.e(TAG ,"Message is NULL. Don't show push notification");
                return;
            }

            if (title == null || title.isEmpty()){
                title = GCMUtils.getInstance().getApplicationName();
                AMLogger.e(TAG ,"Title is NULL. set default title");
            }

            // The expanded view has its own title, so it falls back to the app name separately
            // from the collapsed title.
            if (bigTitle == null || bigTitle.isEmpty()){
                bigTitle = GCMUtils.getInstance().getApplicationName();
                AMLogger.e(TAG ,"BigTitle is NULL. set default bigTitle");
            }

            //set messageId
            GCMUtils.getInstance().storeMessageId(messageId);

            int smallIcon = GCMUtils.getInstance().getIconId();
            Class pushActivity = GCMUtils.getInstance().getActivityClass();

            Intent intent = new Intent(context, pushActivity);

            // The activity receives a flag marking it as opened from a push plus the short message
            // text; the big message is not passed along.
            intent.putExtra("kAMRichMediaPushAction", true);
            intent.putExtra("kAMRichMediaPushMessage", message);

            // Request code 0 with FLAG_UPDATE_CURRENT means pushes for the same activity share one
            // PendingIntent whose extras are replaced by the newest push, so tapping an older
            // notification delivers the latest message.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Style
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bigMessage);
            bigTextStyle.setBigContentTitle(bigTitle);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setStyle(bigTextStyle)
                            .setDefaults(Notification.DEFAULT_SOUND
                                    | Notification.DEFAULT_VIBRATE
                            | Notification.DEFAULT_LIGHTS)
                            ;

            builder.setContentIntent(contentIntent);

            // Example: a stored counter of 3 gives notification id 4, which is stored before
            // posting so the next push uses 5.
            int notificationId = GCMUtils.getInstance().getNotificationId()+1;

            //set notificationId
            GCMUtils.getInstance().storeNotificationId(notificationId);

            AMLogger.i(TAG, "title: " + title + " message: " + message + " notificationId: " + notificationId);
            mNotificationManager.notify(notificationId, builder.build());
        }
    }
}
