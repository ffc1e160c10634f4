/*
 * Exercises QuickSetupActivity, which shows one button per grant that is not yet given, plus a
 * final setup button. Which buttons show depends on the state faked before the activity is built:
 * device admin through PrefStore, overlay through the Settings shadow, and usage access through
 * AppOpsManager. The accessibility button shows only when the intent carries the Accessibility
 * extra and the accessibility service is not reported running. Grant state is read when the screen
 * opens, so later steps build a new activity to see it. Each button starts its system settings
 * screen, and the usage-access and accessibility buttons also start an InstructionActivity on top.
 */
package dev.valsalor.smartscreenlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.receiver.Device_Admin;
import dev.valsalor.smartscreenlite.services.SSLiteAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class QuickSetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);

    private QuickSetupActivity open(boolean forAccessibility) {
        Intent intent = new Intent(app, QuickSetupActivity.class);
        if (forAccessibility)
            intent.putExtra("Accessibility", true);
        return Robolectric.buildActivity(QuickSetupActivity.class, intent).setup().get();
    }

    private boolean shown(QuickSetupActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachMissingPermissionButtonOpensItsSystemScreen() {
        // Only MODE_ALLOWED counts as usage access.
        MainActivityTest.setUsageAccess(app, AppOpsManager.MODE_DEFAULT);
        QuickSetupActivity activity = open(false);
        ShadowActivity shadow = shadowOf(activity);
        // Nothing else is granted, so all three permission buttons show, while accessibility stays
        // hidden without the extra.
        assertTrue(shown(activity, R.id.bt_activateAdmin));
        assertTrue(shown(activity, R.id.bt_usageAccess));
        assertTrue(shown(activity, R.id.bt_drawOverlay));
        assertFalse(shown(activity, R.id.bt_accessibility));

        activity.findViewById(R.id.bt_activateAdmin).performClick();
        Intent admin = shadow.getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        // The admin request names Device_Admin and carries the adminsShow text as its explanation.
        assertEquals(new ComponentName(app, Device_Admin.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.adminsShow), admin.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        activity.findViewById(R.id.bt_usageAccess).performClick();
        // Started intents come back latest first.
        Intent instruction = shadow.getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), instruction.getComponent().getClassName());
        // The instruction comes after the settings intent and carries NEW_TASK, so it lands above
        // the settings screen.
        assertTrue((instruction.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadow.getNextStartedActivity().getAction());

        activity.findViewById(R.id.bt_drawOverlay).performClick();
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen is opened for this package alone, through a package: URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // The instruction screen's OK button only finishes it.
        InstructionActivity shownInstruction = Robolectric.buildActivity(InstructionActivity.class, instruction).setup().get();
        shownInstruction.findViewById(R.id.bt_instructionOk).performClick();
        assertTrue(shownInstruction.isFinishing());
    }

    @Test
    public void accessibilityButtonOnlyWithTheExtraAndWhileTheServiceIsOff() {
        QuickSetupActivity activity = open(true);
        // With the extra and no running entry for the service, the button shows.
        assertTrue(shown(activity, R.id.bt_accessibility));
        // Like usage access, this opens the settings screen and then the instruction above it.
        activity.findViewById(R.id.bt_accessibility).performClick();
        // Started intents come back latest first.
        assertEquals(InstructionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        MainActivityTest.serviceRunning(app, SSLiteAccessibilityService.class);
        // Once the service is reported running, a new screen hides the button even with the extra.
        assertFalse(shown(open(true), R.id.bt_accessibility));
    }

    @Test
    public void setupButtonFinishesOnlyWhenEverythingNeededIsGranted() {
        QuickSetupActivity activity = open(false);
        Button setup = activity.findViewById(R.id.bt_quickSetup);
        // Nothing is granted, so the click does not finish the screen.
        setup.performClick();
        assertFalse(activity.isFinishing());

        MainActivityTest.grantPermissions(app);
        prefs.putBoolean(prefs.doubleTapKey, true);
        // The grants are present and double tap is on, so only the accessibility step is left; the
        // permission buttons hide but setup still cannot finish.
        activity = open(true);
        setup = activity.findViewById(R.id.bt_quickSetup);
        assertFalse(shown(activity, R.id.bt_activateAdmin));
        assertFalse(shown(activity, R.id.bt_usageAccess));
        assertFalse(shown(activity, R.id.bt_drawOverlay));
        setup.performClick();
        assertFalse(activity.isFinishing());

        MainActivityTest.serviceRunning(app, SSLiteAccessibilityService.class);
        activity = open(true);
        setup = activity.findViewById(R.id.bt_quickSetup);
        // With the service running nothing is left to grant, the button reads as done, and a click
        // finishes.
        assertEquals(app.getString(R.string.done), setup.getText().toString());
        setup.performClick();
        assertTrue(activity.isFinishing());
    }
}
