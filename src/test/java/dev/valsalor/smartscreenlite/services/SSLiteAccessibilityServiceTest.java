/*
 * Tests how SSLiteAccessibilityService sets its static currentPackage from window state events. A
 * normal app's package is taken as is. The system UI package is replaced by the app with the
 * latest lastTimeUsed in usage stats, or by an empty string when there are none.
 */
package dev.valsalor.smartscreenlite.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class SSLiteAccessibilityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call sets up a fresh service, so the result comes from the static field rather than
     * from one instance, and it carries over between calls within a test.
     */
    private String afterEventFrom(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        Robolectric.setupService(SSLiteAccessibilityService.class).onAccessibilityEvent(event);
        return SSLiteAccessibilityService.currentPackage;
    }

    /** The app's clock, which the usage stats query is timed by. */
    private void used(String packageName, long lastTimeUsed) {
        long now = ShadowSystem.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 5000)
                        .setLastTimeStamp(now).setLastTimeUsed(lastTimeUsed).build());
    }

    @Test
    public void currentPackageFollowsEventsAndSystemUiFallsBackToTheMostRecentApp() {
        assertEquals("com.example.app", afterEventFrom("com.example.app"));

        long now = ShadowSystem.currentTimeMillis();
        used("com.example.older", now - 3000);
        // Both entries fall inside the 5 s span; now - 1000 is later than now - 3000, so
        // com.example.recent wins over com.example.older.
        used("com.example.recent", now - 1000);
        assertEquals("com.example.recent", afterEventFrom("com.android.systemui"));
    }

    @Test
    public void systemUiWithoutUsageStatsGivesNoPackage() {
        assertEquals("", afterEventFrom("com.android.systemui"));
    }
}
