/*
 * Shows the fixed manual layout and closes itself when its back button is tapped, with no state of
 * its own.
 */
package com.lorvalix.songbook;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** 说明页：使用说明文字（R.string.manual_text）与返回按钮 */
public class ManualActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
