/*
 * Settings screen that loads saved flags from a PrefStore into three check boxes and a three-way
 * mode radio group, then writes each user change back as a boolean. Check-box changes go through
 * onCheckedChanged. The radio group is stored as three separate keys, and each selection leaves
 * exactly one of them true. Turning the notice option on or off also starts the sensor service
 * (only when the stored toggle flag was set at creation), shows or cancels the notice, and updates
 * the static PermissionUtils.foregroundActive flag. The uninstall button opens a full-window
 * dialog whose confirm action removes the device-admin registration when one is recorded, then
 * asks the system to uninstall the package.
 */
package dev.valsalor.smartscreenlite;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import dev.valsalor.smartscreenlite.f.NoticeNotifier;
import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.util.PermissionUtils;
import dev.valsalor.smartscreenlite.receiver.Device_Admin;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	private PrefStore settings;
	private RadioGroup modeGroup;
	private RadioButton allRadio, homeOnlyRadio, homeFullScreenRadio;
	private CheckBox noticeCheck, autoStartCheck, turboWakeCheck;
	/**
	 * Read once in onCreate from the toggle-start key, so a later change to that preference is not
	 * seen until the activity is created again.
	 */
	boolean serviceEnabled;
	Intent serviceIntent;
	NoticeNotifier noticeNotifier;

	/**
	 * When the stored device-admin flag is true, the admin component is deactivated first, because
	 * Android will not uninstall a package that holds an active device admin. Both branches then
	 * open the system uninstall screen for this package, using ACTION_DELETE with a package: URI.
	 */
	private void uninstallApp() {
		if (settings.getBoolean(settings.deviceAdminKey)) {

			ComponentName cn = new ComponentName(SettingsActivity.this,
					Device_Admin.class);
			DevicePolicyManager dpm = (DevicePolicyManager)
			getSystemService(Context.DEVICE_POLICY_SERVICE);
			dpm.removeActiveAdmin(cn);

			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.parse("package:" + this.getPackageName()));
			startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.parse("package:" + this.getPackageName()));
			startActivity(intent);
		}

	}

	/**
	 * Sends the start intent only when the service toggle was on at creation. Calling startService
	 * on a service that is already running delivers another start command rather than creating a
	 * second instance.
	 */
	private void startSensorService() {
		if (serviceEnabled)
			startService(serviceIntent);

	}

	/**
	 * Builds a dialog with no title, sized to the whole window, on a fully transparent background,
	 * so the dialog_content layout draws its own card. Touching outside does not close it, so the
	 * user must pick one of the two text buttons.
	 */
	public void showUninstallDialog() {
		final Dialog dialog = new Dialog(SettingsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		dialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#00000000")));
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		dialog.setContentView(R.layout.dialog_content);
		dialog.setCanceledOnTouchOutside(false);

		TextView yesTv = dialog.findViewById(R.id.tv_dialog_ok);
		TextView cancelTv = dialog.findViewById(R.id.tv_dialog_cancel);
		TextView titleTv = dialog.findViewById(R.id.tv_dialog_title);
		TextView contentTv = dialog.findViewById(R.id.tv_dialog_content);

		titleTv.setText(getResources().getString(R.string.uninstalling));
		contentTv.setText(getResources().getString(R.string.uninstallDetail));
		yesTv.setText(getResources().getString(R.string.uninstall));
		cancelTv.setText(getResources().getString(R.string.cancel));

		yesTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				uninstallApp();
				dialog.dismiss();

			}
		});

		cancelTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Any exception from show is swallowed, so the button press then shows nothing and does
		// not crash the screen.
		try {
			dialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * One listener serves all three check boxes, which it tells apart by view id. Each change is
	 * saved at once. The listeners are attached in onCreate before setChecked restores the saved
	 * values, so restoring a true value also runs this method. That stores the same value again
	 * and, for the notice box, shows the notice again.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.chk_showNotice:
			settings.putBoolean(settings.showNoticeKey, isChecked);
			startSensorService();
			if (isChecked) {
				noticeNotifier.showNotice();
				// Static field, so the value outlives this activity and is visible across the
				// process. It follows the checkbox, not whether a notice was actually posted.
				PermissionUtils.foregroundActive = true;
			} else {
				noticeNotifier.cancelNotice();
				PermissionUtils.foregroundActive = false;
			}
			break;
		case R.id.chk_turboWake:
			settings.putBoolean(settings.turboWakeKey, isChecked);
			break;
		case R.id.chk_autoStart:
			settings.putBoolean(settings.autoStartKey, isChecked);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		settings = new PrefStore(getApplicationContext());
		noticeNotifier = new NoticeNotifier(SettingsActivity.this);
		serviceEnabled = settings.getBoolean(settings.toggleStartKey);
		serviceIntent = new Intent(this, SmartScreenLiteService.class);

		modeGroup = findViewById(R.id.radioGroup);
		allRadio = findViewById(R.id.radio_all);
		homeOnlyRadio = findViewById(R.id.radio_homeOnly);
		homeFullScreenRadio = findViewById(R.id.radio_homeFullScreen);

		noticeCheck = findViewById(R.id.chk_showNotice);
		turboWakeCheck = findViewById(R.id.chk_turboWake);
		autoStartCheck = findViewById(R.id.chk_autoStart);

		noticeCheck.setOnCheckedChangeListener(this);
		turboWakeCheck.setOnCheckedChangeListener(this);
		autoStartCheck.setOnCheckedChangeListener(this);

		noticeCheck.setChecked(settings.getBoolean(settings.showNoticeKey));
		turboWakeCheck.setChecked(settings.getBoolean(settings.turboWakeKey));
		autoStartCheck.setChecked(settings.getBoolean(settings.autoStartKey));

		// The three mode flags are applied in this order, and checking one radio button unchecks
		// the others. If more than one flag is stored true, the last one wins: with both the all
		// flag and the home-full-screen flag true, home full screen ends up selected. The group
		// listener is not attached yet, so this restore writes nothing back.
		allRadio.setChecked(settings.getBoolean(settings.radioAllKey));
		homeOnlyRadio.setChecked(settings.getBoolean(settings.radioHomeOnlyKey));
		homeFullScreenRadio.setChecked(settings
				.getBoolean(settings.radioHomeFullScreenKey));

		// If no mode flag is stored true, as on first run, the group reports -1 and "all" is
		// checked on screen. The group listener is attached afterwards, so this default is not
		// saved until the user changes the selection.
		if (modeGroup.getCheckedRadioButtonId() == -1) {
			allRadio.setChecked(true);
		}

		// Every selection writes all three keys, leaving exactly one true, which is the state the
		// restore code above expects.
		modeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switch (checkedId) {
						case R.id.radio_all:
							settings.putBoolean(settings.radioAllKey, true);
							settings.putBoolean(settings.radioHomeOnlyKey, false);
							settings.putBoolean(settings.radioHomeFullScreenKey,
									false);
							break;
						case R.id.radio_homeOnly:
							settings.putBoolean(settings.radioAllKey, false);
							settings.putBoolean(settings.radioHomeOnlyKey, true);
							settings.putBoolean(settings.radioHomeFullScreenKey,
									false);
							break;
						case R.id.radio_homeFullScreen:
							settings.putBoolean(settings.radioAllKey, false);
							settings.putBoolean(settings.radioHomeOnlyKey, false);
							settings.putBoolean(settings.radioHomeFullScreenKey,
									true);
							break;

						}

					}
				});

		findViewById(R.id.bt_uninstall).setOnClickListener(
				new View.OnClickListener() {
					@SuppressLint("InlinedApi")
					@Override
					public void onClick(View v) {
						showUninstallDialog();

					}
				});
	}
}
