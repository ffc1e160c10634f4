/*
 * Posts an ongoing notification with a custom layout that shows whether the main service is
 * running. The layout also has a button that sends a broadcast to the notice receiver. showNotice
 * checks the service, builds the views and pending intents, and stores the manager in a field.
 * cancelNotice uses that manager, so it does nothing until showNotice has run.
 */
package dev.valsalor.smartscreenlite.f;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import dev.valsalor.smartscreenlite.MainActivity;
import dev.valsalor.smartscreenlite.R;
import dev.valsalor.smartscreenlite.receiver.ReceiverNotice;
import dev.valsalor.smartscreenlite.services.SmartScreenLiteService;

public class NoticeNotifier {
    private Context context;

    public NotificationCompat.Builder builder;
    public NotificationManager notificationManager;

    private boolean serviceRunning;

    /**
     * Fixed id, so a repeated showNotice replaces the earlier notification rather than adding
     * another.
     */
    public static int notificationId = 774;

    public NoticeNotifier(Context context) {
        this.context = context;
    }

    private boolean isServiceRunning(Class<?> serviceClass, Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        boolean serviceRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                serviceRunning = true;
        }
        return serviceRunning;
    }

    public void showNotice() {
         serviceRunning = isServiceRunning(SmartScreenLiteService.class, context);

        Intent resultIntent = new Intent(context, MainActivity.class);

        // Tapping the layout body opens the main activity. FLAG_CANCEL_CURRENT drops any earlier
        // matching pending intent first.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity( context,0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notice);

        Intent notificationSwitchIntent = new Intent(context, ReceiverNotice.class);
        notificationSwitchIntent.putExtra("Start", true);
        // The switch view broadcasts Start=true to the notice receiver. FLAG_UPDATE_CURRENT
        // refreshes extras on an existing matching pending intent.
        PendingIntent noticeSwitchIntent = PendingIntent.getBroadcast(context, 0, notificationSwitchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.switch_notice, noticeSwitchIntent);
        remoteViews.setOnClickPendingIntent(R.id.layout_Notice, resultPendingIntent);

        // The state shown is the one read at build time: ON in the primary color, or OFF in red.
        // It changes only when showNotice runs again.
        if (serviceRunning) {
            remoteViews.setTextViewText(R.id.switch_notice, "ON");
            remoteViews.setTextColor(R.id.switch_notice, context.getResources().getColor(R.color.colorPrimary));
        } else {
            remoteViews.setTextViewText(R.id.switch_notice, "OFF");
            remoteViews.setTextColor(R.id.switch_notice, Color.RED);
        }

        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notice)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContent(remoteViews);

        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * cancelAll removes every notification this app has posted, not only the one with
     * notificationId.
     */
    public void cancelNotice() {
        if(notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
