/*
 * Long-running service that switches on the gesture triggers chosen in preferences: shake via the
 * accelerometer, proximity via the proximity sensor, a double-tap overlay and a floating button.
 * onCreate fetches the sensors and registers the screen on/off receiver. Each onStartCommand
 * reloads preferences, enters or leaves foreground mode and rebuilds the sensor triggers, while
 * each overlay is created only when its static shown flag is false. onDestroy undoes these steps.
 * Foreground state is shared through the static PermissionUtils.foregroundActive flag.
 */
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

public class SmartScreenLiteService extends Service {

    /**
     * Filled by loadSettings on each start command. onDestroy reads useShake and useProximity to
     * decide which triggers to stop.
     */
    boolean serviceEnabled, useProximity, useDoubleTap, useShake, useFloatingButton;
    boolean foregroundMode;

    //settings
    PrefStore settings;
    /**
     * Integer settings handed to the triggers: proximityThreshold comes from the swipe-time key,
     * requiredShakes from the shake seek key, and buttonAlpha from the visibility key.
     */
    int proximityThreshold, requiredShakes, buttonAlpha;

    //foreground notifier
    public NoticeNotifier foregroundNotifier;

    //accelerometer
    public ShakeDetector shakeDetector;

    public ShakeGestureTrigger shakeTrigger;

    public Sensor accelerometer;

    public SensorManager sensorManager;

    //proximity
    public ProximitySensorListener proximityListener;

    public ProximityGestureTrigger proximityTrigger;

    public Sensor proximitySensor;

    public SensorManager proximityManager;

    HomeDoubleTapOverlay doubleTapOverlay;

    FloatingPowerButton floatingButton;

    // Screen on and off reach only a receiver registered at run time.
    ScreenOnOffReceiver screenOnOffReceiver = new ScreenOnOffReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //accelerometer
        shakeDetector = new ShakeDetector();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER);

        //proximity
        proximityListener = new ProximitySensorListener();
        proximityManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = proximityManager.getDefaultSensor(
                Sensor.TYPE_PROXIMITY);

        settings = new PrefStore(getApplicationContext());

        //Foreground notification
        foregroundNotifier = new NoticeNotifier(getApplicationContext());

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onDestroy. These two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(screenOnOffReceiver, screenFilter);
    }

    @Override
    public void onDestroy() {

        // With the notice setting on, showNotice is called once more instead of cancelling the
        // notice. Otherwise foreground mode is left only if the shared flag says it was entered.
        if (foregroundMode) {
            foregroundNotifier.showNotice();
        } else if (PermissionUtils.foregroundActive){
            foregroundNotifier.cancelNotice();
            stopForeground(true);
        }
        // Reset in every case, so the next updateForeground calls startForeground again.
        PermissionUtils.foregroundActive = false;

        // The shake trigger exists whenever useShake was true at the last start command, so this
        // call always has an object to stop.
        if (useShake) {
            shakeTrigger.stop();
        }

        if (useProximity) {
            proximityTrigger.stop();
        }

        // The static shown flags are checked rather than the fields, because each overlay object
        // is created only when its flag was false.
        if (FloatingPowerButton.shown) {
            floatingButton.hide();
        }

        if (HomeDoubleTapOverlay.shown) {
            doubleTapOverlay.hide();
        }

        unregisterReceiver(screenOnOffReceiver);
        super.onDestroy();
    }

    public void loadSettings() {
        serviceEnabled = settings.getBoolean(settings.toggleStartKey);
        useProximity = settings.getBoolean(settings.proximityKey);
        useDoubleTap = settings.getBoolean(settings.doubleTapKey);
        useShake = settings.getBoolean(settings.shakeKey);
        useFloatingButton = settings.getBoolean(settings.floatingButtonKey);
        proximityThreshold = settings.getInt(settings.swipeTimeKey);
        requiredShakes = settings.getInt(settings.shakeSeekKey);
        buttonAlpha = settings.getInt(settings.visibilityKey);
    }

    /**
     * Enters foreground at most once while the shared flag is true, and leaves it only if it was
     * entered. Repeated start commands with the same setting therefore change nothing.
     */
    public void updateForeground(){
        foregroundMode = settings.getBoolean(settings.showNoticeKey);
        if (foregroundMode) {
            // startForeground below uses the notifier's own id and builder, so the foreground
            // notification has the same id as the notice shown just before.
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

    public void startDoubleTapOverlay() {
        doubleTapOverlay = new HomeDoubleTapOverlay(getApplicationContext());
        doubleTapOverlay.show();
    }

    public void startFloatingButton() {
        floatingButton = new FloatingPowerButton(getApplicationContext(), buttonAlpha);
        floatingButton.show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        loadSettings();
        updateForeground();

        // Triggers are rebuilt on every start command with the current thresholds. The previous
        // ones are stopped first, so a trigger turned off no longer listens.
        if (shakeTrigger != null) {
            shakeTrigger.stop();
        }
        if (proximityTrigger != null) {
            proximityTrigger.stop();
        }
        if (useShake) {
            shakeTrigger = new ShakeGestureTrigger(getApplicationContext(), shakeDetector,
                    accelerometer, sensorManager, requiredShakes);
            shakeTrigger.start();
        }

        if(useProximity) {
            proximityTrigger = new ProximityGestureTrigger(getApplicationContext(),
                    proximityListener, proximitySensor, proximityManager, proximityThreshold
            );
            proximityTrigger.start();
        }

        // Overlays are not rebuilt. One already shown is kept even if the button alpha changed,
        // and none is hidden here when its setting is off.
        if (useDoubleTap && !HomeDoubleTapOverlay.shown) {
            startDoubleTapOverlay();
        }
        if (useFloatingButton && !FloatingPowerButton.shown) {
            startFloatingButton();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The system then
        // calls onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }
}
