package dev.valsalor.smartscreenlite.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

import dev.valsalor.smartscreenlite.sensor.ProximitySensorListener;
import dev.valsalor.smartscreenlite.sensor.ShakeDetector;
import dev.valsalor.smartscreenlite.trigger.FloatingPowerButton;
import dev.valsalor.smartscreenlite.trigger.HomeDoubleTapOverlay;
import dev.valsalor.smartscreenlite.trigger.ProximityGestureTrigger;
import dev.valsalor.smartscreenlite.trigger.ShakeGestureTrigger;
import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.f.NoticeNotifier;
import dev.valsalor.smartscreenlite.receiver.ScreenOnOffReceiver;
import dev.valsalor.smartscreenlite.util.PermissionUtils;

/**
 * Sticky service that rereads preferences on every start and sets up shake and proximity triggers,
 * overlays and the foreground notice.
 */
public class SmartScreenLiteService extends Service {

    boolean useAccelerometer, useProximity, useScreenMonitor, useTiltController, useTaskMonitor;
    boolean foregroundMode;

    //settings
    PrefStore settings;
    int proximityThreshold, tiltThreshold, taskThreshold;

    //foreground notifier
    public NoticeNotifier foregroundNotifier;

    //accelerometer
    public ShakeDetector accelerometerListener;

    public ShakeGestureTrigger tiltController;

    public Sensor accelerometer;

    public SensorManager sensorManager;

    //proximity
    public ProximitySensorListener proximityListener;

    public ProximityGestureTrigger proximityController;

    public Sensor proximitySensor;

    public SensorManager proximityManager;

    HomeDoubleTapOverlay screenMonitor;

    FloatingPowerButton taskMonitor;

    // Screen on and off reach only a receiver registered at run time.
    ScreenOnOffReceiver screenOnOffReceiver = new ScreenOnOffReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service. Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //accelerometer
        accelerometerListener = new ShakeDetector();
        // getDefaultSensor returns null on devices without an accelerometer.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER);

        //proximity
        proximityListener = new ProximitySensorListener();
        // This is the same system SensorManager as above, kept in a separate field for the
        // proximity path.
        proximityManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = proximityManager.getDefaultSensor(
                Sensor.TYPE_PROXIMITY);

        settings = new PrefStore(getApplicationContext());

        //Foreground notification
        foregroundNotifier = new NoticeNotifier(getApplicationContext());

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOffReceiver, screenFilter);
    }

    @Override
    public void onDestroy() {

        // With the notice enabled it is reposted, so it stays visible after the service stops.
        if (foregroundMode) {
            foregroundNotifier.showNotice();
        } else if (PermissionUtils.foregroundActive){
            foregroundNotifier.cancelNotice();
            stopForeground(true);
        }
        PermissionUtils.foregroundActive = false;

        if (useTiltController) {
            tiltController.stop();
        }

        if (useProximity) {
            proximityController.stop();
        }

        // Overlays are hidden based on their static shown flags, not on the use* flags.
        if (FloatingPowerButton.shown) {
            taskMonitor.hide();
        }

        if (HomeDoubleTapOverlay.shown) {
            screenMonitor.hide();
        }

        unregisterReceiver(screenOnOffReceiver);
        super.onDestroy();
    }

    /**
     * Must run before updateForeground and the trigger setup, because both depend on these values.
     */
    public void loadSettings() {
        useAccelerometer = settings.getBoolean(settings.toggleStartKey);
        useProximity = settings.getBoolean(settings.proximityKey);
        useScreenMonitor = settings.getBoolean(settings.doubleTapKey);
        useTiltController = settings.getBoolean(settings.shakeKey);
        useTaskMonitor = settings.getBoolean(settings.floatingButtonKey);
        // Stored swipe time, shake sensitivity and visibility become the proximity, shake and
        // floating-button thresholds.
        proximityThreshold = settings.getInt(settings.swipeTimeKey);
        tiltThreshold = settings.getInt(settings.shakeSeekKey);
        taskThreshold = settings.getInt(settings.visibilityKey);
    }

    public void updateForeground(){
        foregroundMode = settings.getBoolean(settings.showNoticeKey);
        if (foregroundMode) {
            // Guards against calling startForeground again on repeated start commands while
            // already in the foreground.
            if(!PermissionUtils.foregroundActive){
                foregroundNotifier.showNotice();
                //show the notice and enable foreground
                startForeground(foregroundNotifier.notificationId, foregroundNotifier.builder.build());
                PermissionUtils.foregroundActive = true;
            }
        } else if (PermissionUtils.foregroundActive){
            //Only remove notice if foregroundMode is false and
            //foregroundActive is true
            foregroundNotifier.cancelNotice(); //cancel the notice
            stopForeground(true); //exit foreground mode
            PermissionUtils.foregroundActive = false;
        }
    }

    public void startScreenMonitor() {
        screenMonitor = new HomeDoubleTapOverlay(getApplicationContext());
        screenMonitor.show();
    }

    public void startTaskMonitor() {
        taskMonitor = new FloatingPowerButton(getApplicationContext(), taskThreshold);
        taskMonitor.show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        loadSettings();
        updateForeground();

        // Triggers are rebuilt on every start command with the current thresholds. The previous
        // ones are stopped first, so a trigger turned off no longer listens.
        if (tiltController != null) {
            tiltController.stop();
        }
        if (proximityController != null) {
            proximityController.stop();
        }
        if (useTiltController) {
            tiltController = new ShakeGestureTrigger(getApplicationContext(), accelerometerListener,
                    accelerometer, sensorManager, tiltThreshold);
            tiltController.start();
        }

        if(useProximity) {
            proximityController = new ProximityGestureTrigger(getApplicationContext(),
                    proximityListener, proximitySensor, proximityManager, proximityThreshold
            );
            proximityController.start();
        }

        // The static shown flags stop a repeated start from adding a second overlay.
        if (useScreenMonitor && !HomeDoubleTapOverlay.shown) {
            startScreenMonitor();
        }
        if (useTaskMonitor && !FloatingPowerButton.shown) {
            startTaskMonitor();
        }

        // The system may restart the service with a null intent. The intent is never read, so
        // settings still load.
        return START_STICKY;
    }
}
