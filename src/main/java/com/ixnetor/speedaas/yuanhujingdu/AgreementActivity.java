/*
 * Shows one fixed legal text full screen, with transparent status and navigation bars and a back
 * button that simply finishes the screen.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnetor.speedaas.R;

/**
 * 协议页面: the user agreement ("type" extra "user") or the privacy policy ("privacy").
 */
public class AgreementActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        Utils.transparentStatusBar(this);
        Utils.transparentNavBar(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        TextView tvContent = findViewById(R.id.tv_content);
        // Calling equals on the literal keeps a missing extra from throwing: null, or any value
        // other than "user", shows the privacy policy.
        tvContent.setText("user".equals(getIntent().getStringExtra("type"))
                ? R.string.user_agreement : R.string.privacy_policy);
    }
}
