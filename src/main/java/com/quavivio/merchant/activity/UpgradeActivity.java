/*
 * A two-button prompt: install hands the downloaded package file to the system installer, and both
 * buttons then close the prompt.
 */
package com.quavivio.merchant.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quavivio.merchant.R;
import com.quavivio.merchant.util.UiCommon;

import java.io.File;

/**
 * Shown by MerchantAppService when the update download is complete: installs it or closes.
 */
public class UpgradeActivity extends ExActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        findViewById(R.id.install).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.install) {
            // The file must be at this exact path, DEFAULT_APK_CACHE_PATH plus merchant.apk,
            // because that is where the downloaded update is expected to be.
            File apk = new File(UiCommon.INSTANCE.DEFAULT_APK_CACHE_PATH + File.separator + "merchant.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // The installer is started in a task of its own so that it does not belong to this
            // prompt.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Reached by both buttons, so install and close each end this screen.
        finish();
    }
}
