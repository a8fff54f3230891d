/*
 * Robolectric tests drive the store screen MerchantInfoActivity1. Its DraggableGridView shows an
 * add tile at child 0, followed by one tile per picture. The tests cover cover upload, camera
 * capture handed to the upload screen, opening the viewer and the manage screen, drag reorder and
 * delete reaching the server, pending uploads joining the list under the 15-picture cap, and
 * deletes on the older store screens. newMerchant registers an account through the API client,
 * edits the stub server's record directly, then logs in. The touch helpers send events through the
 * window's decor view in window coordinates, so the real hit-testing and long-press timing run.
 */
package com.quavivio.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.service.MerchantAPIClient;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.widget.DraggableGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.server.MerchantServer;
import stubs.server.MerchantServer.Account;
import stubs.server.MerchantServer.Picture;

@RunWith(RobolectricTestRunner.class)
public class MerchantInfoActivity1Test {

    /** A newly registered merchant with the given address and pictures on the server, logged in. */
    static Account newMerchant(String address, int pictures) {
        // The nanoTime suffix gives a fresh account name on each call, so tests do not share
        // server state.
        String name = "e2m" + System.nanoTime() % 1000000000L;
        new MerchantAPIClient().register(name, "123456", "Mres");
        // The stub server's record is edited in place, and later API calls, including the login
        // below, see the edits.
        Account a = MerchantServer.start().findAccount(name);
        a.name = "测试小馆";
        a.address = address;
        a.phone = "010-88886666";
        for (int i = 1; i <= pictures; i++) {
            Picture p = new Picture();
            // Ids are 700000 + (account id mod 1000) × 20 + i. For example, account id 1234 gives
            // 704681 for i = 1. With at most 20 pictures, accounts whose ids differ mod 1000 get
            // ids that do not overlap.
            p.id = 700000 + Integer.parseInt(a.id) % 1000 * 20 + i;
            p.path = "img,p" + p.id + "," + p.id;
            p.content = "图" + i;
            a.pictures.add(p);
        }
        // Login comes after the edits, so the login user reflects the name, address and phone set
        // above.
        MerchantApp.loginUser = new MerchantAPIClient().login(name, "123456").user;
        MerchantApp.loginUser.password = "123456";
        return a;
    }

    static File picture(Context c, String name) throws IOException {
        // Writes a blank 160×120 ARGB PNG into the cache directory and returns its file, for use
        // as a gallery or upload image.
        File f = new File(c.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Picture ids in server order; the tests compare order with this list.
     */
    private static List<Integer> serverIds(Account a) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Picture p : a.pictures) {
            ids.add(p.id);
        }
        return ids;
    }

