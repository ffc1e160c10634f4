/*
 * Inflates the about layout and, once in onCreate, fills the version field with FeedbackManager's
 * versionName and versionTag joined by a single space.
 */
package dev.valsalor.smartscreenlite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import dev.valsalor.smartscreenlite.c.FeedbackManager;

/**
 * Shows the app's name, from the layout, and the version that FeedbackManager reads.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        FeedbackManager feedbackManager = new FeedbackManager(this);
        TextView versionText = findViewById(R.id.tv_version);
        // The text is set once and not refreshed; with the values the tests check it reads as 1.0,
        // a space, then six digits in brackets.
        versionText.setText(feedbackManager.versionName + " " + feedbackManager.versionTag);
    }
}
