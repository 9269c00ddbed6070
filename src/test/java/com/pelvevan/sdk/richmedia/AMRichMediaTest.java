/*
 * Tests the rich media flow end to end against the test server. A session caches banner data and
 * downloads the images; show() loads the chooser script into a WebView; the script's alert names a
 * banner; and AMRichMediaActivity shows it and reports close and tap through the completion
 * listener. Robolectric's WebView runs no script, so runChooserScript evaluates the loaded
 * javascript: URL with the org.mozilla.javascript engine and feeds its alert back through the
 * WebChromeClient. Events are kept as text, so sequences can be compared.
 */
package com.pelvevan.sdk.richmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pelvevan.SdkTestCase;
import com.pelvevan.sdk.general.PelveVanSdk;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AMRichMediaTest extends SdkTestCase {

    /**
     * A thread-safe list, since callbacks and the awaiting test thread both touch it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records each callback: "showing" when the banner screen starts, and completion with its
     * success and cancelled flags.
     */
    private final AMRichMedia.AMRichMediaCompletionListener listener = new AMRichMedia.AMRichMediaCompletionListener() {
        @Override
        public void showing() {
            events.add("showing");
        }

        @Override
        public void completion(boolean success, boolean cancelled) {
            events.add("completion " + success + " " + cancelled);
        }
    };
    private Activity host;

    /**
     * Cached files are named by content id and orientation, e.g. 101_portrait_.png, inside the SDK
     * cache directory.
     */
    private File cached(String name) {
        return new File(PelveVanSdk.getCacheDirectory(), name);
    }

    /** The app's calls: context, configure, then a rich media session with these options. */
    private void startSession(Map<String, Object> options) {
        // host() sets the activity as the SDK context before configure and the session use it.
        host = host();
        PelveVanSdk.configure("slugterra-app", API_KEY);
        AMRichMedia.getInstance().startSessionWithOptions(options);
    }

    private void startSessionWithImages() throws Exception {
        startSessionWithImages(null);
    }

    private void startSessionWithImages(Map<String, Object> options) throws Exception {
        startSession(options);
        // Waits for both orientations of banners 101 and 102, which the session downloads when no
        // orientation option limits it.
        await(() -> Arrays.stream(new String[]{"101_portrait_.png", "101_landscape_.png", "102_portrait_.png",
                "102_landscape_.png"}).allMatch(name -> cached(name).isFile()));
    }

    private static WebView webView() throws Exception {
        // Read by reflection because the WebView is a non-public field of the singleton.
        Field field = AMRichMedia.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(AMRichMedia.getInstance());
    }

    /** What a browser does with the script loaded into the WebView: runs it and reports its alert. */
    private void runChooserScript() throws Exception {
        WebView webView = webView();
        // The SDK loads the script as a javascript: URL, and the shadow only records it.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String script = shadowOf(webView).getLastLoadedUrl().substring("javascript:".length());
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        String alerted;
        try {
            js.setOptimizationLevel(-1);
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            Scriptable scope = js.initStandardObjects();
            // A global alert stores its message, so the banner the script picks can be read after
            // it runs.
            js.evaluateString(scope, "var alerted; function alert(message) { alerted = message; }", "alert", 1, null);
            js.evaluateString(scope, script, "javascript", 1, null);
            // If the script never alerts, alerted is undefined and becomes the string "undefined".
            alerted = org.mozilla.javascript.Context.toString(scope.get("alerted", scope));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        alert(alerted);
    }

    private static void alert(String message) throws Exception {
        WebView webView = webView();
        // The message reaches the SDK through its WebChromeClient, as in a real WebView; the
        // JsResult callback does nothing.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, null, message, new JsResult(result -> { }));
    }

    /** show() through to the banner screen's intent. */
    private Intent showBanner() throws Exception {
        // The chosen banner's screen is started for result from the host activity, so its intent
        // is read from the host's shadow.
        AMRichMedia.getInstance().show(listener);
        runChooserScript();
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private static ImageView image(Activity activity, int index) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // Under the content view, two nested layouts hold the images: index 0 is the banner and
        // index 1 is the close button.
        return (ImageView) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void aSessionCachesTheBannersAndDownloadsTheImagesOfItsOrientation() throws Exception {
        Map<String, Object> options = new HashMap<>();
        // Portrait only, so no landscape file may appear.
        options.put(AMRichMedia.kAMRichMediaOptionOrientationKey, AMRichMedia.kAMRichMediaOptionOrientationPortrait);
        startSession(options);
        await(() -> cached("101_portrait_.png").isFile() && cached("102_portrait_.png").isFile());
        assertFalse(cached("101_landscape_.png").exists());
        // The portrait test image is 400 pixels high.
        assertEquals(400, BitmapFactory.decodeFile(cached("101_portrait_.png").getPath()).getHeight());
        SharedPreferences cache = host.getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE);
        // The banner JSON and the chooser function are both cached in preferences for later shows.
        assertTrue(cache.getString("kAMRichMediaCacheBannersKey", "").contains("\"orientation\":\"portrait\""));
        assertTrue(cache.getString("kAMRichMediaCacheJSFunctionKey", "").contains("chooseBannerFunc"));
    }

    @Test
    public void aPartlyDownloadedImageIsResumedWithRange() throws Exception {
        // The SDK context is set before the cache path is asked for.
        host = host();
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/portrait.png"));
        // A .tmp file with the first 1000 bytes is left as an interrupted download; resuming must
        // append the rest, so that the whole 240 by 400 PNG decodes.
        Files.write(cached("101_portrait_.tmp").toPath(), Arrays.copyOf(png, 1000));
        Map<String, Object> options = new HashMap<>();
        options.put(AMRichMedia.kAMRichMediaOptionOrientationKey, AMRichMedia.kAMRichMediaOptionOrientationPortrait);
        startSession(options);
        await(() -> cached("101_portrait_.png").isFile());
        Bitmap image = BitmapFactory.decodeFile(cached("101_portrait_.png").getPath());
        assertEquals(240, image.getWidth());
        assertEquals(400, image.getHeight());
    }

    @Test
    public void showOpensTheChosenBannerAndLogsTheShow() throws Exception {
        Map<String, Object> noTimeLimit = new HashMap<>();
        // A limit of 0 keeps no wait between shows; other tests keep the default, which refuses a
        // show soon after the last one ended.
        noTimeLimit.put(AMRichMedia.kAMRichmediaOptionTimeLimitKey, 0L);
        startSessionWithImages(noTimeLimit);
        Intent intent = showBanner();
        assertEquals(AMRichMediaActivity.class.getName(), intent.getComponent().getClassName());
        // Banner 101 is the one the script picks from this cache, passed to the screen together
        // with its image extension.
        assertEquals(101, intent.getIntExtra(AMRichMediaActivity.CONTENT_ID_KEY, 0));
        assertEquals("png", intent.getStringExtra(AMRichMediaActivity.EXTENSION_KEY));
        assertEquals(Arrays.asList("showing"), events);
        assertTrue(host.getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE)
                .getStringSet("kAMRichMediaShownBannersKey", null).contains("101"));
        // The show count is sent later; the server's log line for it ends with the count returned.
        await(() -> called("richmedia.updateShowsCount"));
        assertTrue(server.calls.stream().anyMatch(call -> call.startsWith("richmedia.updateShowsCount")
                && call.contains("\"bannerContentId\":\"101\"") && call.endsWith("-> 1")));

        // While the first show is still marked as showing, another show ends at once with failure.
        AMRichMedia.getInstance().show(listener);
        assertEquals("already showing", "completion false false", events.get(1));
    }

    @Test
    public void showRefusesWhenNotStartedOrWhenThePingFails() throws Exception {
        host();
        // Before any session, show fails at once.
        AMRichMedia.getInstance().show(listener);
        assertEquals(Arrays.asList("completion false false"), events);

        startSessionWithImages();
        // Tearing down and starting again with a wrong key makes the ping before the show fail, so
        // show completes with failure.
        PelveVanSdk.onDestroy();
        AMRichMedia.getInstance().startSession("slugterra-app", "not-the-api-key");
        AMRichMedia.getInstance().show(listener);
        await(() -> events.size() == 2);
        assertTrue(called("richmedia.ping"));
        assertEquals("completion false false", events.get(1));
    }

    @Test
    public void anIntegerTimeLimitIsHeldAsGiven() throws Exception {
        Map<String, Object> noTimeLimit = new HashMap<>();
        // An Integer 0, unlike the Long above, must be taken as the same limit.
        noTimeLimit.put(AMRichMedia.kAMRichmediaOptionTimeLimitKey, 0);
        startSessionWithImages(noTimeLimit);
        showBanner();
        // Clearing the showing flag by hand lets a second show reach its ping, the second ping the
        // server logs.
        AMRichMedia.getInstance().setIsShowing(false);
        AMRichMedia.getInstance().show(listener);
        assertEquals(Arrays.asList("showing"), events);
        await(() -> server.calls.stream().filter(call -> call.startsWith("richmedia.ping")).count() == 2);
    }

    @Test
    public void showEndsWhenNoBannerIsCachedOrThePingCannotBeSent() throws Exception {
        host = host();
        // With the server stopped and nothing cached, show fails at once. After a banner entry is
        // written to the cache, show gets as far as the ping, which can't be sent, and then fails.
        server.stop();
        AMRichMedia.getInstance().startSession("slugterra-app", API_KEY);
        AMRichMedia.getInstance().show(listener);
        assertEquals(Arrays.asList("completion false false"), events);

        host.getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE).edit()
                .putString("kAMRichMediaCacheBannersKey", "[{\"bannerContentId\":101}]").commit();
        AMRichMedia.getInstance().show(listener);
        await(() -> events.size() == 2);
        assertEquals("completion false false", events.get(1));
    }

    @Test
    public void aPickWithoutABannerOrWithoutItsImagesEndsTheShow() throws Exception {
        startSessionWithImages();
        AMRichMedia.getInstance().show(listener);
        // An alert of "null" names no banner, so the show ends with failure.
        alert("null");
        assertEquals(Arrays.asList("completion false false"), events);

        // Deleting every cached image leaves the picked banner without images.
        for (File image : new File(PelveVanSdk.getCacheDirectory()).listFiles())
            assertTrue(image.delete());
        runChooserScript();
        assertEquals(Arrays.asList("completion false false", "completion false false"), events);
        // A failed pick also clears the showing flag, so later shows aren't blocked.
        assertFalse(AMRichMedia.getInstance().isShowing());
    }

    @Test
    public void shownAndClickedBannersReachThePreferencesFile() throws Exception {
        host = host();
        for (int id : new int[]{101, 102}) {
            // Marking both banners shown and clicked must reach the preferences file on disk.
            AMRichMedia.getInstance().setIsBannerShown(id);
            AMRichMedia.getInstance().setIsBannerClicked(id);
        }
        String saved = new String(Files.readAllBytes(new File(host.getDataDir(), "shared_prefs/AMRichMediaKey.xml").toPath()));
        // "102" occurring twice splits the file into three parts: once in the shown set and once
        // in the clicked set.
        assertEquals(saved, 3, saved.split("<string>102</string>").length);
    }

    @Test
    public void countsTheServerRefusedAreSentAgainOnceEach() throws Exception {
        host = host();
        // With a wrong key, the server refuses every count call.
        PelveVanSdk.configure("slugterra-app", "not-the-api-key");
        AMRichMediaLogger logger = new AMRichMediaLogger();
        // Holds the call count just before sync; it is set inside the thread and read after join.
        int[] before = new int[1];
        // off the main thread, as the SDK logs
        Thread counts = new Thread(() -> {
            logger.logShowing(101, "en");
            logger.logClick(101, "en");
            logger.logShowing(102, "en");
            logger.logClick(102, "en");
            before[0] = server.calls.size();
            // sync resends the refused counts. One more call per banner per kind shows that none
            // is dropped or sent twice.
            logger.sync();
        });
        counts.start();
        counts.join();
        // Only the calls made by sync are counted.
        List<String> last = server.calls.subList(before[0], server.calls.size());
        assertEquals(2, last.stream().filter(call -> call.startsWith("richmedia.updateShowsCount")).count());
        assertEquals(2, last.stream().filter(call -> call.startsWith("richmedia.updateClicksCount")).count());
    }

    @Test
    public void destroyReleasesTheWebViewAndTheNextSessionMakesOneOnItsActivity() throws Exception {
        startSession(null);
        WebView first = webView();
        PelveVanSdk.onDestroy();
        // onDestroy destroys the session's WebView.
        assertTrue(shadowOf(first).wasDestroyCalled());
        Activity next = host();
        AMRichMedia.getInstance().startSession("slugterra-app", API_KEY);
        // The new WebView is built on the activity most recently set as context.
        assertEquals(next, webView().getContext());
    }

    @Test
    public void closingTheBannerEndsTheShowingAndTheTimeLimitHoldsTheNext() throws Exception {
        startSessionWithImages();
        ActivityController<AMRichMediaActivity> controller = Robolectric.buildActivity(AMRichMediaActivity.class, showBanner()).setup();
        AMRichMediaActivity banner = controller.get();
        // In portrait, the banner shows the portrait image, 400 high; after the turn to landscape,
        // the landscape image, 400 wide, replaces it.
        Bitmap portrait = ((BitmapDrawable) image(banner, 0).getDrawable()).getBitmap();
        assertEquals(400, portrait.getHeight());
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(400, ((BitmapDrawable) image(banner, 0).getDrawable()).getBitmap().getWidth());

        // The close button finishes the screen and reports success, with cancelled false.
        image(banner, 1).performClick();
        await(() -> events.size() == 2);
        assertEquals("completion true false", events.get(1));
        assertTrue(banner.isFinishing());
        assertFalse(AMRichMedia.getInstance().isShowing());

        AMRichMedia.getInstance().show(listener);
        // The time limit counts from the close, so an immediate show is refused.
        assertEquals("inside the time limit", "completion false false", events.get(2));
    }

    @Test
    public void backClosesTheBanner() throws Exception {
        startSessionWithImages();
        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, showBanner()).setup().get();
        // Back acts as the close button.
        banner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> events.size() == 2);
        assertEquals("completion true false", events.get(1));
    }

    @Test
    public void tappingTheImageOpensTheInstalledAppAndLogsTheClick() throws Exception {
        startSessionWithImages();
        // A launcher activity for the banner's target package makes that app look installed.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.pelvevan.mashagame";
        launcher.activityInfo.name = "com.pelvevan.mashagame.Main";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.pelvevan.mashagame"), launcher);
        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, showBanner()).setup().get();

        image(banner, 0).performClick();
        await(() -> events.size() == 2 && called("richmedia.updateClicksCount"));
        // A tap reports success with the second flag true, records the click, and starts the
        // target app's launcher.
        assertEquals("completion true true", events.get(1));
        assertTrue(host.getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE)
                .getStringSet("kAMRichMediaClickedBannersKey", null).contains("101"));
        assertEquals("com.pelvevan.mashagame", shadowOf(host).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void tappingTheImageOfAnAppNotInstalledOpensTheRedirect() throws Exception {
        startSessionWithImages();
        // Banner 102's screen is opened directly, and its target app has no launcher here.
        Intent intent = new Intent(host, AMRichMediaActivity.class)
                .putExtra(AMRichMediaActivity.CONTENT_ID_KEY, 102).putExtra(AMRichMediaActivity.EXTENSION_KEY, "png");
        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();

        image(banner, 0).performClick();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // With the app not installed, the redirect URL carries the content id and the open UDID.
        assertEquals("http://ads.example/click/redirect/102?from=sdk&openUdid=" + PelveVanSdk.getOpenUDID(),
                view.getDataString());
    }
}
