/*
 * Shows a portrait-only warning screen whose back button only finishes it; SettingMyacc opens it
 * from its warn button.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dradavio.hiphone.R;

public class SettingMyaccWarn extends Activity {
    Button BTN_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.setting_myacc_warn);
        
        BTN_back = (Button) findViewById(R.id.btn_back);
        BTN_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
    }

}
