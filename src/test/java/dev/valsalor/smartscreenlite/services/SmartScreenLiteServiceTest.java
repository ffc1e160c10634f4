/*
 * Robolectric tests that start SmartScreenLiteService with chosen PrefStore flags, then feed it
 * fake sensor readings, touches on its overlay windows and screen broadcasts. Results are read as
 * a held wake lock for waking, a locked keyguard for locking, a started activity, a foreground
 * notification id, or the windows the service added. Time passes only when idle moves the main
 * looper's clock, which is also what SystemClock reports. The millisecond gaps in each test
 * therefore decide which readings or touches count as quick repeats. Prefs are written before
 * start because the service reads them when it handles a start command.
 */
package dev.valsalor.smartscreenlite.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import dev.valsalor.smartscreenlite.QuickSetupActivity;
import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.f.NoticeNotifier;

@RunWith(RobolectricTestRunner.class)
public class SmartScreenLiteServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Controller for the service under test; null when no test started one or when the test
     * destroyed it itself.
     */
    private ServiceController<SmartScreenLiteService> service;

    private SmartScreenLiteService start() {
        // Creates the service, then sends one start command with flags 0 and start id 1; another
        // command on the same controller makes the service read the prefs again.
        service = Robolectric.buildService(SmartScreenLiteService.class).create().startCommand(0, 1);
        return service.get();
    }

    @After
    public void stop() {
        // Tests that destroy the service themselves set the field to null, so it is not destroyed
        // twice here.
        if (service != null)
            service.destroy();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // A maximum range of 5 makes a reading of 5 the sensor's full range, which the proximity
        // tests use as far, with 0 as near.
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Delivers the event directly to every listener registered for that sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private void idle(long millis) {
        // Advances the looper clock by millis and runs every task that becomes due, including
        // delayed ones the service posted.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private boolean locked() {
        // The tests treat a locked keyguard as the sign that the service locked the screen.
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, so touches sent with no idle
        // between them happen at the same instant.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private List<View> windows() {
        // The overlay views the service added through the WindowManager, in the order they were
        // added.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void proximityWakesAfterTheStoredNumberOfFarReadings() {
        // Trace with swipeTime 2: the first far reading counts 1, the near reading is skipped
        // without clearing the count, and the next far reading makes 2, which wakes the screen.
        prefs.putBoolean(prefs.proximityKey, true);
        prefs.putInt(prefs.swipeTimeKey, 2);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        SmartScreenLiteService running = start();
        assertTrue(shadowOf(sensorManager).hasListener(running.proximityListener, proximity));

        send(proximity, 5f);
        send(proximity, 0f);
        // No wake lock exists at all until the count is reached.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        send(proximity, 5f);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void proximityCountRestartsAfterHalfASecond() {
        prefs.putBoolean(prefs.proximityKey, true);
        prefs.putInt(prefs.swipeTimeKey, 2);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        start();

        send(proximity, 5f);
        // 600 ms between far readings restarts the count, so the second far reading is again only
        // 1 of 2.
        idle(600);
        send(proximity, 5f);
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void unsetSwipeTimeWakesOnTheFirstFarReading() {
        // With no swipe time stored, one far reading is enough, as with a count of 1.
        prefs.putBoolean(prefs.proximityKey, true);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        start();

        send(proximity, 5f);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void shakesUpToTheStoredCountLockWithDeviceAdmin() {
        // Trace with a shake count of 2 and device admin on: a 30 m/s² reading on x is a shake,
        // and 0, 9.8, 0 is the device at rest. Two shakes 200 ms apart lock; one does not.
        prefs.putBoolean(prefs.shakeKey, true);
        prefs.putInt(prefs.shakeSeekKey, 2);
        prefs.putBoolean(prefs.deviceAdminKey, true);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        SmartScreenLiteService running = start();
        assertTrue(shadowOf(sensorManager).hasListener(running.shakeDetector, accelerometer));

        idle(1000);
        send(accelerometer, 30f, 0f, 0f);
        assertFalse(locked());
        idle(200);
        send(accelerometer, 0f, 9.8f, 0f);
        send(accelerometer, 30f, 0f, 0f);
        assertTrue(locked());
    }

    @Test
    public void aStartWithShakeTurnedOffUnregistersTheAccelerometer() {
        prefs.putBoolean(prefs.shakeKey, true);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        SmartScreenLiteService running = start();
        prefs.putBoolean(prefs.shakeKey, false);
        // A second start command with shake off removes the accelerometer listener, so the prefs
        // are read on every start, not only on create.
        service.startCommand(0, 2);
        assertFalse(shadowOf(sensorManager).hasListener(running.shakeDetector, accelerometer));
    }

    @Test
    public void withTheNoticeOnARestartedServiceIsInTheForeground() {
        prefs.putBoolean(prefs.showNoticeKey, true);
        start();
        // A destroyed service followed by a fresh start shows that, with showNoticeKey on, each
        // new service runs in the foreground under the notice's id.
        service.destroy();
        assertEquals(NoticeNotifier.notificationId, shadowOf(start()).getLastForegroundNotificationId());
    }

    @Test
    public void shakesFarApartStartTheCountAgain() {
        prefs.putBoolean(prefs.shakeKey, true);
        prefs.putInt(prefs.shakeSeekKey, 2);
        prefs.putBoolean(prefs.deviceAdminKey, true);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        start();

        idle(1000);
        send(accelerometer, 30f, 0f, 0f);
        // 600 ms between two shakes restarts the count, so the second is only 1 of 2 and nothing
        // locks.
        idle(600);
        send(accelerometer, 30f, 0f, 0f);
        assertFalse(locked());
    }

    @Test
    public void shakeWithoutDeviceAdminOpensQuickSetup() {
        // Without device admin a shake cannot lock, so it opens QuickSetupActivity instead; no
        // shake count is stored here, and the first shake is enough.
        prefs.putBoolean(prefs.shakeKey, true);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        start();

        idle(1000);
        send(accelerometer, 30f, 0f, 0f);
        assertFalse(locked());
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickSetupActivity.class.getName(), setup.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        assertTrue((setup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void floatingButtonLocksOnTwoQuickPressesAndMovesWhenDragged() {
        prefs.putBoolean(prefs.floatingButtonKey, true);
        prefs.putBoolean(prefs.deviceAdminKey, true);
        start();
        View button = windows().get(0);
        // The floating button starts half transparent.
        assertEquals(0.5f, button.getAlpha(), 0.001f);

        idle(1000);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        // A gap of 400 ms between presses is too slow for a double press, so the second press does
        // not lock.
        idle(400);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        assertFalse(locked());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int startY = params.y;
        // Dragging from (10, 10) to (60, 90) moves the window by the pointer's travel, 50 across
        // and 80 down.
        touch(button, MotionEvent.ACTION_MOVE, 60, 90);
        assertEquals(50, params.x);
        assertEquals(startY + 80, params.y);
        touch(button, MotionEvent.ACTION_UP, 60, 90);

        // A press right after the drag comes at the same clock time as the press before it, so it
        // counts as the quick second press and locks.
        touch(button, MotionEvent.ACTION_DOWN, 60, 90);
        assertTrue(locked());

        // Destroying the service also removes its overlay window.
        service.destroy();
        service = null;
        assertTrue(windows().isEmpty());
    }

    private void homeIs(String launcher, String current) {
        // Registers a launcher activity that answers MAIN with HOME and DEFAULT, so the package
        // manager resolves launcher as the home app. It then reports current as the foreground
        // package through the accessibility service's static currentPackage.
        ComponentName launcherActivity = new ComponentName(launcher, launcher + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcherActivity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcherActivity, filter);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(current);
        Robolectric.setupService(SSLiteAccessibilityService.class).onAccessibilityEvent(event);
    }

    @Test
    public void doubleTapOnTheHomeScreenLocks() {
        prefs.putBoolean(prefs.doubleTapKey, true);
        prefs.putBoolean(prefs.deviceAdminKey, true);
        homeIs("com.example.launcher", "com.example.launcher");
        start();
        View overlay = windows().get(0);
        // The double tap overlay is a 1 by 1 pixel window, and the tests feed it ACTION_OUTSIDE
        // touches as taps.
        assertEquals(1, overlay.getLayoutParams().width);
        assertEquals(1, overlay.getLayoutParams().height);

        idle(1000);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertFalse(locked());
        // Two outside touches 100 ms apart while the launcher is in front count as a double tap
        // and lock.
        idle(100);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertTrue(locked());
    }

    @Test
    public void doubleTapOverAnotherAppDoesNotLock() {
        prefs.putBoolean(prefs.doubleTapKey, true);
        prefs.putBoolean(prefs.deviceAdminKey, true);
        homeIs("com.example.launcher", "com.example.app");
        start();
        View overlay = windows().get(0);

        idle(1000);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0, 0);
        // While another app is in front, even two touches at the same instant do not lock.
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertFalse(locked());
    }

    @Test
    public void turboWakeHoldsAPartialWakeLockWhileTheScreenIsOff() {
        prefs.putBoolean(prefs.turboWakeKey, true);
        start();

        // Turbo wake trace: screen off schedules the lock, so at 400 ms none exists yet, and at
        // 500 ms one tagged "screen off" is held.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(400);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        idle(100);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("screen off", shadowOf(lock).getTag());

        // A second screen off while the lock is held makes no new wake lock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(500);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // idle(0) runs the screen on that is already queued, which releases the lock at once.
        idle(0);
        assertFalse(lock.isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A screen on 100 ms after screen off, before the 500 ms delay is up, cancels the pending
        // acquire. A second later, the latest wake lock is still the old released one.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(1000);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void withoutTurboWakeOrTheServiceScreenOffTakesNoLock() {
        start();
        // Without turbo wake, screen off takes no lock even after a full second.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(1000);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        prefs.putBoolean(prefs.turboWakeKey, true);
        service.destroy();
        service = null;
        // With turbo wake on but the service destroyed, screen off takes no lock, so the
        // screen-off handling ends with the service.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(1000);
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
