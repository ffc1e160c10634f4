/*
 * Turns the screen on by taking a short bright wake lock that forces a wakeup.
 */
package dev.valsalor.smartscreenlite.e;

import android.content.Context;
import android.os.PowerManager;

public class ScreenWaker {
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    Context context;

    public ScreenWaker(Context context) {
        this.context = context;
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    }

    public void wakeScreen() {
        try {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    |PowerManager.ACQUIRE_CAUSES_WAKEUP
                    |PowerManager.ON_AFTER_RELEASE, "turn screen on");

            // Creates a fresh lock on each call, released automatically after 5000 ms;
            // ON_AFTER_RELEASE keeps the screen lit briefly after that. Exceptions are swallowed.
            wakeLock.acquire(5000);
        } catch (Exception e) {
        }
    }
}
