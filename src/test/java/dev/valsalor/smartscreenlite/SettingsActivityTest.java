/*
 * Checks SettingsActivity against the same PrefStore keys other components read. Its check boxes
 * and radio buttons restore from and write to those keys. The notice box posts or cancels
 * notification 774 and starts SmartScreenLiteService. The uninstall button opens a confirmation
 * dialog. BootCompleteReceiver is driven directly to show that what this screen stores is what the
 * boot path acts on. The device-policy shadow holds an active Device_Admin so the tests can see
 * whether uninstall removes it; removal depends on deviceAdminKey, not on whether the admin is
 * active.
 */
package dev.valsalor.smartscreenlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.receiver.BootCompleteReceiver;
import dev.valsalor.smartscreenlite.receiver.Device_Admin;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadows of these services record posted notifications and active admins for the checks
     * below.
     */
    private final DevicePolicyManager devicePolicy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * The same admin component QuickSetupActivity asks the user to activate.
     */
    private final ComponentName admin = new ComponentName(app, Device_Admin.class);

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private boolean checked(SettingsActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void choicesAreStoredUnderTheKeysTheRestOfTheAppReads() {
        prefs.putBoolean(prefs.turboWakeKey, true);
        prefs.putBoolean(prefs.radioHomeOnlyKey, true);
        // Both keys were stored before opening, so the screen's first state comes from them.
        SettingsActivity activity = open();
        assertTrue(checked(activity, R.id.chk_turboWake));
        assertFalse(checked(activity, R.id.chk_autoStart));
        assertTrue(checked(activity, R.id.radio_homeOnly));

        activity.findViewById(R.id.chk_turboWake).performClick();
        activity.findViewById(R.id.chk_autoStart).performClick();
        // Each box flips its key; choosing a radio writes all three home keys, leaving only the
        // chosen one true.
        activity.findViewById(R.id.radio_homeFullScreen).performClick();
        assertFalse(prefs.getBoolean(prefs.turboWakeKey));
        assertTrue(prefs.getBoolean(prefs.autoStartKey));
        assertFalse(prefs.getBoolean(prefs.radioAllKey));
        assertFalse(prefs.getBoolean(prefs.radioHomeOnlyKey));
        assertTrue(prefs.getBoolean(prefs.radioHomeFullScreenKey));

        prefs.putBoolean(prefs.toggleStartKey, true);
        // With the master toggle on and autoStart just stored, a boot broadcast starts a service.
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(app).getNextStartedService());

        // A fresh screen shows the stored choices rather than the layout defaults.
        SettingsActivity reopened = open();
        assertFalse(checked(reopened, R.id.chk_turboWake));
        assertTrue(checked(reopened, R.id.chk_autoStart));
        assertTrue(checked(reopened, R.id.radio_homeFullScreen));
    }

    @Test
    public void noticeBoxShowsOrCancelsTheNoticeAndStartsTheService() {
        // The master toggle is on, so changing the notice starts the service.
        prefs.putBoolean(prefs.toggleStartKey, true);
        SettingsActivity activity = open();

        activity.findViewById(R.id.chk_showNotice).performClick();
        assertTrue(prefs.getBoolean(prefs.showNoticeKey));
        assertNotNull(shadowOf(notifications).getNotification(774));
        assertEquals(SmartScreenLiteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.chk_showNotice).performClick();
        assertFalse(prefs.getBoolean(prefs.showNoticeKey));
        // Unchecking cancels the same notification id.
        assertNull(shadowOf(notifications).getNotification(774));
    }

    private Dialog askUninstall(SettingsActivity activity) {
        // Uninstall first shows a dialog titled with the uninstalling string; nothing else happens
        // until one of its buttons is clicked.
        activity.findViewById(R.id.bt_uninstall).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.uninstalling),
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        return dialog;
    }

    @Test
    public void uninstallRemovesTheDeviceAdminThenOpensDelete() {
        // deviceAdminKey is set and the admin is active, so confirming deactivates the admin
        // before the delete screen opens.
        prefs.putBoolean(prefs.deviceAdminKey, true);
        shadowOf(devicePolicy).setActiveAdmin(admin);
        SettingsActivity activity = open();

        Dialog dialog = askUninstall(activity);
        dialog.findViewById(R.id.tv_dialog_ok).performClick();

        assertFalse(devicePolicy.isAdminActive(admin));
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        // The dialog closes once the delete screen is started.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void uninstallCancelClosesAndYesWithoutTheFlagKeepsTheAdmin() {
        // The admin is active, but deviceAdminKey was never stored.
        shadowOf(devicePolicy).setActiveAdmin(admin);
        SettingsActivity activity = open();

        Dialog dialog = askUninstall(activity);
        // Cancel closes the dialog and starts nothing.
        dialog.findViewById(R.id.tv_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Confirming without the flag leaves the admin active yet still opens the package delete
        // screen.
        askUninstall(activity).findViewById(R.id.tv_dialog_ok).performClick();
        assertTrue(devicePolicy.isAdminActive(admin));
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
