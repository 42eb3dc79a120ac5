/*
 * Collects device, app, screen, memory and time-zone facts as strings, mostly through static
 * helpers that return null, "unknown" or a sentinel on failure instead of throwing. Two values
 * persist in the "com.lorlabex.sdk" shared preferences. One is a device UUID, hashed once from the
 * Android ID and reused after that. The other is the Google Play advertising id, fetched by
 * reflection on a background thread and cached in a static field as well as in preferences. The
 * screen helpers read bit fields of Configuration.screenLayout, and the time-zone helper formats
 * the current offset as ±HH:mm.
 */
package com.lorlabex.sdk.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorlabex.sdk.KGSDK;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class KGDevice
{
    private static final String LOG_TAG = KGDevice.class.getSimpleName();

    // Configuration constants.
    private static final String OS_ANDROID = "android";
    /**
     * Values returned by the classifying helpers. UNKNOWN is the common fallback for an unmatched
     * or failed case.
     */
    private static final String DEVICE_PHONE = "phone";
    private static final String DEVICE_TABLET = "tablet";
    private static final String SCREEN_SMALL = "small";
    private static final String SCREEN_NORMAL = "normal";
    private static final String SCREEN_LARGE = "large";
    private static final String SCREEN_XLARGE = "xlarge";
    private static final String SCREEN_LONG = "long";
    private static final String RESOLUTION_LOW = "low";
    private static final String RESOLUTION_MEDIUM = "medium";
    private static final String RESOLUTION_HIGH = "high";
    private static final String UNKNOWN = "unknown";
    /**
     * Z writes a numeric offset such as +0800 with no colon, unlike the ±HH:mm form built by
     * getCurrentTimeZone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Process-wide cache of the advertising id. It is written by the thread started in
     * initializeGooglePlayAdId and read by getGooglePlayAdId.
     */
    private static String googlePlayAdId = null;

    public static String getPackageName(Context context)
    {
        if (context != null)
        {
            return context.getPackageName();
        }
        else
        {
            Log.e(LOG_TAG, "Unable to get the package name of this application.");
        }

        return null;
    }

    /**
     * Any failure, including a null context or a missing package, is caught, and "unknown" is
     * returned.
     */
    public static String getGameVersionName(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return UNKNOWN;
    }

    /**
     * Integer.MIN_VALUE marks failure, so callers must check for it before comparing version
     * codes.
     */
    public static int getGameVersionCode(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return Integer.MIN_VALUE; // return a bad value
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getAndroidDevice()
    {
        return Build.DEVICE;
    }

    public static String getOsName()
    {
        return OS_ANDROID;
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE + "";
    }

    public static String getLanguage(Locale locale)
    {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale)
    {
        return locale.getCountry();
    }

    /**
     * Masks the size bits of screenLayout. Small and normal count as phone, large and xlarge as
     * tablet, and undefined or any other value as unknown. For example, SCREENLAYOUT_SIZE_LARGE |
     * SCREENLAYOUT_LONG_YES masks to LARGE and gives "tablet".
     */
    public static String getDeviceType(int screenLayout)
    {
        String deviceType;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch(screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                deviceType = DEVICE_PHONE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                deviceType = DEVICE_TABLET;
                break;
            default:
                deviceType = UNKNOWN;
                break;
        }

        return deviceType;
    }

    /**
     * Returns null when the settings lookup throws.
     */
    public static String getAndroidId(Context context)
    {
        String androidId = null;

        try
        {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return androidId;
    }

    /**
     * The telephony device id is read only when READ_PHONE_STATE is granted. Otherwise, or on
     * SecurityException, the result stays "unknown". A null id from the service is passed through.
     */
    public static String getAndroidIMEI(Context context)
    {
        String imei = UNKNOWN;

        try
        {
            if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE))
            {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Only SecurityException is caught, so a null context or WifiManager throws to the caller.
     */
    public static String getMacAddress(Context context)
    {
        String macAddress = null;

        try
        {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }

        return macAddress;
    }

    /**
     * Same size mask as getDeviceType, but each of the four sizes keeps its own name. For example,
     * SCREENLAYOUT_SIZE_XLARGE gives "xlarge", and SIZE_UNDEFINED gives "unknown".
     */
    public static String getScreenSize(int screenLayout) {
        String screenSize;
        int screenSizeLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSizeLayout)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = SCREEN_SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = SCREEN_NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = SCREEN_LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = SCREEN_XLARGE;
                break;
            default:
                screenSize = UNKNOWN;
                break;
        }

        return screenSize;
    }

    /**
     * Reads the LONG aspect bits, not the device rotation. LONG_NO gives "normal", LONG_YES gives
     * "long", and anything else gives "unknown".
     */
    public static String getScreenOrientation(int screenLayout)
    {
        String screenOrientation;
        int orientation = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;

        switch(orientation)
        {
            case Configuration.SCREENLAYOUT_LONG_NO:
                screenOrientation = SCREEN_NORMAL;
                break;
            case Configuration.SCREENLAYOUT_LONG_YES:
                screenOrientation = SCREEN_LONG;
                break;
            case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
                screenOrientation = UNKNOWN;
                break;
            default:
                screenOrientation = UNKNOWN;
                break;
        }

        return screenOrientation;
    }

    /**
     * Buckets densityDpi: 0 is unknown, below 140 is low, above 200 is high, and 140 to 200
     * inclusive is medium. For example, 160 gives medium and 240 gives high. A null displayMetrics
     * throws.
     */
    public static String getScreenDensity(DisplayMetrics displayMetrics)
    {
        String resolution;
        int densityDpi = displayMetrics.densityDpi;

        int lowDensityLimit = 140;
        int highDensityLimit = 200;

        if (densityDpi == 0)
        {
            resolution = UNKNOWN;
        }
        else if (densityDpi < lowDensityLimit)
        {
            resolution = RESOLUTION_LOW;
        }
        else if (densityDpi > highDensityLimit)
        {
            resolution = RESOLUTION_HIGH;
        }
        else
        {
            resolution = RESOLUTION_MEDIUM;
        }

        return resolution;
    }

    /**
     * Returns the width in pixels as a decimal string, or null when no metrics are given.
     * getDisplayHeight works the same way for height.
     */
    public static String getDisplayWidth(DisplayMetrics displayMetrics)
    {
        String displayWidth = null;

        if (displayMetrics != null)
        {
            displayWidth = "" + displayMetrics.widthPixels;
        }
        else
        {
            Log.e(LOG_TAG, "Unable to get the display width.");
        }

        return displayWidth;
    }

    public static String getDisplayHeight(DisplayMetrics displayMetrics)
    {
        String displayHeight = null;

        if (displayMetrics != null)
        {
            displayHeight = "" + displayMetrics.heightPixels;
        }
        else
        {
            Log.e(LOG_TAG, "Unable to get the display height.");
        }

        return displayHeight;
    }

    /**
     * date is in epoch milliseconds. A new formatter is made on every call with the default locale
     * and zone, so the output follows the device settings.
     */
    public static String dateFormat(long date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Reads availMem from ActivityManager and formats it with Formatter.formatFileSize into a size
     * string with units. Returns null if anything throws.
     */
    public static String getAvailableMemory(Context context)
    {
        String availableMemory = null;

        try
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

            activityManager.getMemoryInfo(memoryInfo);
            long mem = memoryInfo.availMem;
            availableMemory = Formatter.formatFileSize(context, mem);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return availableMemory;
    }

	/**
	 * Does the same as getAvailableMemory but uses KGSDK's context and has no try, so a missing
	 * context or service throws to the caller.
	 */
	public static String getSystemAvaialbeMemorySize(){
    	String MemSize = "" ;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();          
        ActivityManager mActivityManager = (ActivityManager) KGSDK.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);   
        mActivityManager.getMemoryInfo(mi);   
        long mSystemSize = mi.availMem;      
        MemSize = formateFileSize(mSystemSize);   
        return MemSize;   
    }   
  
    

	/**
	 * Uses KGSDK's context for formatting, so KGSDK must already have a context set.
	 */
	public static String formateFileSize(long size) {   
        return Formatter.formatFileSize(KGSDK.getInstance().getContext(), size);   
    } 
    
    /**
     * A UUID is built and saved only when none, or an empty one, is stored. Later calls, including
     * later app runs, return the same value while the preferences remain.
     */
    public static String getDeviceUUID(Context context) {
        String deviceUUId = loadDeviceUUID(context);
        if (TextUtils.isEmpty(deviceUUId)) {
            deviceUUId = buildDeviceUUID(context);
            saveDeviceUUID(context, deviceUUId);
        }
        return deviceUUId;
    }

    /**
     * Hashes the Android ID with KGUtils.md5. When the ID equals the listed constant, a fresh
     * KGUtils.createUuid() value is hashed instead, so the result depends on that per-call value.
     * A null ID is passed to md5 as it is.
     */
    private static String buildDeviceUUID(Context context) {
        String androidId = getAndroidId(context);
        if ("9774d56d682e549c".equals(androidId)) {
            androidId = KGUtils.createUuid();
        }
        return KGUtils.md5(androidId);
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private static void saveDeviceUUID(Context context, String uuid) {
        SharedPreferences pref = context.getSharedPreferences("com.lorlabex.sdk", 0);
        pref.edit().putString("kg_device_uuid", uuid).apply();
    }

    private static String loadDeviceUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.lorlabex.sdk", 0);
        return pref.getString("kg_device_uuid", null);
    }
    
    /**
     * Returns the cached id if one is set. Otherwise, if preferences hold an id from an earlier
     * run, it returns that id and starts a background refresh. If not, it returns "unknow" and
     * starts nothing, so the first fetch happens only through a direct call to
     * initializeGooglePlayAdId.
     */
    public static String getGooglePlayAdId(Context context) {
    	String gaid = "unknow";
    	try {
	        if(googlePlayAdId != null)
	        	gaid = googlePlayAdId;
	        else {
	        	SharedPreferences pref = context.getSharedPreferences("com.lorlabex.sdk", 0);
	        	String localGaid = pref.getString("kg_googleplay_adid", null);
	        	if(localGaid != null) {
	        		gaid = localGaid;
	        		initializeGooglePlayAdId(context);
	        	} else {
	        		gaid = "unknow";
	        	}
	        }
    	} catch (Exception e) {
			gaid = "unknow";
		}
    	return gaid;
    }

	/**
	 * The id is fetched on a new thread because getAdvertisingIdInfo blocks and must not run on
	 * the main thread. The class and methods are reached by name through ReflectionUtils, so a
	 * missing class or a failed call ends up in the catch below, and the cache stays as it was.
	 */
	public static void initializeGooglePlayAdId(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Fetching Advertising Info.
					Object advertisingIdInfo = ReflectionUtils.invokeStaticMethod(
							"com.google.android.gms.ads.identifier.AdvertisingIdClient",
							"getAdvertisingIdInfo", new Class[] { Context.class }, context);
					// Read the advertising id.
					googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(advertisingIdInfo,
							"getId", null);

					// Only a non-null id is written to preferences, so a failed lookup does not
					// erase a value saved earlier.
					if (googlePlayAdId != null) {
						// save google play ad id.
						SharedPreferences pref = context.getSharedPreferences("com.lorlabex.sdk", 0);
						pref.edit().putString("kg_googleplay_adid", googlePlayAdId).apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	/**
	 * Unlike the other helpers, this is an instance method and needs a KGDevice object. Any status
	 * other than SUCCESS, or an exception from the check, gives false.
	 */
	public boolean checkPlayServices(Context context) {
		boolean result = true;
		try {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int resuleCode = apiAvailability.isGooglePlayServicesAvailable(context);
			if (resuleCode != ConnectionResult.SUCCESS) {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

    /**
     * Passes the default zone's offset at this moment, so daylight saving time is included. For
     * example, UTC+5:30 gives "+05:30" and UTC-3 gives "-03:00".
     */
    public static String getCurrentTimeZone() {
        return createGmtOffsetString(false, true, TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }

    /**
     * Turns millis into whole minutes, takes the sign, and then writes hours and minutes with two
     * digits each. For example, -12600000 ms becomes -210 minutes, sign '-', then 03 and 30,
     * giving "-03:30". The capacity of 9 fits the longest form, "GMT+hh:mm".
     */
    private static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads value with zeros up to count digits, and longer values are written in full. With
     * count 2, 5 becomes "05" and 123 stays "123".
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    /**
     * A null permission gives false without calling ContextCompat.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        if (permission != null) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Asks for one permission with the fixed request code 1, so the result reaches the activity's
     * onRequestPermissionsResult with that code. A null permission does nothing.
     */
    public static void requestPermissions(Activity context, String permission) {
        if (permission != null) {
            String permissions[] = {permission};
            int requestCode = 1;
            ActivityCompat.requestPermissions(context, permissions, requestCode);
        }
    }
}
