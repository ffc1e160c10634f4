/*
 * Toggles the main service when a broadcast carries a true "Start" extra. It asks the activity
 * manager whether the service class is running, then stops the service if so and starts it
 * otherwise. The toggle-start preference is written to match the new state before that call, so
 * BootCompleteReceiver reads it on the next boot. The notice is shown again after either branch.
 */
package dev.valsalor.smartscreenlite.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.f.NoticeNotifier;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

public class ReceiverNotice extends BroadcastReceiver {

    PrefStore settings;
    boolean serviceRunning, startRequested;

    /**
     * Scans every running service the activity manager reports, with Integer.MAX_VALUE as the
     * count limit, and compares fully qualified class names; the first match returns true.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        serviceRunning = isServiceRunning(SmartScreenLiteService.class, context);
        // A missing extra defaults to false, so a broadcast without it changes nothing.
        startRequested = intent.getBooleanExtra("Start", false);
        settings = new PrefStore(context);

        if (startRequested) {
            if (serviceRunning) {
                        settings.putBoolean(settings.toggleStartKey, false);
                        Intent iService = new Intent(context, SmartScreenLiteService.class);
                        context.stopService(iService);
                new NoticeNotifier(context).showNotice();

            } else {
                        settings.putBoolean(settings.toggleStartKey, true);
                        Intent iService = new Intent(context, SmartScreenLiteService.class);
                        context.startService(iService);
                new NoticeNotifier(context).showNotice();
            }
        }
    }
}
