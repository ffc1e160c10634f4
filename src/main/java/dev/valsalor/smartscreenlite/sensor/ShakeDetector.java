package dev.valsalor.smartscreenlite.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer readings into shakes and reports a running count. The count restarts after
 * 500ms without a shake.
 */
public class ShakeDetector implements SensorEventListener {

    private ShakeCallback callback;
    private long lastShakeTime;
    private int shakeCount;

    public void setCallback(ShakeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (null != callback && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Each axis is expressed in g. A phone at rest reads about 1g in total.
            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be less accurate if it is close to 1g,
            // more accurate if it is way different from 1g.
            float gForce = (float) Math.sqrt((gX * gX) + (gY * gY) + (gZ * gZ));

            // Only readings above 2.5g count as a shake. For example, 30 m/s² on one axis alone is
            // about 3.06g.
            if (gForce > 2.5f) {
                long now = System.currentTimeMillis();
                // ignore shakes too close to each other (150ms)
                if (lastShakeTime + 150 > now) {
                    return;
                }

                // reset the shake count after 500ms of no shakes
                if (lastShakeTime + 500 < now) {
                    shakeCount = 0;
                }

                lastShakeTime = now;
                shakeCount++;
                // Shakes at t, t+200 and t+400ms report 1, 2 and 3. A shake at t+1000ms is more
                // than 500ms after the last one, so it reports 1. The first shake ever always
                // reports 1, because lastShakeTime starts at 0.
                callback.onShake(shakeCount);
            }
        }
    }

    public interface ShakeCallback {
        void onShake(int count);
    }
}
