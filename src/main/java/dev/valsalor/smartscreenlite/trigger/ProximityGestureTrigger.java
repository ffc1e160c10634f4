/*
 * Wakes the screen after the proximity sensor sees an object move away a required number of times.
 * start installs a callback on the given ProximitySensorListener and registers it at the fastest
 * rate; stop unregisters it. A required count of -1 is treated as 1, which wakes on every far
 * reading. Larger counts build up in pressCount, which each posted reset task clears 500 ms after
 * it was posted.
 */
package dev.valsalor.smartscreenlite.trigger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import dev.valsalor.smartscreenlite.sensor.ProximitySensorListener;
import dev.valsalor.smartscreenlite.e.ScreenWaker;

public class ProximityGestureTrigger {

    private Context context;

    private ProximitySensorListener proximityListener;
    private Sensor sensor;
    private SensorManager sensorManager;

    private int pressCount = 0;
    private int requiredCount;
    private ScreenWaker screenWaker;

    public ProximityGestureTrigger(Context context, ProximitySensorListener proximityListener,
                                   Sensor sensor, SensorManager sensorManager, int requiredCount) {
        this.context = context;
        this.proximityListener = proximityListener;
        this.sensor = sensor;
        this.sensorManager = sensorManager;
        this.requiredCount = requiredCount;
        if (this.requiredCount == -1) {
            this.requiredCount = 1;
        }
        screenWaker = new ScreenWaker(context);
    }

    public void start() {
        proximityListener.setCallback(new ProximitySensorListener.ProximityCallback() {
            @Override
            public void onProximity(float distance, float maxRange) {
                // a reading at the sensor's maximum range means the object moved away
                if (distance == sensor.getMaximumRange()) {
                    // With requiredCount 2, the first far reading sets pressCount to 1 and posts a
                    // reset. A second far reading before any reset runs brings it to 2, which
                    // wakes the screen and sets it back to 0. If a reset runs in between, counting
                    // starts over.
                    if (requiredCount > 1) {
                        pressCount = pressCount + 1;
                    } else {
                        screenWaker.wakeScreen();
                    }
                }

                if (pressCount == requiredCount) {
                    screenWaker.wakeScreen();
                    pressCount = 0;
                } else if (pressCount > 0) {
                    // Every reading made while the count is above zero posts another reset, and
                    // earlier resets are not cancelled. The count is therefore cleared 500 ms
                    // after the first pending post. The Handler binds to the calling thread's
                    // looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new ResetCounterTask(), 500);
                }
            }
        });

        sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Exceptions while unregistering are swallowed, so stop can be called even if start never ran.
     */
    public void stop() {
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(proximityListener);
        } catch (Exception e) {

        }
    }

    class ResetCounterTask implements Runnable {

        @Override
        public void run() {
            pressCount = 0;
        }
    }

}
