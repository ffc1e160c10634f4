/*
 * Setup screen that shows one button for each missing requirement: the device admin flag, overlay
 * permission, usage access and, when opened with the Accessibility extra, the accessibility
 * service. Each button is hidden once its requirement holds. A tap hands the user to the matching
 * system screen or permission request. refreshButtons runs on creation and again in onPostResume,
 * so returning from those screens updates the buttons. The quick setup button finishes the
 * activity once every required item holds; the accessibility service counts only when double tap
 * is stored on.
 */
package dev.valsalor.smartscreenlite;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import dev.valsalor.smartscreenlite.util.PermissionUtils;
import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.receiver.Device_Admin;
import dev.valsalor.smartscreenlite.services.SSLiteAccessibilityService;

public class QuickSetupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code sent with the overlay permission request; the device admin request passes 74
     * instead.
     */
    public static int overlayRequestCode = 1234;
    private Button quickSetupButton;
    private Button activateAdminButton;
    private Button accessibilityButton;
    private Button drawOverlayButton;
    private Button usageAccessButton;
    private PrefStore settings;
    /**
     * Extras of the launching intent, fetched again on every refreshButtons call.
     */
    private Bundle extras;

    /**
     * Opens the system prompt to activate Device_Admin, with the explanation string from resources
     * shown to the user.
     */
    private void requestDeviceAdmin() {
        ComponentName deviceAdmin = new ComponentName(getApplicationContext(), Device_Admin.class);
        Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.adminsShow));
        startActivityForResult(adminIntent, 74);
    }

    /**
     * Checks the usage stats app op for this package's uid. Only MODE_ALLOWED counts, so any other
     * mode means no access. Before Lollipop it returns true, and if the package lookup fails it
     * returns false.
     */
    public boolean hasUsageAccess() {
        boolean result = false;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } else {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_activateAdmin:
                requestDeviceAdmin();
                break;
            case R.id.bt_usageAccess:
                openUsageAccess();
                break;
            case R.id.bt_accessibility:
                openAccessibilitySettings();
                break;
            case R.id.bt_drawOverlay:
                requestOverlayPermission();
                break;
            case R.id.bt_quickSetup:
                finishIfSetupDone();
                break;
        }
    }

    /**
     * Uses the same conditions as updateQuickSetupButton; if any fails, the tap does nothing and
     * the screen stays open.
     */
    private void finishIfSetupDone() {
        if (settings.getBoolean(settings.doubleTapKey)) {
            if (settings.getBoolean(settings.deviceAdminKey) &&
                    settings.isServiceRunning(SSLiteAccessibilityService.class, getApplicationContext()) &&
                    PermissionUtils.hasOverlayPermission(getApplicationContext())
                    && hasUsageAccess()) {
                finish();
            }
        } else {
            if (settings.getBoolean(settings.deviceAdminKey) &&
                    PermissionUtils.hasOverlayPermission(getApplicationContext())
                    && hasUsageAccess()) {
                finish();
            }
        }
    }

    /**
     * Only ever sets the done text; if a requirement later fails, nothing here resets the label.
     */
    private void updateQuickSetupButton() {
        if (settings.getBoolean(settings.doubleTapKey)) {
            if (settings.getBoolean(settings.deviceAdminKey) &&
                    settings.isServiceRunning(SSLiteAccessibilityService.class, getApplicationContext()) &&
                    PermissionUtils.hasOverlayPermission(getApplicationContext())
                    && hasUsageAccess()) {
                quickSetupButton.setText(getResources().getString(R.string.done));
            }
        } else {
            if (settings.getBoolean(settings.deviceAdminKey) &&
                    PermissionUtils.hasOverlayPermission(getApplicationContext())
                    && hasUsageAccess()) {
                quickSetupButton.setText(getResources().getString(R.string.done));
            }
        }
    }

    private void refreshButtons() {
        if (settings.getBoolean(settings.deviceAdminKey))
            activateAdminButton.setVisibility(View.GONE);
        else activateAdminButton.setVisibility(View.VISIBLE);
        if (PermissionUtils.hasOverlayPermission(getApplicationContext()))
            drawOverlayButton.setVisibility(View.GONE);
        else drawOverlayButton.setVisibility(View.VISIBLE);
        // getExtras returns null when the launch had no extras, and the exception that follows is
        // caught. In that case, and when the extra is false, the accessibility button keeps its
        // current visibility.
        try {
            extras = getIntent().getExtras();
            boolean forAccessibility = extras.getBoolean("Accessibility");
            if (forAccessibility) {
                if (settings.isServiceRunning(SSLiteAccessibilityService.class, getApplicationContext()))
                    accessibilityButton.setVisibility(View.GONE);
                else accessibilityButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
        if (hasUsageAccess())
            usageAccessButton.setVisibility(View.GONE);
        else usageAccessButton.setVisibility(View.VISIBLE);
        // Runs last, so the label follows the same checks that just set the buttons.
        updateQuickSetupButton();
    }

    /**
     * Opens settings only when access is missing. The instruction screen is started right after,
     * with NEW_TASK because it is started from the application context.
     */
    private void openUsageAccess() {
        if(!hasUsageAccess()){
            startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
            Intent instructIntent = new Intent(getApplicationContext(), InstructionActivity.class);
            instructIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(instructIntent);
        }
    }

    /**
     * Unlike usage access, opens every time, even when the accessibility service already runs.
     */
    private void openAccessibilitySettings() {
        startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        Intent instructIntent = new Intent(getApplicationContext(), InstructionActivity.class);
        instructIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(instructIntent);
    }

    /**
     * Below Marshmallow, or when overlays are already allowed, nothing is started.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, overlayRequestCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_setup);
        settings = new PrefStore(getApplicationContext());
        quickSetupButton = findViewById(R.id.bt_quickSetup);
        activateAdminButton = findViewById(R.id.bt_activateAdmin);
        accessibilityButton = findViewById(R.id.bt_accessibility);
        drawOverlayButton = findViewById(R.id.bt_drawOverlay);
        usageAccessButton = findViewById(R.id.bt_usageAccess);
        quickSetupButton.setOnClickListener(this);
        activateAdminButton.setOnClickListener(this);
        accessibilityButton.setOnClickListener(this);
        drawOverlayButton.setOnClickListener(this);
        usageAccessButton.setOnClickListener(this);
        refreshButtons();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        refreshButtons();
    }
}
