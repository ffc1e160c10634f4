/*
 * Shows a long, centred toast built from a custom layout, whose text view receives the given
 * string. The caller supplies the inflater.
 */
package dev.valsalor.smartscreenlite.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dev.valsalor.smartscreenlite.R;

public class ToastHelper {
    private LayoutInflater inflater;
    private Context context;

    public ToastHelper(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    public void showToast(String toastString) {
        // Any failure, such as the layout lacking the text view, is swallowed, so the toast simply
        // does not appear.
        try {

            // Inflate the layout used for the custom toast
            View layout = inflater.inflate(R.layout.customs_toast_layout, null);

            //set the toast text
            TextView toastText = layout.findViewById(R.id.tv_toast);
            toastText.setText(toastString);

            // Create the Toast object
            Toast toast = new Toast(context);

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            // The inflated layout replaces the toast's default view, so it alone decides the
            // toast's look.
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
        }
    }
}
