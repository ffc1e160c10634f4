/*
 * Covers MainActivity's menu rows and its action-bar menu. Each click's result is read as the next
 * started activity, or null when the row only shows a dialog or finds nothing to open. Every test
 * starts from a fully granted, freshly built MainActivity, so no setup screen is queued ahead of a
 * row's intent. installGmail registers a compose activity that accepts mailto SENDTO intents; the
 * feedback row, and the rating dialog's cancel button that leads to it, start nothing until such
 * an activity can be resolved.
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuRowsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store details URI for this package, opened both by the check-for-update row and by the
     * rating dialog's good answer.
     */
    private final String storePage = "market://details?id=dev.valsalor.smartscreenlite";
    private MainActivity activity;

    @Before
    public void open() {
        MainActivityTest.grantPermissions(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent click(int row) {
        activity.findViewById(row).performClick();
        // Null when the click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private void installGmail() {
        ComponentName compose = new ComponentName("com.google.android.gm", "com.google.android.gm.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(compose);
        // The SENDTO action with a mailto scheme is what lets the feedback intent resolve to this
        // component.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(compose, mail);
    }

    @Test
    public void storeRowsOpenTheirPagesAndShareOffersTheStoreLink() {
        assertEquals(storePage, click(R.id.layout_menuCheckUpdate).getDataString());
        assertEquals("market://dev?id=0000000000000000000", click(R.id.layout_menuMore).getDataString());

        // Sharing goes through a chooser, and the text it carries is the web form of the store
        // link, inside EXTRA_INTENT.
        Intent chooser = click(R.id.layout_menuShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=dev.valsalor.smartscreenlite",
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(IAPActivity.class.getName(), click(R.id.layout_menuUpgradePro).getComponent().getClassName());
        assertNotNull(activity.getActionBar());
        // The options menu is inflated into a RoboMenu so its settings item can be selected
        // directly.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackOpensGmailWithTheDeviceInfoOnlyWhenGmailIsInstalled() {
        // While no mail app can take it, the feedback row starts nothing.
        assertNull(click(R.id.layout_menuFeedback));

        installGmail();
        Intent mail = click(R.id.layout_menuFeedback);
        // The intent is aimed at that app's package.
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the app name, a version line and the device name.
        assertTrue(body.contains("Smart Screen Lite\n Version 1.0 ("));
        assertTrue(body.contains("Device Name: "));
    }

    private Dialog rating() {
        // Rating opens a dialog, not an activity, so nothing is started.
        assertNull(click(R.id.layout_menuRating));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.tv_rating),
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        return dialog;
    }

    @Test
    public void ratingDialogSendsGoodToTheStoreAndBadToFeedback() {
        Dialog dialog = rating();
        // The good answer closes the dialog and opens the store page.
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(storePage, shadowOf(app).getNextStartedActivity().getDataString());

        installGmail();
        // The bad answer leads to the same feedback mail, so a mail app is installed first.
        rating().findViewById(R.id.tv_dialog_cancel).performClick();
        assertEquals("com.google.android.gm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aboutShowsTheVersion() {
        Intent about = click(R.id.layout_menuAbout);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Built from the exact intent the row started.
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String version = ((TextView) shown.findViewById(R.id.tv_version)).getText().toString();
        // The text is versionName, a space, then six digits in brackets.
        assertTrue(version, version.matches("1\\.0 \\(\\d{6}\\)"));
    }
}
