/*
 * Stand-in for the Android host: what the system does around the app and Robolectric does not.
 * It starts the server replacement, creates the app's services and binds them as the system
 * would, gives the device a location fix through Android's LocationManager, launches the
 * activities the app starts, runs the main looper until the app settles and prints a screen.
 * Used by the start command (StartApp) and by the tests.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.merchant.service.MerchantAppService;
import com.quavivio.merchant.service.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.MerchantServer;

public final class AppHost {

    /** WGS-84 location fix the device reports. */
    public static final double LAT = 39.915, LNG = 116.404;

    private static ServiceController<MerchantAppService> merchantService;
    private static ServiceController<UploadService> uploadService;
    private static final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();

    private AppHost() {
    }

    /** Starts the servers, the app's services and the location fix. */
    public static void boot() {
        MerchantServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        // services of an earlier test belong to that test's application, which is gone
        if (merchantService != null && merchantService.get().getApplication() == app) {
            merchantService.destroy();
            uploadService.destroy();
        }
        merchantService = Robolectric.buildService(MerchantAppService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MerchantAppService.class),
                merchantService.get().onBind(new Intent(app, MerchantAppService.class)));
        uploadService = Robolectric.buildService(UploadService.class).create();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(lm).simulateLocation(fix);
    }

    /** Creates, starts and resumes an activity as the system would, then lets it settle. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller.get();
    }

    /** Launches the activity that {@code from} (or the application) asked to start last. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        settle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity started = launch(cls, next);
            callers.put(started, new Object[] {from, next});
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the result of a finished activity to the activity that started it, as the system does. */
    public static Activity returnResult(Activity finished) {
        Object[] caller = callers.remove(finished);
        Activity to = (Activity) caller[0];
        shadowOf(to).receiveResult((Intent) caller[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
        return to;
    }

    /** Runs the main looper until nothing has been posted to it for a while. */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int i = 0; i < 800 && quiet < 40; i++) {
            if (looper.isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            looper.idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The activity's views as text: class, id, text and state of each shown view. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), 1, sb);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            sb.append("  Dialog\n");
            dump(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 2, sb);
        }
        if (ShadowToast.getLatestToast() != null) {
            sb.append("  Toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() > 0) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        StringBuilder line = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton) {
            line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof AdapterView) {
            line.append(" items=").append(((AdapterView<?>) v).getCount());
        }
        if (v instanceof MapView) {
            for (Overlay o : ((MapView) v).getOverlays()) {
                line.append(' ').append(o.getClass().getSimpleName());
                if (o instanceof ItemizedOverlay) {
                    line.append(" markers=").append(((ItemizedOverlay<?>) o).size());
                }
            }
        }
        if (id.length() > 0 || line.length() > 0) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(v.getClass().getSimpleName()).append(id).append(line).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), id.length() > 0 || line.length() > 0 ? depth + 1 : depth, sb);
            }
        }
    }
}
