/*
 * Checks that ToastHelper.showToast shows a long, centred toast whose custom view holds the given
 * text in tv_toast.
 */
package dev.valsalor.smartscreenlite.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dev.valsalor.smartscreenlite.R;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {

    @Test
    public void showsALongCentredToastWithTheCustomLayout() {
        Application app = RuntimeEnvironment.getApplication();
        new ToastHelper(app, LayoutInflater.from(app)).showToast("Locked");

        // ShadowToast keeps the most recent toast shown, so this reads the one showToast just
        // made.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals("Locked", ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString());
    }
}
