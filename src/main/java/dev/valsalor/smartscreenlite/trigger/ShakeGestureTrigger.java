/*
 * Locks the screen when the accelerometer-based ShakeDetector reports a shake count equal to the
 * required number. start sets the detector's callback and registers it for the given sensor at the
 * fastest rate; stop unregisters it. A required count of -1 is treated as 1.
 */
package dev.valsalor.smartscreenlite.trigger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import dev.valsalor.smartscreenlite.sensor.ShakeDetector;
import dev.valsalor.smartscreenlite.e.ScreenLocker;

public class ShakeGestureTrigger {

    private Context context;
    private ScreenLocker screenLocker;
    private ShakeDetector shakeDetector;
    private Sensor sensor;
    private SensorManager sensorManager;

    private int requiredShakes;

    public ShakeGestureTrigger(Context context, ShakeDetector shakeDetector, Sensor sensor,
                               SensorManager sensorManager, int requiredShakes) {
        this.context = context;
        this.shakeDetector = shakeDetector;
        this.sensor = sensor;
        this.sensorManager = sensorManager;
        this.requiredShakes = requiredShakes;

        screenLocker = new ScreenLocker(this.context);
        if (this.requiredShakes == -1) {
            this.requiredShakes = 1;
        }
    }

    public void start() {
        shakeDetector.setCallback(new ShakeDetector.ShakeCallback() {
            @Override
            public void onShake(int count) {
                // Tests equality, not at-least. With requiredShakes 3, counts 1 and 2 do nothing
                // and 3 locks. Count 4 and later do nothing until the detector resets its count
                // after 500 ms without a shake.
                if (count == requiredShakes) {
                    screenLocker.lockScreen();
                }
            }
        });

        sensorManager.registerListener(shakeDetector, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Exceptions while unregistering are swallowed, and a null sensorManager is skipped.
     */
    public void stop() {
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(shakeDetector);
        } catch (Exception e) {

        }
    }
}
