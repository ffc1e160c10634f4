package dev.valsalor.smartscreenlite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import dev.valsalor.smartscreenlite.d.PrefStore;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    private boolean screenOn, lockEnabled;
    private PrefStore settings;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private void scheduleWakeLock() {
        if (lockEnabled) {
            // Waits 500 ms after screen-off, then takes a partial wake lock if the screen is still
            // off and none is held, only when turboWakeKey is set. new Handler() binds to the
            // calling thread's looper, so the runnable runs there.
            new Handler().postDelayed(new ScreenOffRunnable(), 500);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        settings = new PrefStore(context);
        lockEnabled = settings.getBoolean(settings.turboWakeKey);

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;

            // Release the wake lock taken while the screen was off
            if (this.wakeLock != null && this.wakeLock.isHeld())
                this.wakeLock.release();

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            scheduleWakeLock();
        }
    }

    class ScreenOffRunnable implements Runnable {

        @Override
        public void run() {
            // Skipped when the screen came back on first or an earlier lock is still held.
            if (screenOn || (wakeLock != null && wakeLock.isHeld())) {
                return;
            }
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen stays off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "screen off");
            wakeLock.acquire();
        }
    }

}
