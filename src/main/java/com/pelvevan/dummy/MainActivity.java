/*
 * Starts the SDK when the activity is created: the context is set before configure and before both
 * sessions start. The rich media banner is offered on each resume, and the SDK is torn down before
 * the activity itself is destroyed.
 */
package com.pelvevan.dummy;

import android.app.Activity;
import android.os.Bundle;

import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.push.PushService;
import com.pelvevan.sdk.richmedia.AMRichMedia;
import com.pelvevan.slugterra.R;

/**
 * The app's start: sets the SDK going with the ids from its string resources.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PelveVanSdk.setContext(this);
        PelveVanSdk.configure(getString(R.string.app_id), getString(R.string.api_key));
        AMRichMedia.getInstance().startSession();
        PushService.getInstance().startSessionWithSenderId(getString(R.string.sender_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AMRichMedia.getInstance().show();
    }

    @Override
    protected void onDestroy() {
        PelveVanSdk.onDestroy();
        super.onDestroy();
    }
}
