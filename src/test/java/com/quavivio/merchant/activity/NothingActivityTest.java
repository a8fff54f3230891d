/*
 * Checks the two ways the blank end screen behaves. Reached by pressing back on the square, it
 * finishes, stops the upload and app services and marks the process killed. Launched with a plain
 * intent, it does neither and starts the welcome screen instead.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.quavivio.merchant.service.MerchantAppService;
import com.quavivio.merchant.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class NothingActivityTest {

    @Test
    public void backOnTheSquareStopsServicesAndEndsTheProcess() {
        AppHost.boot();
        SquareActivity square = AppHost.launch(SquareActivity.class, null);
        square.onBackPressed();
        Activity nothing = AppHost.follow(square);
        assertTrue(nothing instanceof NothingActivity);
        assertTrue(nothing.isFinishing());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The two stop records are read in turn and joined, so the check holds whichever service
        // stopped first.
        String stopped = app.getNextStoppedService().getComponent().getClassName() + " " + app.getNextStoppedService().getComponent().getClassName();
        assertTrue(stopped.contains(UploadService.class.getName()) && stopped.contains(MerchantAppService.class.getName()));
        // Robolectric's killProcess only records the pid
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutCloseAllRestartsTheWelcome() {
        AppHost.boot();
        // The explicit intent carries no extras, so the screen takes its restart path.
        Activity nothing = AppHost.launch(NothingActivity.class, new Intent(RuntimeEnvironment.getApplication(), NothingActivity.class));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // The welcome screen is the only activity this path starts.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(nothing).getNextStartedActivity().getComponent().getClassName());
    }
}
