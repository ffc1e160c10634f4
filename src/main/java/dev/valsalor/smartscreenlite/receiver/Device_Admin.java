/*
 * Mirrors the device-admin state into the preference store. Enabling writes true under the
 * device-admin key and disabling writes false, so other code can read the flag from preferences.
 */
package dev.valsalor.smartscreenlite.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dev.valsalor.smartscreenlite.d.PrefStore;

public class Device_Admin extends DeviceAdminReceiver {

    PrefStore prefs;

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        prefs = new PrefStore(context);
        prefs.putBoolean(prefs.deviceAdminKey, false);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        prefs = new PrefStore(context);
        prefs.putBoolean(prefs.deviceAdminKey, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only checks whether the incoming intent carries the new-task flag and logs a warning
        // when it is missing. The superclass call above still handles the broadcast either way.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0)
            Log.w("TAG", "Cannot start ADD_DEVICE_ADMIN as a new task");
    }
}
