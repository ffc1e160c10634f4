/*
 * Starts the main service from a broadcast, but only when both the auto-start preference and the
 * toggle-start preference read true.
 */
package dev.valsalor.smartscreenlite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

public class BootCompleteReceiver extends BroadcastReceiver {

    Intent iService;
    PrefStore prefs;
    boolean autoStart, toggleStart;

    @Override
    public void onReceive(Context context, Intent intent) {
        iService = new Intent(context, SmartScreenLiteService.class);
        prefs = new PrefStore(context);
        autoStart = prefs.getBoolean(prefs.autoStartKey);
        toggleStart = prefs.getBoolean(prefs.toggleStartKey);

        // Auto-start alone is not enough, because ReceiverNotice writes false under the
        // toggle-start key when it stops the service.
        if (autoStart && toggleStart) {
            context.startService(iService);
        }
    }
}
