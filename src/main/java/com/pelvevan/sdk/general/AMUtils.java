package com.pelvevan.sdk.general;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.OpenUDID.OpenUDID_manager;

/**
 * Device and app facts read from the stored context. Most methods dereference context, so
 * setContext must run first.
 */
public class AMUtils {
    private static final String TAG = "AM_Utils";
    private static final String TEST_FILE_TEXT = "neoline_test_device.txt";
    private Context context;
    private static AMUtils instance;

    /**
     * @return singleton AMUtils instance
     */
    public static AMUtils getInstance() {
        if (instance == null)
            instance = new AMUtils();
        return instance;
    }

    /**
     * @param context - current application context
     * @throws IllegalArgumentException when context is <code>null</code>
     */
    public void setContext(Context context) {
        // A null context is rejected, so a context set earlier is never cleared this way.
        if (context != null) {
            this.context = context;
            // getOpenUDID yields null until OpenUDID_manager reports it is initialized, which
            // depends on this sync.
            OpenUDID_manager.sync(this.context);
        } else
            throw new IllegalArgumentException("Context is NULL");
    }

    /**
     * @return current context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * @return UUID calculated from OpenUDID or null when OpenUDID isn't initialized
     */
    public String getOpenUDID() {
        String openUdid = null;
        // When OpenUDID is not ready, null flows on and getCalculateIdFor returns null.
        if (OpenUDID_manager.isInitialized())
            openUdid = OpenUDID_manager.getOpenUDID();
        return getCalculateIdFor(openUdid, "OpenUDID");
    }

    /**
     * @return UUID calculated from android_id
     */
    public String getUUID() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return getCalculateIdFor(androidId, "UUID");
    }

    /**
     * @param identifier - input for UUID generator
     * @param name - identifier name for generate UUID
     * @return UUID formatted md5 hash of identifier or null when identifier is null
     */
    private String getCalculateIdFor(String identifier, String name) {
        // Each step runs only if the one before gave a value, so a null identifier gives a null
        // result.
        UUID uuid = null;
        String uuidHash = null;
        if (identifier != null)
            uuid = UUID.nameUUIDFromBytes(identifier.getBytes());
        if (uuid != null)
            uuidHash = MD5.md5(uuid.toString());
        String stringId = null;
        // A 32-character hex hash is split 8-4-4-4-12, e.g. "0123456789abcdef0123456789abcdef"
        // becomes "01234567-89ab-cdef-0123-456789abcdef".
        if (uuidHash != null && uuidHash.length() >= 32)
            stringId = uuidHash.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
        // These lines print only when AMLogger output is enabled.
        AMLogger.d(TAG, "stringId: " + identifier + " for name: " + name);
        AMLogger.d(TAG, "UUID: " + uuid);
        AMLogger.d(TAG, "uuid: " + uuidHash);
        AMLogger.d(TAG, "stringUUID: " + stringId);
        return stringId;
    }

    /**
     * @return Advertising Id from Google Play Services
     */
    public String getAdvId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This lookup blocks and must not run on the main thread. Callers here run it from the
            // tracking thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        // Reached on any of the three failures, so null means no id was available.
        return null;
    }

    /**
     * @return Google Play Services limit ad tracking enabled
     */
    public boolean isLimitAdTracking() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.isLimitAdTrackingEnabled();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        // A failed lookup reads as tracking not limited.
        return false;
    }

    /**
     * @return value current state of device tablet or phone
     */
    public boolean isTablet() {
        // Size classes rise from small to xlarge, so both large and xlarge screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return value current size of device
     */
    public Point getSize() {
        // The cast holds when the context came through PelveVanSdk.setContext, which accepts
        // only an Activity.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize;
    }

    /**
     * @return true when test file exists on device, false otherwise
     */
    public boolean isTestDevice() {
        // check that external storage is readable
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
            return false;
        }

        File deviceFile = new File(Environment.getExternalStorageDirectory(), TEST_FILE_TEXT);
        // Only the presence of the file matters; its contents are never read.
        return deviceFile.exists();
    }

    /**
     * @return private folder for cache files or external storage canWrite if exist
     */
    public String getCacheDirectory() {
        File cacheRootDir = null;
        File customCacheRootDir = null;

        // External cache is used only when storage is mounted writable. Otherwise the internal
        // files directory is used.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            cacheRootDir = this.context.getExternalCacheDir();
        else
            cacheRootDir = this.context.getFilesDir();

        customCacheRootDir = new File(cacheRootDir, "pelvevanSdkCache");
        // The result is ignored, so a directory that already exists is fine.
        customCacheRootDir.mkdirs();

        return customCacheRootDir.getPath();
    }

    /**
     * @return application version name
     */
    public String getAppVersionName(){
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AMLogger.e(TAG, "packageManager error: " + e.getMessage());
        }
        return versionName;
    }

    /**
     * @return application version code
     */
    public int getAppVersionCode(){
        // Stays -1 when the package lookup fails.
        int versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AMLogger.e(TAG, "packageManager error: " + e.getMessage());
        }
        return  versionCode;
    }

    /**
     * @return status current network connection (mobile or wifi or offline)
     */
    public String getNetworkInfoConnection() {
        String status = "offline";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Connected networks other than Wi-Fi and mobile also report "offline".
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    status = "wifi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    status = "mobile";
                    break;
            }
        }
        return status;
    }

    /**
     * @return array with mobile country code (mcc) and mobile network code (mnc) for network operator
     */
    public String[] getNetworkOperator() {
        String mcc = "unavailable";
        String mnc = "unavailable";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        // The first three characters are the country code and the rest is the network code. For
        // example, "25001" gives "250" and "01".
        if (networkOperator != null && !networkOperator.isEmpty()) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }
        return new String[]{mcc, mnc};
    }
}
