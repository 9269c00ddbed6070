/*
 * Tests push registration and delivery. With Play Services shadowed as present, startSession
 * registers and sends the token to the server; without them, a dialog shows and nothing is sent.
 * Pushes are broadcast as the OS would, handed to GcmIntentService by deliver(), and checked in
 * the NotificationManager shadow. Pushes with an old id, an empty message or an unknown type are
 * followed through their log lines, since they post nothing.
 */
package com.pelvevan.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.pelvevan.SdkTestCase;
import com.pelvevan.dummy.MainActivity;
import com.pelvevan.sdk.push.gcm.GcmIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest extends SdkTestCase {

    /** A device with Play Services, which Robolectric lacks. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesPresent {
        /**
         * Both overloads answer SUCCESS, so Play Services read as available whichever form is
         * called.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Robolectric's application, used to send broadcasts, read started services and reach the
     * notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private long registrations() {
        // Counts the registerForRemoteNotifications calls the server recorded, one per token
        // upload.
        return server.calls.stream().filter(call -> call.startsWith("registerForRemoteNotifications")).count();
    }

    /** The OS's part: the receiver's broadcast, then the service it started. */
    private void deliver() {
        // Idling the main looper runs the receiver, which starts GcmIntentService. Robolectric
        // only records that start, so the service is built and started by hand with the recorded
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    private void push(String json) {
        // The payload travels as JSON in the showNotification extra of a c2dm RECEIVE broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("showNotification", json));
        deliver();
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void startSessionRegistersAndSendsTheTokenThenReusesIt() throws Exception {
        host();
        // The third argument is the sender id, which appears as the prefix of the token.
        PushService.getInstance().startSession("slugterra-app", API_KEY, "123456789012");
        await(() -> registrations() == 1);
        String token = GCMUtils.getInstance().getRegistrationId();
        assertTrue(token, token.startsWith("123456789012:com.pelvevan.slugterra:"));
        String call = server.calls.get(0);
        for (String param : new String[]{"appId=slugterra-app", "\"token\":\"" + token + "\"", "\"test\":\"0\"",
                "\"app_version\":\"1.0\"", "\"sdk_version\":\"0.0.4\"", "\"lang_code\":\"en_US\"", "\"timezone_name\""})
            assertTrue(call, call.contains(param));

        // A second session reuses the saved token and sends it to the server again.
        PushService.getInstance().startSession("slugterra-app", API_KEY, "123456789012");
        await(() -> registrations() == 2);
        assertTrue(server.calls.get(1).contains("\"token\":\"" + token + "\""));
    }

    @Test
    public void emptyIdsAreRefused() {
        host();
        // Each row empties one of app id, api key and sender id; each row must throw
        // NullPointerException.
        String[][] ids = {{"", API_KEY, "1"}, {"slugterra-app", "", "1"}, {"slugterra-app", API_KEY, ""}};
        for (String[] refused : ids) {
            try {
                PushService.getInstance().startSession(refused[0], refused[1], refused[2]);
                fail("accepted " + String.join(",", refused));
            } catch (NullPointerException expected) {
            }
        }
    }

    @Test
    public void withoutPlayServicesTheirDialogShowsAndNothingRegisters() throws Exception {
        host();
        PushService.getInstance().startSession("slugterra-app", API_KEY, "123456789012");
        // Without the shadow, Robolectric reports Play Services as missing. The error dialog
        // shows, and no token is made or sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", GCMUtils.getInstance().getRegistrationId());
        assertEquals(0, registrations());
    }

    @Test
    public void aPushBecomesANotificationThatOpensTheApp() throws Exception {
        // A simple push keeps its title and message. Tapping it opens MainActivity, with the push
        // flag and the message as extras.
        push("{\"type\":\"simple\",\"title\":\"Hello\",\"message\":\"World\",\"message_id\":5}");
        await(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("kAMRichMediaPushAction", false));
        assertEquals("World", open.getStringExtra("kAMRichMediaPushMessage"));

        push("{\"type\":\"bigtext\",\"message\":\"Short\",\"big_message\":\"A longer text\",\"message_id\":6}");
        await(() -> notifications().size() == 2);
        // The order of notifications isn't relied on, so the bigtext one is found by its short
        // text.
        Notification bigText = notifications().get(0).extras.getString(Notification.EXTRA_TEXT).equals("Short")
                ? notifications().get(0) : notifications().get(1);
        // With no title in the payload, the title falls back to Slugterra in both the collapsed
        // and the expanded view.
        assertEquals("Slugterra", bigText.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Slugterra", bigText.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("A longer text", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void oldEmptyAndUnknownPushesShowNothing() throws Exception {
        // Each later case is awaited through its log line because it posts nothing; the count of
        // one at the end shows none of the three added a notification.
        push("{\"type\":\"simple\",\"message\":\"First\",\"message_id\":5}");
        await(() -> notifications().size() == 1);
        // The same message_id as the last shown push: ids that aren't above the saved one are
        // dropped.
        push("{\"type\":\"simple\",\"message\":\"Again\",\"message_id\":5}");
        await(() -> logged("AM_SimplePushMessage", "below message_id from preferences"));
        // An empty message is treated as none.
        push("{\"type\":\"bigtext\",\"message\":\"\",\"message_id\":7}");
        await(() -> logged("AM_BigTextPushMessage", "Message is NULL"));
        // An unknown type reads as null, so no push message is made.
        push("{\"type\":\"video\",\"message\":\"Unknown\",\"message_id\":8}");
        await(() -> logged("AM_GcmIntentService", "push message is null"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aTestSessionShowsTheTestMessage() throws Exception {
        host();
        // The test session leads to a started service, which deliver() then runs.
        PushService.getInstance().startTestSession(1);
        deliver();
        await(() -> notifications().size() == 1);
        assertEquals("Test message for empty", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Slugterra", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
