/*
 * Checks app startup and the welcome screen. Booting creates the map manager and the upload
 * service. The welcome screen shows the manifest's version name, then opens the square and
 * finishes itself. A separate test checks that the application's onCreate restores the last
 * logged-in user saved through CommonUtil.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void showsManifestVersionThenOpensSquare() {
        AppHost.boot();
        assertNotNull(MerchantApp.mApp.getBMapMan());
        assertNotNull(UploadService.getInstance());
        WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class, null);
        // "1.0" is the version name from the manifest used in these tests.
        assertEquals("1.0", ((TextView) welcome.findViewById(R.id.version)).getText().toString());
        Activity next = AppHost.follow(welcome);
        assertTrue(next instanceof SquareActivity);
        // The welcome screen finishes once it has opened the square, so going back does not return
        // to it.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void nextStartRestoresTheLastLoggedInUser() {
        User user = new User();
        user.id = "10000001";
        user.account = "laohutong";
        user.password = "kaoya888";
        CommonUtil.saveLastLoginedUser(user, RuntimeEnvironment.getApplication());
        // The user is cleared so that only the application's startup can set it again.
        MerchantApp.loginUser = null;
        // Running onCreate again repeats app startup, which reads the saved user back into
        // MerchantApp.loginUser.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("laohutong", MerchantApp.loginUser.account);
        assertEquals("kaoya888", MerchantApp.loginUser.password);
    }
}
