/*
 * Main screen that shows stored preferences as a master toggle, four feature switches and three
 * seek bars, and writes the user's changes back through PrefStore. onCreate binds the views and
 * makes this activity the listener for their clicks, checked changes and seek bar events. It then
 * loads the saved state, and those listeners are already active while it does. Each switch or row
 * tap ends in onClick, which calls a handler for that feature; when the handler's conditions hold,
 * it saves the flag, updates the detail text and settings panel, and restarts the service. Only
 * the master toggle decides whether SmartScreenLiteService runs, and missing permissions send the
 * user to QuickSetupActivity.
 */
package dev.valsalor.smartscreenlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.util.AdManager;
import dev.valsalor.smartscreenlite.util.PermissionUtils;
import dev.valsalor.smartscreenlite.c.FeedbackManager;
import dev.valsalor.smartscreenlite.services.SSLiteAccessibilityService;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

/**
 * Acts as the single listener for every row, switch and seek bar bound in bindListeners, and tells
 * them apart by view id in each callback.
 */
public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Explicit intent for SmartScreenLiteService, built once in onCreate; every start and stop
     * call in this class uses this same instance.
     */
    private Intent serviceIntent;
    private FeedbackManager menuActions;
    private AdManager adManager;
    private PrefStore settings;
    private ToggleButton toggleStart;
    private LinearLayout proximityLayout;
    private LinearLayout doubleTapLayout;
    private LinearLayout shakeLayout;
    private LinearLayout floatingButtonLayout;
    private LinearLayout settingLayout;
    private LinearLayout languageLayout;
    private LinearLayout upgradeProLayout;
    private LinearLayout checkUpdateLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout shareLayout;
    private LinearLayout ratingLayout;
    private LinearLayout aboutLayout;
    private LinearLayout moreLayout;
    private LinearLayout proximitySettingLayout;
    private LinearLayout floatingButtonSettingLayout;
    private SwitchCompat proximitySwitch;
    private SwitchCompat doubleTapSwitch;
    private SwitchCompat shakeSwitch;
    private SwitchCompat floatingButtonSwitch;
    private SeekBar swipeTimeSeek;
    private SeekBar visibilitySeek;
    private SeekBar shakeTimeSeek;
    private TextView proximityDetailText;
    private TextView doubleTapDetailText;
    private TextView shakeDetailText;
    private TextView floatingButtonDetailText;
    private TextView swipeTimeText;
    private TextView visibilityText;
    private TextView shakeTimeText;
    private LinearLayout shakeSettingsLayout;
    /**
     * Values read from PrefStore in loadSettings and used only there. swipeTime and shakeTime are
     * stored 1-based, and visibility uses the bar's own 0..100 scale. Later changes go straight
     * from the seek bars to PrefStore.
     */
    private int swipeTime;
    private int visibility;
    private int shakeTime;

    /**
     * GONE rather than INVISIBLE, so the hidden panel takes no space in the layout; the other two
     * panel helpers follow the same rule.
     */
    private void setShakeSettingsVisible(boolean visible){
        if (visible)
            shakeSettingsLayout.setVisibility(View.VISIBLE);
        else
            shakeSettingsLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the shake row's summary to the on or off resource string, matching the state passed in;
     * the other detail helpers work the same way for their rows.
     */
    private void updateShakeDetail(boolean update){
        if (update)
            shakeDetailText.setText(getResources().getString(R.string.tv_on));
        else
            shakeDetailText.setText(getResources().getString(R.string.tv_off));
    }

    private void updateFloatingButtonDetail(boolean update){
        if (update)
            floatingButtonDetailText.setText(getResources().getString(R.string.tv_on));
        else
            floatingButtonDetailText.setText(getResources().getString(R.string.tv_off));
    }

    /**
     * Must run before bindListeners and loadSettings, because both dereference these fields. An id
     * that is missing from activity_main would leave its field null and fail there.
     */
    private void bindViews(){
        toggleStart = findViewById(R.id.toggle_start);
        proximityLayout = findViewById(R.id.layout_proximity);
        doubleTapLayout = findViewById(R.id.layout_doubleTap);
        shakeLayout = findViewById(R.id.layout_shake);
        floatingButtonLayout = findViewById(R.id.layout_floatingButton);
        settingLayout = findViewById(R.id.layout_setting);
        languageLayout = findViewById(R.id.layout_language);
        upgradeProLayout = findViewById(R.id.layout_menuUpgradePro);
        checkUpdateLayout = findViewById(R.id.layout_menuCheckUpdate);
        feedbackLayout = findViewById(R.id.layout_menuFeedback);
        shareLayout = findViewById(R.id.layout_menuShare);
        ratingLayout = findViewById(R.id.layout_menuRating);
        moreLayout = findViewById(R.id.layout_menuMore);
        aboutLayout = findViewById(R.id.layout_menuAbout);
        floatingButtonSettingLayout = findViewById(R.id.layout_floatingButtonSetting);
        proximitySettingLayout = findViewById(R.id.layout_proximitySetting);
        shakeSettingsLayout = findViewById(R.id.layout_shakeSettings);
        proximitySwitch = findViewById(R.id.swc_proximity);
        doubleTapSwitch = findViewById(R.id.swc_doubleTap);
        shakeSwitch = findViewById(R.id.swc_shake);
        floatingButtonSwitch = findViewById(R.id.swc_floatingButton);
        swipeTimeSeek = findViewById(R.id.seek_swipeTime);
        visibilitySeek = findViewById(R.id.seek_visibility);
        shakeTimeSeek = findViewById(R.id.seek_shakeTime);
        proximityDetailText = findViewById(R.id.tv_proximityDetail);
        doubleTapDetailText = findViewById(R.id.tv_doubleTapDetail);
        shakeDetailText = findViewById(R.id.tv_shakeDetail);
        floatingButtonDetailText = findViewById(R.id.tv_floatingButtonDetail);
        swipeTimeText = findViewById(R.id.tv_swipeTime);
        visibilityText = findViewById(R.id.tv_visibility);
        shakeTimeText = findViewById(R.id.tv_shakeTime);
    }

    private void setFloatingButtonSettingVisible(boolean visible){
        if (visible)
            floatingButtonSettingLayout.setVisibility(View.VISIBLE);
        else
            floatingButtonSettingLayout.setVisibility(View.GONE);
    }
    /**
     * Switches get two listeners. onCheckedChanged hears every switch but acts only on
     * toggle_start, so the feature switches do their work through onClick. onClick fires on a user
     * tap or performClick, not on the setChecked calls in loadSettings.
     */
    private void bindListeners(){
        proximityLayout.setOnClickListener(this);
        doubleTapLayout.setOnClickListener(this);
        shakeLayout.setOnClickListener(this);
        floatingButtonLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        upgradeProLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        ratingLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        toggleStart.setOnCheckedChangeListener(this);
        proximitySwitch.setOnCheckedChangeListener(this);
        doubleTapSwitch.setOnCheckedChangeListener(this);
        shakeSwitch.setOnCheckedChangeListener(this);
        floatingButtonSwitch.setOnCheckedChangeListener(this);
        proximitySwitch.setOnClickListener(this);
        doubleTapSwitch.setOnClickListener(this);
        shakeSwitch.setOnClickListener(this);
        floatingButtonSwitch.setOnClickListener(this);
        swipeTimeSeek.setOnSeekBarChangeListener(this);
        visibilitySeek.setOnSeekBarChangeListener(this);
        shakeTimeSeek.setOnSeekBarChangeListener(this);
    }

    private void setProximitySettingVisible(boolean visible){
        if (visible)
            proximitySettingLayout.setVisibility(View.VISIBLE);
        else
            proximitySettingLayout.setVisibility(View.GONE);
    }
    private void updateProximityDetail(boolean update){
        if (update)
            proximityDetailText.setText(getResources().getString(R.string.tv_on));
        else
            proximityDetailText.setText(getResources().getString(R.string.tv_off));
    }

    private void loadSettings(){
        // Listeners are already attached. If this call changes the toggle's state, it fires
        // onCheckedChanged, which stores the same value again and starts or stops the service. So
        // a stored true on an unchecked toggle starts the service as the screen opens.
        toggleStart.setChecked(settings.getBoolean(settings.toggleStartKey));
        // These switches also reach onCheckedChanged, which ignores their ids, so restoring them
        // changes only what is on screen and saves nothing.
        proximitySwitch.setChecked(settings.getBoolean(settings.proximityKey));
        doubleTapSwitch.setChecked(settings.getBoolean(settings.doubleTapKey));
        shakeSwitch.setChecked(settings.getBoolean(settings.shakeKey));
        floatingButtonSwitch.setChecked(settings.getBoolean(settings.floatingButtonKey));
        // Panels and detail texts follow the switch states just restored rather than reading
        // PrefStore again.
        setProximitySettingVisible(proximitySwitch.isChecked());
        setFloatingButtonSettingVisible(floatingButtonSwitch.isChecked());
        setShakeSettingsVisible(shakeSwitch.isChecked());
        updateProximityDetail(proximitySwitch.isChecked());
        updateDoubleTapDetail(doubleTapSwitch.isChecked());
        updateShakeDetail(shakeSwitch.isChecked());
        updateFloatingButtonDetail(floatingButtonSwitch.isChecked());
        hideUpgradeIfPro();
        // Maximums are set before any setProgress call, because progress beyond the current max is
        // clamped. A 0..6 range on the time bars stands for stored values 1..7.
        swipeTimeSeek.setMax(6);
        visibilitySeek.setMax(100);
        shakeTimeSeek.setMax(6);
        // When the setProgress calls below move a bar, they reach onProgressChanged and refresh
        // its label. onStopTrackingTouch is not called, so nothing is saved or restarted here.
        swipeTime = settings.getInt(settings.swipeTimeKey);
        visibility = settings.getInt(settings.visibilityKey);
        shakeTime = settings.getInt(settings.shakeSeekKey);
        // Stored times are 1-based, seek bar progress is 0-based
        if (swipeTime <= 0)
            swipeTimeSeek.setProgress(0);
        else
            swipeTimeSeek.setProgress(swipeTime-1);
        // A stored -1 puts the bar at the middle, 50 of 100. Any other value is used as is, and
        // the bar keeps it within 0..100.
        if (visibility == -1)
            visibilitySeek.setProgress(50);
        else
            visibilitySeek.setProgress(visibility);
        // Same 1-based mapping as swipeTime: a stored 4 gives progress 3, and a stored 0 or
        // negative value falls back to progress 0, which stands for 1.
        if (shakeTime <= 0)
            shakeTimeSeek.setProgress(0);
        else
            shakeTimeSeek.setProgress(shakeTime-1);
    }

    private void updateDoubleTapDetail(boolean update){
        if (update)
            doubleTapDetailText.setText(getResources().getString(R.string.tv_on));
        else
            doubleTapDetailText.setText(getResources().getString(R.string.tv_off));
    }

    /**
     * Stops and then starts, so a running service goes through a fresh start after a setting
     * changes. With the master toggle off, nothing is started and the service stays stopped.
     */
    private void restartService(){
        if (toggleStart.isChecked()){
            stopService(serviceIntent);
            startService(serviceIntent);
        }
    }

    /**
     * Called from onClick after the switch has already flipped, so isChecked is the new state. The
     * flag is saved before the restart.
     */
    private void onShakeToggled(boolean isChecked){
        settings.putBoolean(settings.shakeKey, isChecked);
        setShakeSettingsVisible(isChecked);
        updateShakeDetail(isChecked);
        restartService();
    }

    private void onProximityToggled(boolean isChecked){
        settings.putBoolean(settings.proximityKey, isChecked);
        setProximitySettingVisible(isChecked);
        updateProximityDetail(isChecked);
        restartService();
    }

    /**
     * The cases are these. With pro and overlay permission, the flag is saved, and the service
     * restarts if the accessibility service runs; if it does not run, turning on opens quick setup
     * with the Accessibility extra. With pro and no overlay permission, nothing is saved, and
     * turning on opens quick setup, adding the extra only when the accessibility service is not
     * running. Without pro, the switch is turned back off and the purchase screen opens.
     */
    private void onDoubleTapToggled(boolean isChecked){
        if (settings.getBoolean(settings.proKey)) {
            if (PermissionUtils.hasOverlayPermission(getApplicationContext())) {
                settings.putBoolean(settings.doubleTapKey, isChecked);
                updateDoubleTapDetail(isChecked);
                if (settings.isServiceRunning(SSLiteAccessibilityService.class, getApplicationContext()))
                    restartService();
                else
                    if (isChecked)
                        startActivity(new Intent(getApplicationContext(), QuickSetupActivity.class).putExtra("Accessibility", true));
            }
            else
                if (isChecked)
                    if (settings.isServiceRunning(SSLiteAccessibilityService.class, getApplicationContext()))
                        startActivity(new Intent(getApplicationContext(), QuickSetupActivity.class));
                    else
                        startActivity(new Intent(getApplicationContext(), QuickSetupActivity.class).putExtra("Accessibility", true));
        }else {
            // setChecked(false) fires onCheckedChanged, which ignores this id, so this method is
            // not entered again. The stored flag is left as it was.
            if (doubleTapSwitch.isChecked()){
                doubleTapSwitch.setChecked(false);
                startActivity(new Intent(this, IAPActivity.class));
            }
        }
    }

    /**
     * Without overlay permission, nothing is saved and no panel or text changes; quick setup opens
     * instead, while the switch keeps its flipped state on screen.
     */
    private void onFloatingButtonToggled(boolean isChecked){
        if (PermissionUtils.hasOverlayPermission(getApplicationContext())) {
            settings.putBoolean(settings.floatingButtonKey, isChecked);
            setFloatingButtonSettingVisible(isChecked);
            updateFloatingButtonDetail(isChecked);
            restartService();
        } else {
            startActivity(new Intent(getApplicationContext(), QuickSetupActivity.class));
        }
    }

    /**
     * Called once from onCreate. With double tap stored on, four checks must pass: the device
     * admin flag, the running accessibility service, usage stats permission and overlay
     * permission. Otherwise the same checks apply without the accessibility service. Any failure
     * opens QuickSetupActivity, and only the double-tap case adds the Accessibility extra, which
     * lets that screen manage its accessibility button.
     */
    public void ensureSetup(){
        if (settings.getBoolean(settings.doubleTapKey)){
            if (!settings.getBoolean(settings.deviceAdminKey) ||
                    !settings.isServiceRunning(SSLiteAccessibilityService.class, getApplicationContext()) ||
                    !PermissionUtils.hasUsageStatsPermission(getApplicationContext()) ||
                    !PermissionUtils.hasOverlayPermission(getApplicationContext()))
                startActivity(new Intent(this, QuickSetupActivity.class).putExtra("Accessibility", true));
        } else if (!settings.getBoolean(settings.deviceAdminKey) || !PermissionUtils.hasUsageStatsPermission(getApplicationContext()) || !PermissionUtils.hasOverlayPermission(getApplicationContext())){
            startActivity(new Intent(this, QuickSetupActivity.class));
        }
    }

    /**
     * Only hides the upgrade row and never shows it again. onResume calls it as well, so a pro
     * flag set while this screen was in the background takes effect on return.
     */
    public void hideUpgradeIfPro(){
        if (settings.getBoolean(settings.proKey))
            upgradeProLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Feature switches also land here, including during loadSettings, and fall through without
        // effect because only toggle_start has a case.
        switch (buttonView.getId()){
            case R.id.toggle_start:
                settings.putBoolean(settings.toggleStartKey, isChecked);
                // The flag is stored first, then the service is started or stopped, so the saved
                // value and the service state change together.
                if (isChecked)
                    startService(serviceIntent);
                else
                    stopService(serviceIntent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each row forwards to its switch's performClick. That flips the switch and calls back
        // into this method with the switch's id, so a row tap and a direct switch tap run the same
        // branch with the new state.
        switch (v.getId()){
            case R.id.layout_proximity:
                proximitySwitch.performClick();
                break;
            case R.id.layout_doubleTap:
                doubleTapSwitch.performClick();
                break;
            case R.id.layout_shake:
                shakeSwitch.performClick();
                break;
            case R.id.layout_floatingButton:
                floatingButtonSwitch.performClick();
                break;
            case R.id.layout_setting:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                break;
            case R.id.layout_menuUpgradePro:
                startActivity(new Intent(this, IAPActivity.class));
                break;
            case R.id.layout_menuRating:
                menuActions.showRatingDialog();
                break;
            case R.id.layout_menuShare:
                menuActions.shareApp();
                break;
            case R.id.layout_menuCheckUpdate:
                menuActions.rateApp();
                break;
            case R.id.layout_menuMore:
                menuActions.openDeveloperPage();
                break;
            case R.id.layout_menuFeedback:
                menuActions.sendFeedback();
                break;
            case R.id.layout_menuAbout:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                break;
            // An ad appears only when the switch ends up on; the double-tap branch never shows
            // one.
            case R.id.swc_floatingButton:
                onFloatingButtonToggled(floatingButtonSwitch.isChecked());
                if (floatingButtonSwitch.isChecked())
                    adManager.showAd();
                break;
            case R.id.swc_doubleTap:
                onDoubleTapToggled(doubleTapSwitch.isChecked());
                break;
            case R.id.swc_shake:
                onShakeToggled(shakeSwitch.isChecked());
                if (shakeSwitch.isChecked())
                    adManager.showAd();
                break;
            case R.id.swc_proximity:
                onProximityToggled(proximitySwitch.isChecked());
                if (proximitySwitch.isChecked())
                    adManager.showAd();
                break;
        }
    }

    /**
     * settings must exist before loadSettings, and listeners are bound before loadSettings (see
     * there). adManager is created last, but clicks that use it can only arrive after
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = new PrefStore(this);
        menuActions = new FeedbackManager(this);
        serviceIntent = new Intent(getApplicationContext(), SmartScreenLiteService.class);
        bindViews();
        bindListeners();
        loadSettings();
        ensureSetup();
        adManager = new AdManager(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The settings menu item reuses the settings row's click path, so both open
        // SettingsActivity the same way.
        if (item.getItemId() == R.id.action_settings) {
            settingLayout.performClick();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for the setProgress calls in loadSettings alike, and only
        // updates labels. The time labels add 1, so progress 0..6 shows 1..7, matching what
        // onStopTrackingTouch stores.
        switch (seekBar.getId()){
            case R.id.seek_swipeTime:
                swipeTimeText.setText(String.valueOf(progress+1));
                break;
            case R.id.seek_visibility:
                visibilityText.setText(String.valueOf(progress));
                break;
            case R.id.seek_shakeTime:
                shakeTimeText.setText(String.valueOf(progress+1));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideUpgradeIfPro();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves only when a drag ends, so each drag gives one write and at most one restart. Time
        // bars store progress+1, so progress 2 saves 3; visibility stores the raw 0..100 value.
        switch (seekBar.getId()){
            case R.id.seek_swipeTime:
                settings.putInt(settings.swipeTimeKey, seekBar.getProgress()+1);
                // Same stop-then-start as restartService, done only while the master toggle is on.
                if (toggleStart.isChecked()) {
                    stopService(serviceIntent);
                    startService(serviceIntent);
                }
                break;
            case R.id.seek_visibility:
                settings.putInt(settings.visibilityKey, seekBar.getProgress());
                if (toggleStart.isChecked()) {
                    stopService(serviceIntent);
                    startService(serviceIntent);
                }
                break;
            case R.id.seek_shakeTime:
                settings.putInt(settings.shakeSeekKey, seekBar.getProgress()+1);
                if (toggleStart.isChecked()) {
                    stopService(serviceIntent);
                    startService(serviceIntent);
                }
                break;
        }

    }
}
