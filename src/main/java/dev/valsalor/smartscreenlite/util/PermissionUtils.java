/*
 * Static permission checks plus a shared flag. The main service writes foregroundActive to
 * remember whether it is in foreground mode. Both checks treat releases older than the relevant
 * permission as granted.
 */
package dev.valsalor.smartscreenlite.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class PermissionUtils {
    public static String testTag = "jordantest";
    public static boolean foregroundActive = false;

    public static boolean hasOverlayPermission(Context context) {
        // Before Android M (API 23), overlay drawing needs no runtime grant, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    public static boolean hasUsageStatsPermission(Context context) {
        boolean granted = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow reports the app-op mode without throwing. Only MODE_ALLOWED
                // counts, so a default or ignored mode gives false.
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                applicationInfo.uid, applicationInfo.packageName);

                granted = (mode == AppOpsManager.MODE_ALLOWED);
            } else {
                granted = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        // Stays false if looking up the app's own package throws.
        return granted;
    }
}