    private static void touch(Activity a, int action, float[] at) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, and the event enters at the decor view, so
        // the whole view hierarchy hit-tests it.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0], at[1], 0));
    }

    private static float[] centre(View v) {
        int[] xy = new int[2];
        // Window coordinates, matching the decor-view dispatch in touch.
        v.getLocationInWindow(xy);
        return new float[] {xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f};
    }

    private static void tap(Activity a, View v) {
        touch(a, MotionEvent.ACTION_DOWN, centre(v));
        touch(a, MotionEvent.ACTION_UP, centre(v));
    }

    /** Long press on one tile, then move and release over another (the same tile: edit mode only). */
    private static void longPressTo(Activity a, View from, View to) {
        float[] target = centre(to);
        touch(a, MotionEvent.ACTION_DOWN, centre(from));
        // Idling the main looper for a second while the finger is still down lets the long-press
        // timeout fire before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(a, MotionEvent.ACTION_MOVE, target);
        touch(a, MotionEvent.ACTION_UP, target);
        // Settling lets the reorder request to the server and its reply finish before the caller
        // asserts.
        AppHost.settle();
    }

    /**
     * Clicks the tile's delete button, accepts the confirmation dialog's positive button, then
     * settles so the server reply is applied.
     */
    private static void confirmDelete(DraggableGridView grid, int tile) {
        grid.getChildAt(tile).findViewById(R.id.merchantDelBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** Taps each delete button in turn, the next once the server has done the last; the screen gets the replies after. */
    private static void deleteBeforeReplies(Account me, View... delBtns) throws InterruptedException {
        for (View b : delBtns) {
            // The count before the click, so the loop below can tell when the server has done this
            // delete.
            int left = me.pictures.size();
            b.performClick();
            // Polls for up to 100 × 20 ms = 2 s until the server list shrinks, without running the
            // main looper, so no reply is applied in the meantime.
            for (int i = 0; i < 100 && me.pictures.size() == left; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200); // the reply waits on the main thread
        }
        // Only here do the queued replies run; the second delete was therefore sent before the
        // first reply reached the screen.
        AppHost.settle();
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> cachedIds(Context c) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(c.getFileStreamPath("merchant_pic.dat")))) {
            for (MerchantPic p : (List<MerchantPic>) in.readObject()) {
                ids.add(p.id);
            }
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void myStoreShowsPicturesUploadsCoverAndOpensPickerViewerAndManage() throws IOException {
        AppHost.boot();
        Account me = newMerchant("北京市东城区东四北大街1号", 3);
        MerchantInfoActivity1 store = AppHost.launch(MerchantInfoActivity1.class, null);
        assertEquals("测试小馆", ((TextView) store.findViewById(R.id.merchantTitleTv)).getText().toString());
        DraggableGridView grid = (DraggableGridView) store.findViewById(R.id.merchantPicGridView);
        // The add tile plus 3 pictures.
        assertEquals(4, grid.getChildCount());

        // cover from the gallery: uploaded, the server's new head becomes the login user's
        store.findViewById(R.id.merchantCoverIv).performClick();
        // On the cover's dialog, item 1 leads to the gallery; item 0 on the add tile's dialog
        // leads to the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent gallery = shadowOf(store).getNextStartedActivityForResult().intent;
        shadowOf(store).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture(store, "cover.png"))));
        AppHost.settle();
        assertEquals("上传图片成功", ShadowToast.getTextOfLatestToast());
        // The upload sets the server account's head, and the same value is copied onto the login
        // user.
        assertNotNull(me.uHead);
        assertEquals(me.uHead, MerchantApp.loginUser.uHead);

        // add tile: camera, then the upload screen gets the photo
        tap(store, grid.getChildAt(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result carries no data: the photo is expected at the output URI. The screen
        // passes that path, along with a positive capture time, to the upload screen.
        shadowOf(store).receiveResult(camera, Activity.RESULT_OK, null);
        Intent upload = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(UploadImageActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(output.getPath(), upload.getStringExtra("com.quavivio.merchant.TAKE_PHOTO_PATH"));
        assertTrue(upload.getLongExtra("com.quavivio.merchant.TAKE_PHOTO_TIME", 0) > 0);

        // third picture opens the viewer on it
        tap(store, grid.getChildAt(3));
        Intent viewer = shadowOf(store).getNextStartedActivity();
        assertEquals(MerchantImageActivity.class.getName(), viewer.getComponent().getClassName());
        // Child 3 is the third picture; taking off the add tile gives list position 2.
        assertEquals(2, viewer.getIntExtra("com.quavivio.merchant.MERCHANT_IMAGE_POSITION", -1));
        ArrayList<MerchantPic> shown = (ArrayList<MerchantPic>) viewer.getSerializableExtra(
                "com.quavivio.merchant.MERCHANT_IMAGE_LIST");
        // The list handed to the viewer is in server order.
        assertEquals(me.pictures.get(2).id, shown.get(2).id);

        store.findViewById(R.id.merchantManageBtn).performClick();
        assertEquals(ModifyInfoActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dragReordersOnServerAndDeleteRemovesTheTileItIsOn() {
        AppHost.boot();
        Account me = newMerchant("北京市东城区东四北大街1号", 3);
        List<Integer> ids = serverIds(me);
        MerchantInfoActivity1 store = AppHost.launch(MerchantInfoActivity1.class, null);
        DraggableGridView grid = (DraggableGridView) store.findViewById(R.id.merchantPicGridView);

        // Child 1 is the first picture and child 3 the third. Dropping the first onto the third
        // turns server ids [a, b, c] into [b, c, a]: the moved picture takes the target's place
        // and the others shift forward.
        longPressTo(store, grid.getChildAt(1), grid.getChildAt(3));
        assertEquals("切换成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(ids.get(1), ids.get(2), ids.get(0)), serverIds(me));

        // the moved picture, now last, is the one deleted
        confirmDelete(grid, 3);
        assertEquals("删除照片成功", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(ids.get(1), ids.get(2)), serverIds(me));
        // The add tile plus the 2 pictures left.
        assertEquals(3, grid.getChildCount());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pendingUploadsJoinTheServerListAndTheAddTileStopsAt15() throws IOException {
        AppHost.boot();
        // 13 server pictures plus the 2 pending uploads below come to 15, the cap.
        Account me = newMerchant("北京市东城区东四北大街1号", 13);
        UploadService.setUploadWifiOnly(true); // no wifi in the host: the uploads wait
        UploadImage first = new UploadImage(), second = new UploadImage();
        int n = 0;
        for (UploadImage u : new UploadImage[] {first, second}) {
            u.uid = me.id;
            u.mediaFilePath = picture(MerchantApp.mApp, "u" + n++ + ".png").getPath();
            u.uploadTime = new Date();
            // Queued first, then second; uid ties each one to this account.
            UploadService.getInstance().produce(u);
        }
        try {
            MerchantInfoActivity1 store = AppHost.launch(MerchantInfoActivity1.class, null);
            DraggableGridView grid = (DraggableGridView) store.findViewById(R.id.merchantPicGridView);
            // The add tile, 2 pending uploads and 13 server pictures.
            assertEquals(16, grid.getChildCount());
            tap(store, grid.getChildAt(1));
            ArrayList<MerchantPic> list = (ArrayList<MerchantPic>) shadowOf(store).getNextStartedActivity()
                    .getSerializableExtra("com.quavivio.merchant.MERCHANT_IMAGE_LIST");
            assertEquals(15, list.size());
            // Pending uploads come first, the one produced last at the head, then the server
            // pictures in server order.
            assertEquals(second.mediaFilePath, list.get(0).mediaFilePath);
            assertEquals(first.mediaFilePath, list.get(1).mediaFilePath);
            // A pending picture has id 0, since the server has not given it one yet.
            assertEquals(0, list.get(1).id);
            assertEquals(me.pictures.get(0).id, list.get(2).id);

            ShadowDialog.reset();
            tap(store, grid.getChildAt(0));
            // At 15 pictures the add tile shows the limit toast and opens no picker dialog.
            assertEquals("最多可以上传15张图片", ShadowToast.getTextOfLatestToast());
            assertEquals(null, ShadowDialog.getLatestDialog());

            // a pending upload cannot be deleted; one server picture less lets the add tile open the picker
            longPressTo(store, grid.getChildAt(2), grid.getChildAt(2));
            // Tile 2 holds the pending upload first, so the delete is refused.
            confirmDelete(grid, 2);
            assertEquals("该图片尚未上传完成,无法删除", ShadowToast.getTextOfLatestToast());
            // Tile 3 is the first server picture; deleting it leaves 12 on the server and 14 in
            // all, so the add tile opens the picker again.
            confirmDelete(grid, 3);
            assertEquals(12, me.pictures.size());
            tap(store, grid.getChildAt(0));
            assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            store.onBackPressed(); // leaves edit mode

            // the grid scrolls: a slow swipe up brings the lower tiles in reach
            float[] from = centre(grid.getChildAt(4));
            touch(store, MotionEvent.ACTION_DOWN, from);
            for (int dy = 20; dy <= 300; dy += 20) {
                // The first move comes 16 ms after the down, well within the long-press timeout.
                // Later moves come 500 ms apart, so the swipe is slow, and the finger travels 300
                // px up in all.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dy == 20 ? 16 : 500));
                touch(store, MotionEvent.ACTION_MOVE, new float[] {from[0], from[1] - dy});
            }
            touch(store, MotionEvent.ACTION_UP, new float[] {from[0], from[1] - 300});
            // The order is add tile, two pending uploads, then server pictures, so child 13 is
            // list position 12.
            tap(store, grid.getChildAt(13));
            assertEquals(12, shadowOf(store).getNextStartedActivity()
                    .getIntExtra("com.quavivio.merchant.MERCHANT_IMAGE_POSITION", -1));
        } finally {
            // The uploads are removed and wifi-only is reset even if an assertion fails, since
            // UploadService is reached through getInstance and keeps this state beyond this test.
            UploadService.getInstance().deleteUploadImage(second);
            UploadService.getInstance().deleteUploadImage(first);
            UploadService.setUploadWifiOnly(false);
        }
    }

    @Test
    public void olderStoreScreensOpenAndLoad() {
        AppHost.boot();
        newMerchant("北京市东城区东四北大街1号", 2);
        MerchantInfoActivity info = AppHost.launch(MerchantInfoActivity.class, null);
        // The older info screen's grid has one cell per picture, with no add tile.
        assertEquals(2, ((GridView) info.findViewById(R.id.merchantImageGridView)).getCount());
        MerchantDetailActivity detail = AppHost.launch(MerchantDetailActivity.class, null);
        assertEquals("测试小馆", ((TextView) detail.findViewById(R.id.nameTv)).getText().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.picListView)).getCount());
        detail.findViewById(R.id.editBtn).performClick();
        assertEquals(ModifyInfoActivity.class.getName(),
                shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The edit button starts ModifyInfoActivity for a result and leaves the detail screen
        // open.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void olderStoreScreensDeleteTwoPicturesInARow() throws Exception {
        AppHost.boot();
        Account me = newMerchant("北京市东城区东四北大街1号", 5);
        List<Integer> ids = serverIds(me);
        MerchantInfoActivity info = AppHost.launch(MerchantInfoActivity.class, null);
        // The edit button shows the per-picture delete buttons used below.
        info.findViewById(R.id.merchantEditImageBtn).performClick();
        AppHost.settle();
        GridView grid = (GridView) info.findViewById(R.id.merchantImageGridView);
        deleteBeforeReplies(me, grid.getChildAt(0).findViewById(R.id.merchantDelBtn),
                grid.getChildAt(1).findViewById(R.id.merchantDelBtn));
        // After two back-to-back deletes of the first two pictures, both the server and the local
        // cache keep the last three.
        assertEquals(ids.subList(2, 5), serverIds(me));
        assertEquals(ids.subList(2, 5), cachedIds(info));

        MerchantDetailActivity detail = AppHost.launch(MerchantDetailActivity.class, null);
        ListView list = (ListView) detail.findViewById(R.id.picListView);
        // The detail rows come from the adapter with no convertView. Deleting the first two of the
        // three left keeps only the fifth picture, on the server, in the cache and in the list.
        deleteBeforeReplies(me, list.getAdapter().getView(0, null, list).findViewById(R.id.delBtn),
                list.getAdapter().getView(1, null, list).findViewById(R.id.delBtn));
        assertEquals(ids.subList(4, 5), serverIds(me));
        assertEquals(ids.subList(4, 5), cachedIds(detail));
        assertEquals(1, list.getCount());
    }
}
