/*
 * Robolectric tests that drive the app's receivers and its notice notification through the
 * application object. Each test writes PrefStore flags, then sends a broadcast or builds a notice
 * with NoticeNotifier, drains the main looper, and reads the application and NotificationManager
 * shadows for started or stopped services, started activities and posted notifications. The
 * shadows hand out started and stopped services as a queue, so each getNext call consumes one
 * entry and null means nothing further was started. The notice's RemoteViews are inflated so their
 * click intents can be fired like a user tap.
 */
package dev.valsalor.smartscreenlite.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dev.valsalor.smartscreenlite.MainActivity;
import dev.valsalor.smartscreenlite.MainActivityTest;
import dev.valsalor.smartscreenlite.R;
import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.f.NoticeNotifier;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Robolectric delivers the broadcast through the main looper, so idling it runs the receivers
     * before the caller's asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutoStartAndTheMasterToggle() {
        // Auto start alone starts nothing; the service starts only once the master toggle is also
        // on, and turning auto start off again keeps later boots from starting it.
        prefs.putBoolean(prefs.autoStartKey, true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        prefs.putBoolean(prefs.toggleStartKey, true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SmartScreenLiteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.putBoolean(prefs.autoStartKey, false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deviceAdminEnableAndDisableAreStored() {
        // The explicit component sends both admin broadcasts to Device_Admin, which records the
        // enabled and disabled states under deviceAdminKey.
        ComponentName admin = new ComponentName(app, Device_Admin.class);
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        assertTrue(prefs.getBoolean(prefs.deviceAdminKey));
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        assertFalse(prefs.getBoolean(prefs.deviceAdminKey));
    }

    /**
     * Reads the notice posted under NoticeNotifier.notificationId, checks that it uses
     * layout_notice, and inflates its RemoteViews into a throwaway FrameLayout; with no notice
     * posted it fails, so a bare call also checks that one was posted.
     */
    private View shownNotice() {
        Notification notice = shadowOf(notifications).getNotification(NoticeNotifier.notificationId);
        assertEquals(R.layout.layout_notice, notice.contentView.getLayoutId());
        return notice.contentView.apply(app, new FrameLayout(app));
    }

    private String switchText(View notice) {
        return ((TextView) notice.findViewById(R.id.switch_notice)).getText().toString();
    }

    @Test
    public void noticeShowsTheServiceStateAndItsBodyOpensMainActivity() {
        new NoticeNotifier(app).showNotice();
        View notice = shownNotice();
        // With the service not running, the switch reads OFF.
        assertEquals("OFF", switchText(notice));

        // Clicking the body fires its pending intent, which shows up as a started MainActivity
        // once the looper is idled.
        notice.findViewById(R.id.layout_Notice).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // After serviceRunning reports the service as running, a newly built notice shows ON.
        MainActivityTest.serviceRunning(app, SmartScreenLiteService.class);
        new NoticeNotifier(app).showNotice();
        assertEquals("ON", switchText(shownNotice()));
    }

    @Test
    public void noticeSwitchFlipsTheServiceAndTheMasterToggleAndRepostsTheNotice() {
        new NoticeNotifier(app).showNotice();
        View notice = shownNotice();
        // Cancelling first means the later shownNotice can only find a notice reposted by the
        // switch click.
        notifications.cancelAll();
        // Clicking the switch with the service stopped turns the master toggle on and starts the
        // service.
        notice.findViewById(R.id.switch_notice).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean(prefs.toggleStartKey));
        assertEquals(SmartScreenLiteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        shownNotice();

        // The same inflated view is clicked again, now with the service reported running, so the
        // switch turns the toggle off and stops the service.
        MainActivityTest.serviceRunning(app, SmartScreenLiteService.class);
        notifications.cancelAll();
        notice.findViewById(R.id.switch_notice).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean(prefs.toggleStartKey));
        assertEquals(SmartScreenLiteService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shownNotice();
    }

    @Test
    public void noticeBroadcastWithoutStartDoesNothing() {
        // An explicit broadcast with no action reaches ReceiverNotice but asks for no start, so it
        // changes no pref, starts nothing and posts no notice.
        broadcast(new Intent(app, ReceiverNotice.class));
        assertFalse(prefs.getBoolean(prefs.toggleStartKey));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(notifications).getNotification(NoticeNotifier.notificationId));
    }
}
