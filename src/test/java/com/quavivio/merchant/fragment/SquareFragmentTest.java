/*
 * Checks that SquareFragment, once added to a plain FragmentActivity, hosts a SquareActivity
 * inside it. The host's screen then shows the square's map, with a marker for each merchant from
 * the data file after loading. The flag, server and boot setup must come before the host activity
 * is built.
 */
package com.quavivio.merchant.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.baidu.mapapi.MapView;
import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.SquareActivity;
import com.quavivio.merchant.activity.SquareActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;
import stubs.server.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class SquareFragmentTest {

    @Test
    public void hostShowsTheSquare() {
        // host setup: SDK 35's LocalActivityManager needs this sandbox flag off under Robolectric
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        // Flags reads its checks through this static field, so swapping in the fake makes the flag
        // read false when the host is built.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        MerchantServer.stop(); // only the data file's merchants, none another test placed
        AppHost.boot();
        // setup takes the host through create, start and resume, so fragments can be added to it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout box = new FrameLayout(host);
        // A generated id lets the transaction find the container it adds the fragment into.
        box.setId(android.view.View.generateViewId());
        host.setContentView(box);
        SquareFragment square = new SquareFragment();
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), square).commit();
        // Running the committed transaction right away creates the fragment and its hosted
        // activity before the checks.
        host.getSupportFragmentManager().executePendingTransactions();

        assertTrue(square.getHostedActivity() instanceof SquareActivity);
        // the host's screen shows the square's views, with its merchants once loaded
        SquareActivityTest.load((MapView) square.getHostedActivity().findViewById(R.id.bmapView), null);
        // Four markers, one for each merchant in the data file, appear on the host's screen
        // through the hosted map view.
        assertTrue(AppHost.screen(host).contains("MapView #bmapView MerchantItemizedOverlay markers=4"));
    }
}
