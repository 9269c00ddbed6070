/*
 * Launches MainActivity through a full Robolectric lifecycle and waits for four things: the server
 * has seen both install tracking and the banner request, all four banner images are in the SDK
 * cache, the install flag is saved, and the chooser script is cached. It then runs pause, stop and
 * destroy, so onDestroy's teardown is exercised too.
 */
package com.pelvevan.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvevan.SdkTestCase;
import com.pelvevan.sdk.general.PelveVanSdk;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start against the stand-in server: README's run command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SdkTestCase {

    @Test
    public void startTracksTheInstallAndCachesTheBanners() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("com.pelvevan.slugterra", activity.getPackageName());

        File cache = new File(PelveVanSdk.getCacheDirectory());
        // Each of banners 101 and 102 gets a portrait and a landscape file, named
        // id_orientation_.png.
        String[] images = {"101_portrait_.png", "101_landscape_.png", "102_portrait_.png", "102_landscape_.png"};
        await(() -> called("richmedia.trackInstalls") && called("richmedia.getBanners")
                && java.util.Arrays.stream(images).allMatch(name -> new File(cache, name).isFile()));
        // The install flag is written only after the tracking reply is handled, so it needs its
        // own wait.
        await(() -> activity.getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE)
                .getBoolean("kAMTrackInstallKey", false));
        assertTrue(activity.getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE)
                .getString("kAMRichMediaCacheJSFunctionKey", "").contains("chooseBannerFunc"));
        controller.pause().stop().destroy();
    }
}
