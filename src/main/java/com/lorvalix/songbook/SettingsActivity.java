/*
 * Shows a settings screen with a version label, a back button, and buttons that open the manage
 * and manual screens.
 */
package com.lorvalix.songbook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView versionText = findViewById(R.id.tv_version);

        // The label falls back to the "unknown" text only if the package lookup throws.
        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);

            versionText.setText("当前版本：v1.0.0 (build 1)");

        } catch (Exception e) {
            versionText.setText("当前版本：未知");
        }
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Each of these buttons starts a new activity on top of this one, so going back returns
        // here.
        findViewById(R.id.btn_manage).setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, ManageActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.btn_manual).setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, ManualActivity.class);
            startActivity(intent);
        });


    }
}
