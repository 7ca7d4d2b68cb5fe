/*
 * Application object holding process-wide state. It keeps a DEBUG flag taken from the installed
 * package's debuggable bit, a cached first record time, and boolean flags in a private shared
 * preferences file. onCreate sets DEBUG and loads the first record time, and getFirstRecordTime
 * retries that load while it is null. Static helpers read and write the first-launch and
 * record-optimized flags through getFlag and setFlag.
 */
package jp.prirevia.umobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import java.util.Date;

import jp.prirevia.umobile.util.TrafficRecordUtils;

public class UmobileApplication extends Application {
    
    /**
     * Set once in onCreate; it reads false before that.
     */
    public static boolean DEBUG;
    public static final boolean USES_STAGING = false;
    
    /**
     * Stays null while no record exists, and getFirstRecordTime then reloads it on each call.
     */
    private Date firstRecordTime;
    private static final String PREF_KEY = "umobile_app";
    private static final String KEY_IS_FIRST_LAUNCH = "is_first_launch";
    /**
     * The public FLAG_ constants equal the private KEY_ strings, so callers passing them to
     * getFlag or setFlag reach the same entries.
     */
    public static final String FLAG_IS_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_IS_RECORD_OPTIMIZED ="is_record_optimized";
    public static final String FLAG_IS_RECORD_OPTIMIZED = "is_record_optimized";
  
    @Override
    public void onCreate() {
        super.onCreate();
        DEBUG = checkBuildVariants(this.getApplicationContext());
        firstRecordTime = TrafficRecordUtils.getFirstRecordTime(this.getApplicationContext());
    }
    
    private boolean checkBuildVariants(Context context) {
        // ビルドの種類判定(DEBUGかRELEASE)
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo;
         // If the package cannot be found, the build is treated as non-debug.
         try {
            appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Masking with FLAG_DEBUGGABLE tests only that bit, so other set flags do not affect the
        // result.
        if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            ret = true;
      }
      return ret;
    }
    
    public static UmobileApplication getSharedInstance(Fragment f) {
        // Needs the fragment to be attached, since it goes through getActivity.
        return (UmobileApplication)f.getActivity().getApplication();
    }
    
    public Date getFirstRecordTime() {
        if (firstRecordTime == null) {
            firstRecordTime = TrafficRecordUtils.getFirstRecordTime(getApplicationContext());
            if (firstRecordTime == null) {
                // With no record yet it returns the current time without caching it, so a later
                // call tries the lookup again.
                return new Date();
            }
        }
        return firstRecordTime;
    }
    
    public static boolean getFlag(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }
    
    public static void setFlag(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        // commit writes the value synchronously before returning.
        pref.edit().putBoolean(key, value).commit();
    }
    
    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so before any write the app counts as on its first launch.
        return getFlag(context, KEY_IS_FIRST_LAUNCH, true);
    }
    
    public static void setIsFirstLaunch(Context context, boolean isFirstLaunch) {
        setFlag(context, KEY_IS_FIRST_LAUNCH, isFirstLaunch);
    }

    public static boolean isRecordOptimized(Context context) {
        // Defaults to false until an optimization run sets it.
        return getFlag(context, KEY_IS_RECORD_OPTIMIZED, false);
    }
    
    public static void setIsRecordOptimized(Context context, boolean isRecordOptimized) {
        setFlag(context, KEY_IS_RECORD_OPTIMIZED, isRecordOptimized);
    }
}
