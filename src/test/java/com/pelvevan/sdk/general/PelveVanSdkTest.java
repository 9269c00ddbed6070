/*
 * Checks the SDK's general calls against the test server. Configure tracks the install once and
 * records it in preferences, and a refused signature leaves that record unset. setContext accepts
 * only activities. Device and app facts come from the Robolectric environment, and the digest and
 * logging switches behave as the assertions show.
 */
package com.pelvevan.sdk.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.pelvevan.SdkTestCase;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PelveVanSdkTest extends SdkTestCase {

    /**
     * Reads the flag the SDK sets after a successful richmedia.trackInstalls; false when the file
     * or key is absent.
     */
    private static boolean tracked(Activity activity) {
        return activity.getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE)
                .getBoolean("kAMTrackInstallKey", false);
    }

    @Test
    public void configureTracksTheInstallOnceSigned() throws Exception {
        Activity activity = host();
        PelveVanSdk.configure("slugterra-app", API_KEY);
        await(() -> tracked(activity));
        // The first recorded call is the tracking one, logged as method, then appId, then the
        // params JSON.
        String call = server.calls.get(0);
        assertTrue(call, call.startsWith("richmedia.trackInstalls appId=slugterra-app "));
        for (String param : new String[]{"\"deviceType\":\"phone\"", "\"sdkVersion\":\"0.0.4\"",
                "\"appVersion\":\"1.0\"", "\"openUdid\":\"" + PelveVanSdk.getOpenUDID() + "\"", "\"uid\""})
            assertTrue(call, call.contains(param));

        // A second configure finds the flag set, logs so and sends nothing, so the server still
        // holds exactly one call.
        PelveVanSdk.configure("slugterra-app", API_KEY);
        await(() -> logged("AM_PelveVanSdk", "isTrackInstall true!"));
        assertEquals(1, server.calls.size());
    }

    @Test
    public void aRefusedTrackingLeavesTheFlagUnset() throws Exception {
        Activity activity = host();
        PelveVanSdk.configure("slugterra-app", "not-the-api-key");
        // A wrong api key makes the server answer with an error, which the SDK logs instead of
        // setting the flag.
        await(() -> logged("AM_PelveVanSdk", "richmedia.trackInstalls() with error"));
        assertTrue(server.calls.get(0).contains("error"));
        assertFalse(tracked(activity));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aContextThatIsNoActivityIsRefused() {
        PelveVanSdk.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        Activity activity = host();
        // The UUID is derived from ANDROID_ID: the md5 of the name-based UUID of its bytes, 32 hex
        // characters split 8-4-4-4-12 with dashes.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String hash = PelveVanSdk.md5(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes()).toString());
        assertEquals(hash.substring(0, 8) + "-" + hash.substring(8, 12) + "-" + hash.substring(12, 16) + "-"
                + hash.substring(16, 20) + "-" + hash.substring(20), PelveVanSdk.getUUID());
        // The open UDID only has to be hex grouped in the UUID shape, since it is not derived from
        // a value set here.
        assertTrue(PelveVanSdk.getOpenUDID().matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
        // These follow from the default Robolectric device and the test app: a normal screen,
        // version name 1.0 with code 1, and locale en_US.
        assertEquals("phone", PelveVanSdk.getDeviceType());
        assertEquals("1.0", PelveVanSdk.getAppVersion());
        assertEquals(1, PelveVanSdk.getAppVersionCode());
        assertEquals("0.0.4", PelveVanSdk.getSdkVersion());
        assertEquals("en_US", PelveVanSdk.getLanguageCode());
        File cache = new File(PelveVanSdk.getCacheDirectory());
        assertTrue(cache.isDirectory());
        assertEquals("pelvevanSdkCache", cache.getName());
        // the advertising id is looked up off the main thread, as track() does
        ExecutorService background = Executors.newSingleThreadExecutor();
        // Robolectric has no Play Services, so there is no advertising id and limit tracking reads
        // false.
        assertNull(background.submit(PelveVanSdk::getAdvID).get());
        assertFalse(background.submit(PelveVanSdk::isLimitAdTracking).get());
    }

    @Test
    public void aLargeScreenIsATablet() {
        // The qualifier is set before the activity is built, so the context the SDK receives
        // carries the large screen size.
        RuntimeEnvironment.setQualifiers("large");
        host();
        assertEquals("tablet", PelveVanSdk.getDeviceType());
    }

    @Test
    public void hashesAreTheRealDigestsInLowercaseHex() {
        // Known digests of "abc" for MD5 and SHA-1, in lowercase hex with leading zeros of each
        // byte kept.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PelveVanSdk.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", PelveVanSdk.sha1("abc"));
    }

    @Test
    public void loggingSwitchesOnAndOffForEveryTag() {
        // The log is cleared first so that only lines written here count; disabling must silence
        // both d and e for any tag.
        ShadowLog.clear();
        PelveVanSdk.disableSDKLogging();
        AMLogger.d("AM_Any", "hidden");
        AMLogger.e("AM_Other", "hidden");
        assertTrue(ShadowLog.getLogs().isEmpty());
        PelveVanSdk.enableSDKLogging();
        AMLogger.d("AM_Any", "shown");
        AMLogger.e("AM_Other", "shown");
        assertTrue(logged("AM_Any", "shown") && logged("AM_Other", "shown"));
    }
}
