package com.pelvevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.push.GCMUtils;
import com.pelvevan.sdk.push.PushService;
import com.pelvevan.sdk.richmedia.AMRichMedia;
import com.pelvevan.sdk.richmedia.RichMediaDownloader;

import adserver.AdServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the stand-in server on a free port, points the SDK at it and starts each test with fresh
 * SDK singletons, as a new process would.
 */
public abstract class SdkTestCase {

    protected static final String API_KEY = "slugterra-api-key";
    protected AdServer server;

    @Before
    public void startServer() throws Exception {
        ShadowLog.stream = System.out;
        PelveVanSdk.enableSDKLogging();
        for (Class<?> singleton : new Class<?>[]{PelveVanSdk.class, AMUtils.class, AMRichMedia.class,
                PushService.class, GCMUtils.class, RichMediaDownloader.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new AdServer(0, API_KEY, Paths.get("stubs/server"));
        System.setProperty("pelvevan.server", server.url());
    }

    @After
    public void stopServer() {
        if (AMUtils.getInstance().getContext() != null)
            PelveVanSdk.onDestroy();
        System.clearProperty("pelvevan.server");
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** An activity of the app, set as the SDK's context as the app does first. */
    protected static Activity host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PelveVanSdk.setContext(activity);
        return activity;
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    protected boolean called(String method) {
        return server.calls.stream().anyMatch(line -> line.startsWith(method + " "));
    }
}
