/*
 * Handles the broadcasts sent by AMRichMediaActivity when a rich media banner is dismissed or
 * tapped. It looks up the banner by bannerId in AMRichMedia's banner map, clears the showing flag
 * and calls the completion listener with the click outcome. On a tap it also marks the banner
 * clicked and either launches the banner's target app and logs the click on a background thread,
 * or opens the banner's tracked redirect URL in a viewer.
 */
package com.pelvevan.sdk.richmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

public class AMRichMediaReceiver extends BroadcastReceiver {

    private static final String TAG = "AM_RichMediaReceiver";

    /**
     * Returns null when the banner has no package name or the package manager finds no launch
     * intent for it; NEW_TASK is needed because the activity is started from the SDK context
     * rather than from an activity.
     */
    private Intent getIntentForOpenApplication(AMRichmediaBanner banner) {
        String packageName = banner.getPackageName();
        Intent resultIntent = null;
        if (packageName != null) {
            PackageManager pm = PelveVanSdk.getContext().getPackageManager();
            resultIntent = pm.getLaunchIntentForPackage(packageName);
            if (resultIntent != null) {
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return resultIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            AMLogger.d(TAG, "Intent is null");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            AMLogger.e(TAG, "bundle is null");
            return;
        }

        // Missing extras read as bannerId 0 and closeButton false, so an intent without
        // closeButton follows the click path.
        final int bannerId = bundle.getInt("bannerId");
        boolean clickClose = bundle.getBoolean("closeButton");

        // Unknown banners are dropped before any state change or listener call.
        final AMRichmediaBanner banner = AMRichMedia.getInstance().getBannersMap().get(bannerId);
        if (banner == null) {
            AMLogger.e(TAG, "AMRichMediaBanner not found for bannerId: " + bannerId);
            return;
        }

        AMRichMedia.AMRichMediaCompletionListener amRichMediaCompletionListener = AMRichMedia.getInstance().amRichMediaCompletionListener;
        // Dismissal only clears the showing flag and reports completion with the second argument
        // false.
        if (clickClose) {
            AMRichMedia.getInstance().setIsShowing(false);
            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.completion(true, false);
            }
        } else {
            // The banner is marked clicked and the listener notified before the target app or URL
            // is opened.
            AMRichMedia.getInstance().setIsBannerClicked(bannerId);
            AMRichMedia.getInstance().setIsShowing(false);

            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.completion(true, true);
            }

            Intent resultIntent = getIntentForOpenApplication(banner);

            if (resultIntent != null) {
                AMLogger.d(TAG, "intent for open application from banner: " + banner);
                PelveVanSdk.getContext().startActivity(resultIntent);
                // The click is logged off the receiver's thread, and only in this launch-app
                // branch.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AMRichMedia.getInstance().logger.logClick(bannerId, AMRichMedia.getInstance().getCurrentLanguage());
                    }
                }).start();
            } else {
                // With no launchable app, the redirect URL gets tracking parameters and is opened
                // with ACTION_VIEW; this branch does not call logClick.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = AMRichMedia.getInstance().logger.trackUrl(banner.getRedirectUrl());
                        AMLogger.d(TAG, "url for redirect: " + url);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        PelveVanSdk.getContext().startActivity(i);
                    }
                }).start();
            }
        }
    }
}
