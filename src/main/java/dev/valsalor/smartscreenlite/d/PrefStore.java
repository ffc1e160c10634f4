/*
 * Wraps one private SharedPreferences file behind string key fields, with typed get and put
 * helpers and a check for a running service. Each call reopens the file by name, so every instance
 * reads and writes the same stored values.
 */
package dev.valsalor.smartscreenlite.d;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    public static boolean proEnabled = false;

    /**
     * Every accessor opens this file name. Renaming it, or any key string below, leaves values
     * stored under the old name unread.
     */
    public String prefsFileName = "SmartScreenLite";
    public String proKey = "SSLitePro";

    public String toggleStartKey = "toggleStart";

    public String proximityKey = "swc_proximity";
    public String doubleTapKey = "swc_doubleTap";
    public String shakeKey = "swc_shake";
    public String floatingButtonKey = "swc_floatingButton";
    public String swipeTimeKey = "seek_swipeTime";
    public String visibilityKey = "seek_visibility";
    public String shakeSeekKey = "seek_shake";
    public String radioAllKey = "radio_all";
    public String radioHomeOnlyKey = "radio_homeOnly";
    public String radioHomeFullScreenKey = "radio_homeFullScreen";
    public String showNoticeKey = "chk_showNotice";
    public String turboWakeKey = "chk_turboWake";
    public String autoStartKey = "chk_autoStart";

    public String deviceAdminKey = "DeviceAdmin";

    Context context;

    public PrefStore(Context context) {
        this.context = context;
    }

    /**
     * Returns false for a missing key, so an unset flag reads as off.
     */
    public Boolean getBoolean(String string) {
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getBoolean(string, false);
    }

    public void putInt(String string, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit();
        editor.putInt(string, value);
        // commit writes synchronously before returning, and its success result is not checked.
        editor.commit();
    }

    public int getInt(String string) {
        // A missing key yields -1, which callers cannot tell apart from a stored -1.
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getInt(string, -1);
    }

    public void putBoolean(String string, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(string, value);
        editor.commit();
    }

    /**
     * Scans the whole running-service list and returns true if any entry's class name equals the
     * given class's name.
     */
    public boolean isServiceRunning(Class<?> serviceClass, Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        boolean serviceRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                serviceRunning = true;
        }
        return serviceRunning;
    }
}
