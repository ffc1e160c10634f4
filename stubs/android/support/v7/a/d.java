package android.support.v7.a;

import android.app.Activity;

/**
 * Stand-in for the support library's compat activity, under the shrunk name the app's screens
 * extend. The framework's Activity does all the work.
 */
public class d extends Activity {
}
