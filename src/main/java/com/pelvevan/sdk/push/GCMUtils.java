/*
 * Checks the host app's manifest for push setup and keeps push state in a per-app preferences
 * file. verify must run first, after setContext: it fills the activity class, icon id, app label
 * and version code that the other methods read. Every preference read and write goes through
 * getGcmPreferences, whose file is named after the verified activity class. The stored
 * registration id is tied to the app version code saved with it, so it is dropped once the app's
 * version code changes.
 */
package com.pelvevan.sdk.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GCMUtils {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_MESSAGE_ID = "message_id";
    private static final String PROPERTY_NOTIFICATION_ID = "notification_id";
    private static final String TAG = "AM_Verification";
    /**
     * Manifest meta-data key whose string value must be a fully qualified activity class name;
     * verifyMetaData loads that class into activityClass.
     */
    private static final String ACTIVITY_CLASS = "com.google.android.c2dm.values.activity_class";
    /**
     * Manifest meta-data key whose int value becomes iconId.
     */
    private static final String ICON_RES_ID = "com.google.android.c2dm.values.pushIconResId";

    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set only by verifyAppVersion, so it stays 0 until verify runs; storeRegistrationId saves it
     * and getRegistrationId compares against it.
     */
    private int appVersionCode;

    private String appVersionName;

    private Context context;
    private String applicationName;
    private Class<?> activityClass;
    private int iconId;

    /**
     * volatile so a thread that sees a non-null instance also sees it fully constructed, which the
     * unlocked first check in getInstance relies on.
     */
    private static volatile GCMUtils instance;

    /**
     * The file name is the simple name of the verified activity class, so a class named
     * MainActivity gives the file MainActivity; before verify has set activityClass this throws
     * NullPointerException.
     */
    private SharedPreferences getGcmPreferences() {
        String prefFileName = getInstance().getActivityClass().getSimpleName();
        return context.getSharedPreferences(prefFileName,
                Context.MODE_PRIVATE);
    }

    /**
     * The unlocked check skips the lock once the instance exists; the second check inside the lock
     * stops two racing threads from each creating one.
     */
    public static GCMUtils getInstance() {
        if (instance == null) {
            synchronized (GCMUtils.class) {
                if (instance == null) {
                    instance = new GCMUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Reads versionName and versionCode of the running package; a missing package is rethrown as
     * an unchecked exception, which stops verify.
     */
    private void verifyAppVersion(PackageManager packageManager,
                                  String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void verifyMetaData(PackageManager packageManager,
                                String packageName) {
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(
                    "Not found meta-data from manifest file");
        }
        if (applicationInfo == null)
            throw new IllegalStateException("ApplicationInfo is null");

        applicationName = (String) packageManager
                .getApplicationLabel(applicationInfo);

        // metaData is null when the manifest declares no meta-data at all; the next check treats
        // that the same as a missing activity class key.
        Bundle metaData = applicationInfo.metaData;

        // Check activity class
        if (metaData == null || !metaData.containsKey(ACTIVITY_CLASS)) {
            throw new IllegalStateException("Activity class " + ACTIVITY_CLASS
                    + " not found");
        }
        String activityClassName = metaData.getString(ACTIVITY_CLASS);
        try {
            // The class is resolved here, during verify, so a wrong name in the manifest fails at
            // startup rather than when a notification is shown.
            activityClass = Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Activity name " + activityClassName
                    + "not found");
        }

        // The key is checked first because getInt returns 0 for a missing key, which would
        // otherwise pass silently as an icon id.
        if (!metaData.containsKey(ICON_RES_ID)) {
            throw new IllegalStateException("icon: " + ICON_RES_ID
                    + " not found in AndroidManifest.xml");
        }
        iconId = metaData.getInt(ICON_RES_ID);
    }

    private void verifyPermissions(PackageManager packageManager,
                                   String packageName) {
        // For a package a.b this looks up the permission a.b.permission.C2D_MESSAGE, which the app
        // must itself define.
        String permName = packageName + ".permission.C2D_MESSAGE";
        PermissionInfo permissionsInfos = null;
        try {
            permissionsInfos = packageManager.getPermissionInfo(permName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(
                    "Application does not define permission " + permName);
        }
        if (permissionsInfos == null)
            throw new IllegalStateException("PermissionInfo is NULL");
    }

    /**
     * Requires at least one broadcast receiver declared in the package; it does not check which
     * receiver it is or what it handles.
     */
    private void verifyReceivers(PackageManager packageManager,
                                 String packageName) {
        PackageInfo receiversInfo = null;
        try {
            receiversInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);

        }
        if (receiversInfo == null)
            throw new NullPointerException("ReceiversInfo is NULL");

        ActivityInfo[] receivers = receiversInfo.receivers;
        if (receivers == null || receivers.length == 0) {
            throw new IllegalStateException("No receiver for package "
                    + packageName);
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. On a recoverable error it shows the
     * resolution dialog, which casts the context to Activity, so the context must be an Activity
     * then; on other errors it only logs. Both error paths return false.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                        (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AMLogger.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Falls back to a fixed name when verify has not run or the app label is empty.
     */
    public String getApplicationName() {
        if (applicationName == null || applicationName.isEmpty())
            return "ApplicationDefault";
        return applicationName;
    }

    public Context getContext() {
        return context;
    }

    public int getIconId() {
        return iconId;
    }

    public int getMessageId() {
        final SharedPreferences prefs = getGcmPreferences();
        // Returns -1 when no message id has been stored.
        return prefs.getInt(PROPERTY_MESSAGE_ID, -1);
    }

    public int getNotificationId() {
        final SharedPreferences prefs = getGcmPreferences();
        // Returns Integer.MIN_VALUE when no notification id has been stored, so callers can tell
        // that apart from any stored id in normal use.
        return prefs.getInt(PROPERTY_NOTIFICATION_ID, Integer.MIN_VALUE);
    }

    public String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            AMLogger.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; a registration stored under another
        // app version is not returned.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        // If the id was stored under version code 3 and the app now runs as 4, this returns an
        // empty string, so the caller registers again and storeRegistrationId saves code 4.
        if (registeredVersion != getInstance().getAppVersionCode()) {
            AMLogger.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void storeMessageId(int messageId) {
        final SharedPreferences prefs = getGcmPreferences();
        AMLogger.i(TAG, "Saving messageId");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_MESSAGE_ID, messageId);
        // commit writes synchronously, so the calling thread waits until the preferences file is
        // written.
        editor.commit();
    }

    public void storeNotificationId(int notificationId) {
        final SharedPreferences prefs = getGcmPreferences();
        AMLogger.i(TAG, "Saving notificationId");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_NOTIFICATION_ID, notificationId);
        editor.commit();
    }

    public void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getInstance().getAppVersionCode();
        AMLogger.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // Saving the version code next to the id is what lets getRegistrationId reject the id
        // after an app update.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Runs the checks in a fixed order: meta-data, receivers, app version, then permission. The
     * first failing check throws and the later ones do not run, so fields set by later checks,
     * such as appVersionCode, can stay unset.
     */
    public void verify() {
        if (context == null)
            throw new NullPointerException("Context for get manifest is NULL");
        PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        verifyMetaData(packageManager, packageName);
        verifyReceivers(packageManager, packageName);
        verifyAppVersion(packageManager, packageName);
        verifyPermissions(packageManager, packageName);

    }
}
