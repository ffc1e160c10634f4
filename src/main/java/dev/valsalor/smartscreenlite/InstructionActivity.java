/*
 * Shows one instruction layout whose only wired control is the OK button; tapping it finishes this
 * activity and uncovers the settings screen started beneath it.
 */
package dev.valsalor.smartscreenlite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Opened on top of a system settings screen to tell the user what to turn on there.
 */
public class InstructionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        findViewById(R.id.bt_instructionOk).setOnClickListener(this);
    }
}
