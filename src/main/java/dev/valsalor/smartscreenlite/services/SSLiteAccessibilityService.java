/*
 * Records the package of the app in front as accessibility events arrive and keeps it in a static
 * field that other code can read. When an event comes from the system UI, or matches the other
 * checked values, it falls back to getTopPackageName. On Lollipop and later that method picks the
 * most recently used entry from usage statistics over the last ten seconds. On older releases it
 * asks the activity manager for the top running task.
 */
package dev.valsalor.smartscreenlite.services;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SSLiteAccessibilityService extends AccessibilityService {

    public static String currentPackage = "";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Get the package name which generated the event
        currentPackage = String.valueOf(event.getPackageName());

        // Events from the system UI do not name the app in front, so the top package is looked up
        // instead.
        if (currentPackage.equals("com.android.systemui") || (
                currentPackage == "") || (currentPackage == "null") || (
                currentPackage == null)) {

            // Get current app package name
            currentPackage = getTopPackageName();
        }

        Log.i("AccessibilityService", "onAccessibilityEvent: " + currentPackage);

        Log.i("AccessibilityService", "top activity: " + getTopPackageName());

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    //Get the top activity
    public String getTopPackageName() {
        String topPackageName = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                UsageStatsManager usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // The window spans the last 10 * 1000 = 10 000 ms. Without usage-access permission
                // the query gives no entries, and the result stays the empty string.
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 10 * 1000, time);
                if (stats != null) {
                    // Keys are last-used times, so the TreeMap's last key belongs to the most
                    // recent app. If two entries share the same time, only the one put last is
                    // kept.
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : stats) {
                        runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (runningTask != null && !runningTask.isEmpty()) {
                        topPackageName = runningTask.get(runningTask.lastKey()).getPackageName();
                        Log.i("AccessibilityService", "getTopActivityFromL: " + topPackageName);
                    }
                }
            } catch (Exception ignored) {

            }
        } else {
            try {
                ActivityManager am =
                        (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks(1) returns at most the front task. An empty list throws here and
                // is caught, which leaves the empty string.
                ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
                topPackageName = info.topActivity.getPackageName();
            } catch (Exception ignored) {
            }
        }
        return topPackageName;
    }

}
