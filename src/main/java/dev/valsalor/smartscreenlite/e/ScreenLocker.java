/*
 * Turns the screen off through the device policy service when the stored admin flag is set.
 * Otherwise it opens the setup activity so admin rights can be granted.
 */
package dev.valsalor.smartscreenlite.e;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import dev.valsalor.smartscreenlite.QuickSetupActivity;
import dev.valsalor.smartscreenlite.d.PrefStore;

public class ScreenLocker {
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private PrefStore prefs;

    public ScreenLocker(Context context) {
        this.context = context;
        prefs = new PrefStore(this.context);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public void lockScreen() {
        try {
            // The stored flag, not the policy service, decides the branch. Exceptions from either
            // branch are swallowed.
            if (prefs.getBoolean(prefs.deviceAdminKey)) {
                devicePolicyManager.lockNow();
            } else {
                Intent startPowerAdminSetup = new Intent(context, QuickSetupActivity.class);
                // NEW_TASK allows starting the activity from a context that is not an activity.
                startPowerAdminSetup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startPowerAdminSetup);
            }
        } catch (Exception e) {
        }
    }
}
