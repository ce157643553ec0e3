package com.my.onlinevarsity;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Opened from a "Notification" push message: shows the text it came with (extra "MESSAGE").
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_notification);
        ((TextView) findViewById(R.id.tvMessage)).setText(getIntent().getStringExtra("MESSAGE"));
    }
}
