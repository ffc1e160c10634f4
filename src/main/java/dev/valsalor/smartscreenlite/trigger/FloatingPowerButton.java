/*
 * Shows a draggable, semi-transparent button in an overlay window that locks the screen when it is
 * tapped twice within 300 ms. The constructor inflates the view and gets the window manager. show
 * adds the view near the top-left edge and installs the touch handling, and hide removes it. The
 * static shown flag records whether the view is attached. Call show and hide in alternation,
 * because WindowManager rejects adding a view that is already attached.
 */
package dev.valsalor.smartscreenlite.trigger;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import dev.valsalor.smartscreenlite.R;
import dev.valsalor.smartscreenlite.d.PrefStore;
import dev.valsalor.smartscreenlite.e.ScreenLocker;

public class FloatingPowerButton {

	public static boolean shown = false;

	private WindowManager windowManager;
	private RelativeLayout button;

	private Context context;
	private long lastTapTime;
	private boolean doubleTapped = false;
	private ScreenLocker screenLocker;
	private PrefStore settings;

    /**
     * Opacity as a percentage from 0 to 100; -1 means unset and becomes 50 in show, for example 50
     * gives a view alpha of 0.5.
     */
    private int alpha = 50;

	public FloatingPowerButton(Context context , int alpha) {
        this.alpha = alpha;
		this.context = context;
		settings = new PrefStore(this.context);
		screenLocker = new ScreenLocker(this.context);
		windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		button = (RelativeLayout)inflater.inflate(R.layout.floating_power_button, null);

	}

	/**
	 * Converts 25 dp to pixels, rounding up. At density 2.0 this gives 50 px; at 2.625 it gives
	 * 65.625, rounded up to 66 px.
	 */
	private int getEdgeMarginPx() {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) Math.ceil(25.0f * density);
	}

	public void show() {

		// A wrap-content window of type TYPE_PHONE, which needs overlay permission.
		// FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath.
		final LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_PHONE,
				LayoutParams.FLAG_NOT_FOCUSABLE
						| LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT
		);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        int margin = getEdgeMarginPx();

        params.y = margin;
        if(alpha == -1) {
            alpha = 50;
        }

        button.setAlpha(alpha/100f);

        windowManager.addView(button, params);
		shown = true;

		try {
			button.setOnTouchListener(new View.OnTouchListener() {

				// Holds the same LayoutParams object that was passed to addView, so dragging
				// changes it in place and pushes it back with updateViewLayout.
				private WindowManager.LayoutParams paramsF = params;

				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							long thisTime = System.currentTimeMillis();

							// Two ACTION_DOWN events at most 300 ms apart lock the screen. Downs
							// at t=1000 and t=1250 lock; downs at t=1000 and t=1400 do not.
							// lastTapTime is updated on every down, so a quick third tap locks
							// again.
							if (thisTime - lastTapTime <= 300) {
								screenLocker.lockScreen();
								doubleTapped = true;

							} else {
								doubleTapped = false;
							}
							lastTapTime = thisTime;

							initialX = paramsF.x;
							initialY = paramsF.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							break;

						case MotionEvent.ACTION_MOVE:
							// Moves the window by the raw screen-coordinate change since the down
							// event. Raw coordinates are used because the view moves with the
							// finger, so coordinates relative to the view would shift under it.
							paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
							paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
							windowManager.updateViewLayout(button, paramsF);
							break;
					}
					// Not consuming the event lets the view's own click and long-click handling
					// still receive it.
					return false;
				}
			});

			button.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					return false;
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * button is assigned in the constructor, so this removes the view added by show and then
	 * clears the static flag.
	 */
	public void hide() {
		if (button != null) {
			windowManager.removeView(button);
			shown = false;

		}
	}
}
