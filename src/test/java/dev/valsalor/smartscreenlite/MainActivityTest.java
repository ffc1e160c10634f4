/*
 * Drives MainActivity under Robolectric through its real launcher intent. It checks what each
 * control stores in PrefStore, which activities and services it starts or stops, and what it
 * shows. The static helpers fake the grants MainActivity checks on launch (device admin flag,
 * overlay permission, usage access) and the running-services list, and the other test classes
 * reuse them. Prefs written before launch are what the screen restores, while prefs written while
 * it is open take effect on the next click. Started activities and services are read back from the
 * application shadow, so a test clears or drains them before the step it checks.
 */
package dev.valsalor.smartscreenlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);

    /** Device admin, usage access and overlay permission, so MainActivity opens no setup. */
    static void grantPermissions(Application app) {
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean(prefs.deviceAdminKey, true);
        // Overlay permission lives on the Settings shadow rather than in PrefStore, so it holds
        // for every activity built later in the same test.
        ShadowSettings.setCanDrawOverlays(true);
        // Only MODE_ALLOWED counts; the setup test below shows MODE_DEFAULT still sends the user
        // to setup.
        setUsageAccess(app, AppOpsManager.MODE_ALLOWED);
    }

    /** What ActivityManager reports as running, which isServiceRunning reads. */
    public static void serviceRunning(Application app, Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        // The list holds only this one entry, so every other service reads as not running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    static void setUsageAccess(Application app, int mode) {
        // Keyed by this app's own uid and package, so it changes only what the app itself sees for
        // the usage-stats op.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry points anywhere but MainActivity, since the
        // activity is then built from that same intent.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() carries the activity through create, start and resume, so anything it starts on
        // launch is already queued.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean checked(MainActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private Intent nextStarted() {
        // Returns null when nothing was started; each call consumes one intent, so a test can call
        // it just to drain a launch-time start.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherIntentOpensMainActivityWithEveryControlRestored() {
        grantPermissions(app);
        prefs.putBoolean(prefs.proximityKey, true);
        prefs.putBoolean(prefs.floatingButtonKey, true);
        prefs.putBoolean(prefs.proKey, true);
        // Stored values are the one-based labels: a stored 3 shows as 3 on the swipe bar.
        prefs.putInt(prefs.swipeTimeKey, 3);
        // 10 is above what the shake bar can show; it comes up as 7, the same value the bar's far
        // end stores.
        prefs.putInt(prefs.shakeSeekKey, 10);

        MainActivity activity = launch();

        assertTrue(checked(activity, R.id.swc_proximity));
        assertFalse(checked(activity, R.id.swc_doubleTap));
        assertFalse(checked(activity, R.id.swc_shake));
        assertTrue(checked(activity, R.id.swc_floatingButton));
        assertEquals("ON", text(activity, R.id.tv_proximityDetail));
        assertEquals("OFF", text(activity, R.id.tv_doubleTapDetail));
        assertEquals("OFF", text(activity, R.id.tv_shakeDetail));
        assertEquals("ON", text(activity, R.id.tv_floatingButtonDetail));
        assertTrue(shown(activity, R.id.layout_proximitySetting));
        assertTrue(shown(activity, R.id.layout_floatingButtonSetting));
        assertFalse(shown(activity, R.id.layout_shakeSettings));
        assertEquals("3", text(activity, R.id.tv_swipeTime));
        // Visibility was never stored, so its label shows the starting 50.
        assertEquals("50", text(activity, R.id.tv_visibility));
        assertEquals("7", text(activity, R.id.tv_shakeTime));
        assertFalse(shown(activity, R.id.layout_menuUpgradePro));
        // With everything granted and the master toggle off, launch opens neither setup nor the
        // service.
        assertNull(nextStarted());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingPermissionOpensQuickSetupWithAccessibilityOnlyForDoubleTap() {
        // Nothing is granted, so setup opens; with double tap off it is not asked for the
        // accessibility step.
        launch();
        Intent setup = nextStarted();
        assertEquals(QuickSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertFalse(setup.hasExtra("Accessibility"));

        grantPermissions(app);
        // Everything else granted but usage access at MODE_DEFAULT still counts as not granted.
        setUsageAccess(app, AppOpsManager.MODE_DEFAULT);
        launch();
        assertEquals(QuickSetupActivity.class.getName(), nextStarted().getComponent().getClassName());

        setUsageAccess(app, AppOpsManager.MODE_ALLOWED);
        // All grants are present, but double tap needs the accessibility service and no running
        // entry reports it, so setup opens again with the Accessibility extra set.
        prefs.putBoolean(prefs.doubleTapKey, true);
        launch();
        setup = nextStarted();
        assertEquals(QuickSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("Accessibility", false));
    }

    @Test
    public void masterToggleStoresAndStartsOrStopsTheService() {
        grantPermissions(app);
        MainActivity activity = launch();

        // Each click flips toggleStartKey and starts or stops SmartScreenLiteService to match.
        activity.findViewById(R.id.toggle_start).performClick();
        assertTrue(prefs.getBoolean(prefs.toggleStartKey));
        assertEquals(SmartScreenLiteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.toggle_start).performClick();
        assertFalse(prefs.getBoolean(prefs.toggleStartKey));
        assertEquals(SmartScreenLiteService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void proximityRowStoresShowsItsPanelAndRestartsTheRunningService() {
        grantPermissions(app);
        // The master toggle is on before launch, so a feature change must restart the service.
        prefs.putBoolean(prefs.toggleStartKey, true);
        MainActivity activity = launch();
        // Drops the start made on launch so the asserts below see only the restart caused by the
        // row click.
        shadowOf(app).clearStartedServices();

        // Clicking the whole row, not only its switch, toggles the feature.
        activity.findViewById(R.id.layout_proximity).performClick();

        assertTrue(prefs.getBoolean(prefs.proximityKey));
        assertTrue(shown(activity, R.id.layout_proximitySetting));
        assertEquals("ON", text(activity, R.id.tv_proximityDetail));
        // The restart is a stop followed by a start.
        assertTrue(shadowOf(app).getNextStoppedService() != null);
        assertTrue(shadowOf(app).getNextStartedService() != null);

        // The switch flips the same pref as the row, so this turns proximity back off and hides
        // its panel.
        activity.findViewById(R.id.swc_proximity).performClick();
        assertFalse(prefs.getBoolean(prefs.proximityKey));
        assertFalse(shown(activity, R.id.layout_proximitySetting));
    }

    @Test
    public void featureChangeWithMasterOffNeitherStartsNorStopsTheService() {
        grantPermissions(app);
        MainActivity activity = launch();

        // The master toggle is off, so the pref and panel change but the service is left alone.
        activity.findViewById(R.id.layout_shake).performClick();

        assertTrue(prefs.getBoolean(prefs.shakeKey));
        assertTrue(shown(activity, R.id.layout_shakeSettings));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void floatingButtonIsStoredOnlyWithOverlayPermission() {
        // No grants, so launch queues QuickSetupActivity; draining it here leaves the next read to
        // what the row click starts.
        MainActivity activity = launch();
        nextStarted();

        // Without overlay permission the row stores nothing and sends the user to setup instead.
        activity.findViewById(R.id.layout_floatingButton).performClick();
        assertFalse(prefs.getBoolean(prefs.floatingButtonKey));
        assertEquals(QuickSetupActivity.class.getName(), nextStarted().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        activity = launch();
        activity.findViewById(R.id.swc_floatingButton).performClick();
        assertTrue(prefs.getBoolean(prefs.floatingButtonKey));
        assertTrue(shown(activity, R.id.layout_floatingButtonSetting));
    }

    @Test
    public void doubleTapSendsNonProToUpgradeAndStoresForPro() {
        grantPermissions(app);
        MainActivity activity = launch();

        // Without pro the click leaves the switch and pref off and opens the purchase screen.
        activity.findViewById(R.id.layout_doubleTap).performClick();
        assertFalse(checked(activity, R.id.swc_doubleTap));
        assertFalse(prefs.getBoolean(prefs.doubleTapKey));
        assertEquals(IAPActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Pro is written while the screen is open, and the next click already sees it, so pro is
        // read per click.
        prefs.putBoolean(prefs.proKey, true);
        activity.findViewById(R.id.layout_doubleTap).performClick();
        assertTrue(prefs.getBoolean(prefs.doubleTapKey));
        assertEquals("ON", text(activity, R.id.tv_doubleTapDetail));
        // Double tap needs the accessibility service, so turning it on also opens setup with that
        // step requested.
        Intent setup = nextStarted();
        assertEquals(QuickSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("Accessibility", false));
    }

    private void release(SeekBar bar) {
        // A tap at the bar's right end, which sets the maximum and ends tracking on release.
        float x = bar.getWidth() - bar.getPaddingRight();
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point and time, so the bar sees one tap that both moves and
        // releases it.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void barsShowOneBasedLabelsAndStoreOnRelease() {
        grantPermissions(app);
        prefs.putBoolean(prefs.proximityKey, true);
        prefs.putBoolean(prefs.shakeKey, true);
        prefs.putBoolean(prefs.floatingButtonKey, true);
        // All three features and the master toggle are on, so each bar's panel is shown and any
        // stored change restarts the service.
        prefs.putBoolean(prefs.toggleStartKey, true);
        MainActivity activity = launch();
        // Clears the launch-time start so only the restart after release is seen.
        shadowOf(app).clearStartedServices();

        SeekBar swipe = activity.findViewById(R.id.seek_swipeTime);
        // A programmatic change updates the label at once: progress 2 shows 3.
        swipe.setProgress(2);
        assertEquals("3", text(activity, R.id.tv_swipeTime));
        // Nothing is stored until the bar is released; an unset key reads -1.
        assertEquals(-1, prefs.getInt(prefs.swipeTimeKey));

        release(swipe);
        // The swipe bar's end is progress 6, shown and stored as 7.
        assertEquals("7", text(activity, R.id.tv_swipeTime));
        assertEquals(7, prefs.getInt(prefs.swipeTimeKey));
        assertTrue(shadowOf(app).getNextStoppedService() != null);
        assertTrue(shadowOf(app).getNextStartedService() != null);

        // The shake bar also ends at 7.
        release(activity.findViewById(R.id.seek_shakeTime));
        assertEquals(7, prefs.getInt(prefs.shakeSeekKey));
        release(activity.findViewById(R.id.seek_visibility));
        // Visibility is not shifted by one: its end shows and stores 100.
        assertEquals("100", text(activity, R.id.tv_visibility));
        assertEquals(100, prefs.getInt(prefs.visibilityKey));
    }

    @Test
    public void turningAFeatureOnAsksForAnAdOnlyWithoutPro() {
        grantPermissions(app);
        MainActivity activity = launch();
        // The baseline is taken after launch so any request made while opening is not counted.
        int requests = ShadowLog.getLogsForTag("Ads").size();
        // Turning proximity on logs one request under the Ads tag.
        activity.findViewById(R.id.layout_proximity).performClick();
        assertEquals(requests + 1, ShadowLog.getLogsForTag("Ads").size());
        // Turning it back off logs none.
        activity.findViewById(R.id.layout_proximity).performClick();
        assertEquals(requests + 1, ShadowLog.getLogsForTag("Ads").size());

        prefs.putBoolean(prefs.proKey, true);
        // With pro, turning shake on logs none.
        activity.findViewById(R.id.layout_shake).performClick();
        assertEquals(requests + 1, ShadowLog.getLogsForTag("Ads").size());
    }
}
