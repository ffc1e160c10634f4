/*
 * Passes each proximity reading, the measured distance together with the sensor's maximum range,
 * to a single callback that can be set. Events from other sensor types, and events that arrive
 * while no callback is set, are dropped.
 */
package dev.valsalor.smartscreenlite.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ProximitySensorListener implements SensorEventListener {

    private ProximityCallback callback;

    public void setCallback(ProximityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (null != callback && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distanceInCM = event.values[0];
            // Sent along so that receivers can treat a reading equal to the maximum range as
            // "nothing near".
            float maxRange = event.sensor.getMaximumRange();
            callback.onProximity(distanceInCM, maxRange);

        }
    }

    public interface ProximityCallback {
        void onProximity(float distance, float maxRange);
    }


}
