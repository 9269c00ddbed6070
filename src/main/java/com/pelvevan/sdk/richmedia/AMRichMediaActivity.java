/*
 * Shows a full-screen dimmed overlay with a cached banner image in the centre and a close icon at
 * its top-right corner. onCreate reads the banner content id and file extension from the intent
 * extras, builds the view tree, then loads the image file matching the current orientation;
 * configuration changes reload it. Tapping the image sends a broadcast with closeButton=false,
 * while tapping the backdrop or close icon, or pressing back, sends one with closeButton=true;
 * both carry bannerId and then finish the activity. init must run before updateUI because the file
 * name depends on the fields it sets.
 */
package com.pelvevan.sdk.richmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

public class AMRichMediaActivity extends Activity {

    private static final String TAG = "AM_RichMediaActivity";

    /**
     * Intent extra keys read by init; a missing content id reads as 0 and a missing extension as
     * null, following Bundle defaults.
     */
    public static final String EXTENSION_KEY = "EXTENSION_KEY";
    public static final String CONTENT_ID_KEY = "CONTENT_ID_KEY";

    /**
     * Set by init, then used both to build the cached image file name and as the bannerId sent
     * back in every broadcast.
     */
    private int currentBannerContentId;
    private String extension;

    private ImageView imageView;
    private FrameLayout imageContainer;

    private void closeActivity() {
        this.finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private View generateRichMediaLayout() {

        // The root fills the window and its click listener dismisses the overlay, so a tap
        // anywhere outside the image counts as a close.
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseButtonIntent();
            }
        });
        // ARGB colour whose leading alpha byte makes the black partly transparent, leaving the
        // previous screen dimly visible.
        rootLayout.setBackgroundColor(Color.parseColor("#b3000000"));

        // container
        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flParams.gravity = Gravity.CENTER;
        // The container wraps its children and is centred, so the END|TOP close icon is placed
        // against the image's corner rather than the screen's.
        imageContainer = new FrameLayout(this);
        imageContainer.setLayoutParams(flParams);

        // rich media
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.gravity = Gravity.CENTER;
        imageView = new ImageView(this);
        imageView.setLayoutParams(imageViewParams);
        // CENTER_INSIDE with adjustViewBounds scales an oversized image down to fit while keeping
        // its aspect ratio, and never enlarges a small one.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);
        // The image consumes its own tap, so tapping it opens the banner target instead of falling
        // through to the root's close listener.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOpenAppIntent();
            }
        });

        // close button
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.gravity = Gravity.END | Gravity.TOP;
        ImageView imageCloseButton = new ImageView(this);
        imageCloseButton.setLayoutParams(closeButtonParams);


        imageCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseButtonIntent();
            }
        });

        // The close icon is decoded from bytes embedded in code rather than from a resource, using
        // a fixed length.
        byte[] bytes = CloseButton.array;

        Bitmap cross = BitmapFactory.decodeByteArray(bytes, 0, 4932);
        BitmapDrawable background = new BitmapDrawable(getResources(), cross);

        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageCloseButton.setBackground(background);
        } else {
            imageCloseButton.setBackgroundDrawable(background);
        }

        imageContainer.addView(imageView);
        imageContainer.addView(imageCloseButton);

        rootLayout.addView(imageContainer);

        return rootLayout;
    }

    /**
     * On a missing intent or extras it only logs and returns, leaving the content id at 0 and the
     * extension null; the activity still builds its layout and tries to load a file from those
     * defaults.
     */
    private void init() {
        Intent intent = getIntent();
        if (intent == null) {
            AMLogger.e(TAG, "Intent is null");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            AMLogger.e(TAG, "Bundle is null");
            return;
        }

        extension = bundle.getString(EXTENSION_KEY);
        currentBannerContentId = bundle.getInt(CONTENT_ID_KEY);
        AMLogger.d(TAG, "currentBannerContentId: " + currentBannerContentId + " extension: " + extension);
    }

    /**
     * Builds the cache path from content id, orientation and extension; decodeFile returns null
     * for a missing or unreadable file, which leaves the image view empty.
     */
    private void initImage(String orientation) {
        String fileName = AMRichmediaBanner.getFileName(currentBannerContentId, orientation, extension);
        Bitmap bitmap = BitmapFactory.decodeFile(PelveVanSdk.getCacheDirectory() + "/" + fileName);
        // The old bitmap is detached first so a rotation does not keep the previous orientation's
        // image attached while the new one is set.
        imageView.setImageBitmap(null);
        imageView.destroyDrawingCache();
        imageView.setImageBitmap(bitmap);
        AMLogger.d(TAG, "fileName: " + fileName);
    }

    /**
     * The broadcast action is the host app's package name; closeButton=true plus bannerId let the
     * receiver mark the banner dismissed, and the activity finishes right after sending.
     */
    private void sendCloseButtonIntent() {
        String packageName = getPackageName();
        AMLogger.d(TAG, "create intent for packageName: " + packageName);
        Intent openIntent = new Intent();
        openIntent.setAction(packageName);
        Bundle closeButtonBundle = new Bundle();
        closeButtonBundle.putBoolean("closeButton", true);
        closeButtonBundle.putInt("bannerId", currentBannerContentId);
        openIntent.putExtras(closeButtonBundle);
        sendBroadcast(openIntent);

        closeActivity();
    }

    /**
     * Same broadcast as the close path but with closeButton=false, which the receiver treats as a
     * click on the banner.
     */
    private void sendOpenAppIntent() {
        String packageName = getPackageName();
        AMLogger.d(TAG, "create intent for packageName: " + packageName);
        Intent openIntent = new Intent();
        openIntent.setAction(packageName);
        Bundle openAppBundle = new Bundle();
        openAppBundle.putBoolean("closeButton", false);
        openAppBundle.putInt("bannerId", currentBannerContentId);
        openIntent.putExtras(openAppBundle);
        sendBroadcast(openIntent);

        closeActivity();
    }

    /**
     * Maps the orientation to the word used in the file name; square or undefined orientations
     * fall back to "empty", e.g. ORIENTATION_LANDSCAPE gives "landscape".
     */
    private void updateUI(Configuration newConfig) {
        String orientation = "empty";
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        }
        initImage(orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateUI(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: init fills the fields, the layout creates imageView, and only then can
        // updateUI load a bitmap into it.
        init();
        View mainView = generateRichMediaLayout();
        setContentView(mainView);
        updateUI(getResources().getConfiguration());
    }

    @Override
    protected void onDestroy() {
        // Drops the bitmap reference from the view before teardown.
        imageView.setImageBitmap(null);
        imageView.destroyDrawingCache();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the close broadcast, which finishes the activity
        // itself, so the receiver is told about the dismissal.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendCloseButtonIntent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
