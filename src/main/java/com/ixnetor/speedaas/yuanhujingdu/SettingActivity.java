/*
 * Shows and renames the display name of one device, identified by the "mac" intent extra, and
 * links to two agreement screens and a website. The name is read from Utils.SPUtils with the MAC
 * as key. The rename dialog writes the new text back under the same key and updates the label.
 * Without a mac extra, both labels keep their layout text and renaming does nothing.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnetor.speedaas.R;

public class SettingActivity extends AppCompatActivity {
    TextView tvName;
    private String mac;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Utils.transparentStatusBar(this);
        Utils.transparentNavBar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tvName = findViewById(R.id.tv_device_name);
        TextView tvAddress = findViewById(R.id.tv_address);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvName.setOnClickListener(v -> {
            modifyName();
        });
        findViewById(R.id.layout_user_agreement).setOnClickListener(v -> {
            Intent intent = new Intent(SettingActivity.this, AgreementActivity.class);
            // Both agreement entries open the same AgreementActivity, told apart only by the
            // "type" extra.
            intent.putExtra("type","user");
            startActivity(intent ) ;
        });
        findViewById(R.id.layout_privacy_agreement).setOnClickListener(v -> {
            Intent intent = new Intent(SettingActivity.this, AgreementActivity.class);
            intent.putExtra("type","privacy");
            startActivity(intent ) ;
        });
        findViewById(R.id.tv_web).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor-site.example"));
            startActivity(intent);
        });
        // Reading mac after the listeners are set is fine, because the click handlers read the
        // field only when clicked.
        mac=getIntent().getStringExtra("mac");
        if (mac != null) {
            // "JDY" is returned when no name has been stored for this MAC yet.
            String deviceName = Utils.SPUtils.get(SettingActivity.this, mac, "JDY");
            tvName.setText(deviceName);
            tvAddress.setText(mac);
        }
    }
    private void modifyName(){
        // Without a MAC there is no key to store the name under.
        if(mac==null)return;
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle("Modify equipment notes");
        builder.setMessage("Please enter the device name.");
        final EditText editText = new EditText(SettingActivity.this);
        editText.setHint("Name of the equipment");
        builder.setView(editText);
        builder.setPositiveButton("OK",(dialog, which) -> {
            String newName = editText.getText().toString();
            // The text is stored exactly as typed, so an empty entry saves a blank name instead of
            // falling back to the default.
            Utils.SPUtils.put(SettingActivity.this, mac, newName);
            tvName.setText(newName);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.create().show();
        // the input's layout params only exist once the dialog is shown
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
        // These changes go to the live params object, which insets the input 22dp on each side
        // inside the dialog.
        layoutParams.setMarginStart(Utils.dp2px(22.0F));
        layoutParams.setMarginEnd(Utils.dp2px(22.0F));
    }
}
