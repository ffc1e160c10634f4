/*
 * Places a 1×1 transparent overlay window at the top-right corner. With FLAG_WATCH_OUTSIDE_TOUCH,
 * its touch listener also hears touches outside it. When two touches come within 200 ms while the
 * foreground package recorded in SSLiteAccessibilityService.currentPackage is the default home
 * launcher, the listener locks the screen. show adds the window, hide removes it, and the static
 * shown flag tracks that state.
 */
package dev.valsalor.smartscreenlite.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import dev.valsalor.smartscreenlite.R;
import dev.valsalor.smartscreenlite.e.ScreenLocker;
import dev.valsalor.smartscreenlite.services.SSLiteAccessibilityService;

public class HomeDoubleTapOverlay {

    public static boolean shown = false;

    private Context context;
    private WindowManager windowManager;
    private View view;
    private WindowManager.LayoutParams layoutParams;
    private ScreenLocker screenLocker;

    /**
     * Static, so the last touch time is shared by all instances and survives hide and show.
     */
    private static long lastTapTime;
    public LayoutInflater inflater;


    public HomeDoubleTapOverlay(final Context context) {

        this.context = context;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = inflater.inflate(R.layout.floating_remove, null);

        this.screenLocker = new ScreenLocker(this.context);

    }

    /**
     * Resolves the activity that handles a HOME intent and returns its package. Because the touch
     * listener uses &&, this lookup runs only when a touch lands within 200 ms of the previous
     * one.
     */
    private String getLauncherPackageName() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        final PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        Log.i("DoubleTapHomeScreen", "findLauncherPackageName: " + resolveInfo.activityInfo.packageName);
        return resolveInfo.activityInfo.packageName;
    }


    public void show() {
        // The 1×1 size keeps the window from covering visible content. The listener does not check
        // the event action, so every event delivered to it, inside or outside, counts as a tap.
        layoutParams = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT
        );

        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // two touches within 200ms while the launcher is in front lock the screen
                if (lastTapTime + 200 > System.currentTimeMillis() &&
                        SSLiteAccessibilityService.currentPackage.equals(getLauncherPackageName())) {
                    screenLocker.lockScreen();
                    Log.i("DoubleTapHomeScreen", "onDouble tap: ok");

                }
                // Updated on every event, whether or not it locked. Touches at t=0, 150 and 300
                // each fall within 200 ms of the one before, so both the second and third can
                // lock.
                lastTapTime = System.currentTimeMillis();
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        windowManager.addView(view, layoutParams);
        shown = true;

    }

    public void hide() {
        if (view != null) {
            windowManager.removeView(view);
            shown = false;
        }
    }

}
