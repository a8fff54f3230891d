package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void showsManifestVersionThenOpensSquare() {
        AppHost.boot();
        assertNotNull(MerchantApp.mApp.getBMapMan());
        assertNotNull(UploadService.getInstance());
        WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class, null);
        assertEquals("1.0", ((TextView) welcome.findViewById(R.id.version)).getText().toString());
        Activity next = AppHost.follow(welcome);
        assertTrue(next instanceof SquareActivity);
        assertTrue(welcome.isFinishing());
    }
}
