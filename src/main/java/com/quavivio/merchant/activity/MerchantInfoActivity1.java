/*
 * Shows the signed-in merchant's cover image and a draggable grid of shop pictures, and lets the
 * user replace the cover and add, view, reorder or delete pictures. Once the ServiceAdapter binds,
 * serviceReady loads the last saved picture list from a private file and shows it, then asks the
 * service for the current list. Service replies arrive in callback, which merges in pending
 * uploads from UploadService, redraws the grid and saves the list again. A new grid picture goes
 * from camera or gallery to UploadImageActivity and back through onActivityResult, where it is
 * prepended without an id; finishUploadImage later copies the upload key into that entry. The
 * cover is uploaded directly by an AsyncTask that replaces MerchantApp.loginUser with the returned
 * User.
 */
package com.quavivio.merchant.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.adapter.util.IMUtils;
import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.MerchantInfo;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.MerchantAPIClient;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.service.ServiceAdapter.ServiceAdapterCallback;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.service.UploadService.UploadTaskListener;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.UiCommon;
import com.quavivio.merchant.widget.DraggableGridView;
import com.quavivio.merchant.widget.DraggableGridView.OnRearrangeListener;
import com.quavivio.merchant.widget.DraggableGridView.OnStatusChangedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MerchantInfoActivity1 extends ExActivity implements ServiceAdapterCallback, OnClickListener,
        OnItemClickListener, OnStatusChangedListener, OnRearrangeListener, UploadTaskListener {

    private final static String TAG = MerchantInfoActivity1.class.getSimpleName();

    /**
     * App-private file holding the serialized picture list; it is read when the service binds and
     * rewritten after a picture is added, the list is reloaded, a delete succeeds or a reorder is
     * confirmed.
     */
    private final static String MERCHANT_PIC_FILENAME = "merchant_pic.dat";

    /**
     * Stored in requestType so that onActivityResult knows the chosen image is meant for the
     * cover.
     */
    private final static int MERCHANT_COVER_IMAGE = 1;

    /**
     * Stored in requestType so that onActivityResult sends the chosen image through
     * UploadImageActivity as a grid picture.
     */
    private final static int MERCHANT_GENERAL_IMAGE = 2;

    private TextView merchantTitleTv;

    private Button merchantManageBtn; //商家管理按钮

    private ImageView merchantCoverIv; //商家封皮照片

    private DraggableGridView merchantPicGridView;

    private LinearLayout leftBtn;

    private LinearLayout centerBtn;

    private LinearLayout rightBtn;

    private ProgressDialog mProgressDialog;

    private IMImageDownloader coverDownloader;

    private IMImageDownloader generalDownloader;

    private ServiceAdapter mServiceAdapter;

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Set when the camera/gallery dialog opens and read only after that dialog's activity returns,
     * so only one image request can be tracked at a time.
     */
    private int requestType;

    /**
     * For a camera shot this is the hash-based name computed before capture; for a gallery pick it
     * becomes the picked file's name. It is sent as the upload name for the cover.
     */
    private String fileName;

    /**
     * Where the camera writes or the resolved gallery path; UploadMerchantCoverImage overwrites it
     * with the path of the processed file.
     */
    private String mediaFilePath;

    private long captureTime;

    /**
     * Latitude and longitude are 0 when MerchantApp has no current location.
     */
    private double latitude;

    private double longitude;

    /**
     * Null until InitMerchantPicTask finishes. List index i is grid child i + 1, because child 0
     * is always the add tile.
     */
    private ArrayList<MerchantPic> merchantPicList;

    /**
     * True while the grid is in edit mode: delete buttons show and tapping a picture does not open
     * the viewer. Set by the grid's status listener and cleared by the back key.
     */
    private boolean changed; //用来标志寻是否正在修改图片序列

    /**
     * Index captured when a delete request is sent; the callback removes this index once the
     * server reports success.
     */
    private int deletePos;

    private ImageView leftIv;

    private ImageView centerIv;

    private ImageView rightIv;

    /**
     * Offset and count sent with the picture list request; they are not changed anywhere here, so
     * only the first page is asked for.
     */
    private int merchantPicStart = 0;

    private int merchantPicReqnum = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_info2);
        // All view lookup, listener wiring and service binding happen in addBtnEvent.
        addBtnEvent();
    }

    /**
     * Builds the helpers and the memory cache, finds views, wires listeners, fills the header, and
     * binds the service last, so serviceReady can only arrive once the views and listeners exist.
     */
    private void addBtnEvent() {
        // Registers for upload events so finishUploadImage can attach server ids to pictures added
        // locally.
        UploadService.getInstance().setUploadTaskListener(this);
        mServiceAdapter = new ServiceAdapter(this, this);
        // The cover downloader gets the default cover drawable as its bitmap, while the grid
        // downloader is configured with a 128dp size.
        coverDownloader = new IMImageDownloader(0, BitmapFactory.decodeResource(getResources(),
                R.drawable.merchant_cover_bg));
        generalDownloader = new IMImageDownloader((int) UiCommon.INSTANCE.convertDip2Pixel(128));

        // One eighth of the app's memory class, in bytes. For example, a memory class of 64 gives
        // 1024 * 1024 * 64 / 8 = 8,388,608 bytes, about 8 MB.
        int memCacheSize = 1024 * 1024 * IMUtils.getMemoryClass(this) / 8;
        mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return IMUtils.getBitmapSize(bitmap);
            }
        };

        merchantTitleTv = (TextView) findViewById(R.id.merchantTitleTv);
        merchantManageBtn = (Button) findViewById(R.id.merchantManageBtn);
        merchantCoverIv = (ImageView) findViewById(R.id.merchantCoverIv);

        merchantPicGridView = (DraggableGridView) findViewById(R.id.merchantPicGridView);

        leftBtn = (LinearLayout) findViewById(R.id.left_button);
        centerBtn = (LinearLayout) findViewById(R.id.center_button);
        rightBtn = (LinearLayout) findViewById(R.id.right_button);

        leftIv = (ImageView) findViewById(R.id.leftIv);
        centerIv = (ImageView) findViewById(R.id.centerIv);
        rightIv = (ImageView) findViewById(R.id.rightIv);

        merchantManageBtn.setOnClickListener(this);
        merchantCoverIv.setOnClickListener(this);
        merchantPicGridView.setOnItemClickListener(this);
        merchantPicGridView.setOnStatusChangedListener(this);
        merchantPicGridView.setOnRearrangeListener(this);

        leftBtn.setOnClickListener(this);
        centerBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);

        initLayout();
        mServiceAdapter.doBindService();
    }

    /**
     * Fills the title with the merchant name when it is non-empty and loads the cover from uHead
     * plus ".jpg", sized to the screen width minus 20dp by 122dp. With no logged-in user nothing
     * changes. Called again after the profile is refreshed.
     */
    private void initLayout() {
        if (MerchantApp.loginUser != null) {
            MerchantInfo mInfo = MerchantApp.loginUser.merchantInfo;
            if (mInfo != null && mInfo.name != null && !"".equals(mInfo.name)) {
                merchantTitleTv.setText(mInfo.name);
            }

            if (MerchantApp.loginUser.uHead != null && !"".equals(MerchantApp.loginUser.uHead)) {
                coverDownloader.loadImage(MerchantApp.loginUser.uHead + ".jpg",
                        merchantCoverIv, UiCommon.INSTANCE.getScreenWidthPixels(this)
                                - (int) UiCommon.INSTANCE.convertDip2Pixel(20),
                        (int) UiCommon.INSTANCE.convertDip2Pixel(122));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: the left tab closes this screen, the center tab only highlights
        // itself, and the right tab opens settings and closes this screen.
        int id = v.getId();
        if (id == R.id.merchantManageBtn) {
            startActivity(new Intent(this, ModifyInfoActivity.class));
        } else if (id == R.id.merchantCoverIv) {
            requestImageFromCameraOrGallery(MERCHANT_COVER_IMAGE);
        } else if (id == R.id.left_button) {
            // Clearing all tabs first ensures only the tapped one looks pressed.
            reset();
            leftBtn.setBackgroundResource(R.drawable.square_pressed);
            leftIv.setImageResource(R.drawable.square_icon_pressed);
            finish();
        } else if (id == R.id.center_button) {
            reset();
            centerBtn.setBackgroundResource(R.drawable.my_store_pressed);
            centerIv.setBackgroundResource(R.drawable.my_store_icon_pressed);
        } else if (id == R.id.right_button) {
            reset();
            rightBtn.setBackgroundResource(R.drawable.setting_pressed);
            rightIv.setBackgroundResource(R.drawable.setting_icon_pressed);
            startActivity(new Intent(this, SettingActivity.class));
            finish();
        }
    }

    /**
     * Puts every tab back to its normal look; each icon is reset through the same setter the
     * highlight code uses for it, so the pressed and normal images replace each other.
     */
    private void reset() {
        leftBtn.setBackgroundResource(R.drawable.square_normal);
        centerBtn.setBackgroundResource(R.drawable.my_store_normal);
        rightBtn.setBackgroundResource(R.drawable.setting_normal);
        leftIv.setImageResource(R.drawable.square_icon_normal);
        centerIv.setBackgroundResource(R.drawable.my_store_icon_normal);
        rightIv.setBackgroundResource(R.drawable.setting_icon_normal);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // Caps the list at 15 pictures before offering the camera or gallery.
            if (merchantPicList.size() >= 15) {
                Toast.makeText(this, "最多可以上传15张图片", Toast.LENGTH_SHORT).show();
            } else {
                requestImageFromCameraOrGallery(MERCHANT_GENERAL_IMAGE);
            }
        } else {
            // Taps are ignored in edit mode so a drag or delete does not also open the viewer.
            if (!changed && merchantPicList != null && merchantPicList.size() > 0) {
                Intent intent = new Intent(this, MerchantImageActivity.class);
                intent.putExtra("com.quavivio.merchant.MERCHANT_IMAGE_LIST", merchantPicList);
                // Removes the add tile offset; for example, the third picture tile is position 3
                // and maps to list index 2.
                intent.putExtra("com.quavivio.merchant.MERCHANT_IMAGE_POSITION", position - 1);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStatusChanged(boolean changed) {
        this.changed = changed;
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRearrange(int oldIndex, int newIndex, ArrayList<?> data) {
        // Adopts the grid's reordered list as the activity's list.
        merchantPicList = (ArrayList<MerchantPic>) data;
        // Rebuilt so each delete button holds its picture's new position.
        notifyDataSetChanged();

        // Builds the ids in display order joined by commas; ids 7, 3 and 9 give "7,3,9," and the
        // trailing comma is cut off below, leaving "7,3,9". The list is saved to disk only when
        // the sort reply reports success.
        String picIds = "";
        if (merchantPicList != null && merchantPicList.size() > 0) {
            for (MerchantPic mp : merchantPicList) {
                picIds += mp.id + ",";
            }
        }
        picIds = picIds.substring(0, picIds.length() - 1);
        mServiceAdapter.merchantPictureSort(picIds);
    }

    /**
     * Remembers whether the image is for the cover or the grid, then lets the user pick the camera
     * or the gallery.
     */
    private void requestImageFromCameraOrGallery(final int requestType) {
        this.requestType = requestType;
        new AlertDialog.Builder(this).setTitle("设置").setItems(new String[] {
                "相机拍摄", "手机相册"
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Time, name, path and location are taken when a source is chosen, not when the
                // dialog opens.
                captureTime = new Date().getTime();
                // The name is a hash of "IMG_UPLOAD" plus the time to the second, so two picks
                // within the same second produce the same name and path.
                fileName = UiCommon.INSTANCE.toMd5(("IMG_UPLOAD" + new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(captureTime)).getBytes());
                mediaFilePath = UiCommon.INSTANCE.DEFAULT_UPLOAD_CACHE_PATH + File.separator + fileName;

                longitude = (MerchantApp.currentLocation == null ? 0 : MerchantApp.currentLocation
                        .getLongitude());
                latitude = (MerchantApp.currentLocation == null ? 0 : MerchantApp.currentLocation
                        .getLatitude());

                Intent intent = new Intent();
                // Choice 0 makes the camera write straight to mediaFilePath and returns with code
                // 1002; choice 1 opens a gallery chooser and returns with code 1003.
                if (which == 0) {
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, UiCommon.INSTANCE.getOutputMediaFileUri(mediaFilePath));
                    startActivityForResult(intent, 1002);
                } else if (which == 1) {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "请选择照片"),
                            1003);
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the list and cover unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // For the camera, the photo is already at mediaFilePath, so it goes straight to upload
            // or to UploadImageActivity.
            if (requestCode == 1002) {
                if (requestType == MERCHANT_COVER_IMAGE) {
                    new UploadMerchantCoverImage().execute((Void) null);
                } else if (requestType == MERCHANT_GENERAL_IMAGE) {
                    startUploadImageActivity();
                }
            } else if (requestCode == 1003) {
                Uri uri = data.getData();
                String[] projection = {
                    MediaStore.Images.Media.DATA
                };
                // A content URI is resolved to a file path through the MediaStore DATA column; any
                // other scheme uses the URI's own path.
                if (uri.getScheme().equals("content")) {
                    Cursor cursor = managedQuery(uri, projection, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    mediaFilePath = cursor.getString(column_index);
                } else {
                    mediaFilePath = uri.getPath();
                }
                // The gallery file's own name replaces the hashed camera name.
                fileName = new File(mediaFilePath).getName();

                if (requestType == MERCHANT_COVER_IMAGE) {
                    new UploadMerchantCoverImage().execute((Void) null);
                } else if (requestType == MERCHANT_GENERAL_IMAGE) {
                    startUploadImageActivity();
                }
            } else if (requestCode == 1007) {
                String filePath = data.getStringExtra("com.quavivio.merchant.TAKE_PHOTO_PATH");
                long captureTime = data.getLongExtra("com.quavivio.merchant.TAKE_PHOTO_TIME", 0);
                String description = data.getStringExtra("com.quavivio.merchant.TAKE_PHOTO_DESCRIPTION");

                MerchantPic merchantPic = new MerchantPic();
                merchantPic.mediaFilePath = filePath;
                merchantPic.sysTime = captureTime;
                merchantPic.content = description;
                merchantPicList.add(0, merchantPic);

                notifyDataSetChanged();
                saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);
            }
        }
    }

    /**
     * Passes path, time and coordinates to UploadImageActivity; its result comes back under code
     * 1007.
     */
    private void startUploadImageActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("com.quavivio.merchant.TAKE_PHOTO_PATH", mediaFilePath);
        bundle.putLong("com.quavivio.merchant.TAKE_PHOTO_TIME", captureTime);
        bundle.putDouble("com.quavivio.merchant.TAKE_PHOTO_LONGITUDE", longitude);
        bundle.putDouble("com.quavivio.merchant.TAKE_PHOTO_LATITUDE", latitude);

        Intent intent = new Intent();
        intent.setClass(this, UploadImageActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1007);
    }

    @Override
    public void serviceReady() {
        new InitMerchantPicTask().execute((Void) null);
    }

    /**
     * Deserializes one object from the app-private file; returns null when the file is missing or
     * any exception occurs, which is only logged. The input stream is closed in finally even if
     * reading throws.
     */
    private Object readMerchantDataObject(String fileName) {
        Object object = null;
        try {
            File file = this.getFileStreamPath(fileName);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    object = ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Overwrites the whole file with the serialized object in private mode; failures are logged
     * only, so the old file may stay as it was.
     */
    private void saveMerchantDataObject(String fileName, Object object) {
        try {
            FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(object);
                oos.close();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class InitMerchantPicTask extends AsyncTask<Void, Void, ArrayList<MerchantPic>> {

        @SuppressWarnings("unchecked")
        @Override
        protected ArrayList<MerchantPic> doInBackground(Void... params) {
            // The cast matches saveMerchantDataObject, which this class only calls with the
            // picture ArrayList.
            return (ArrayList<MerchantPic>) readMerchantDataObject(MERCHANT_PIC_FILENAME);
        }

        @Override
        protected void onPostExecute(ArrayList<MerchantPic> result) {
            // A new list is made even when nothing was cached, so the grid and the later callbacks
            // have a list to work with.
            merchantPicList = new ArrayList<MerchantPic>();
            if (result != null && result.size() > 0) {
                merchantPicList.addAll(result);
            }
            notifyDataSetChanged();

            // The cached list is shown first; the server's reply then replaces it in callback.
            mServiceAdapter
                    .merchantPictureList(MerchantApp.loginUser.id, "", merchantPicStart, merchantPicReqnum);
        }

    }

    /**
     * Rebuilds the grid from scratch: it clears all children, gives the grid the list for drag
     * reordering, adds the add tile as child 0, then one view per picture. Three pictures give
     * four children.
     */
    private void notifyDataSetChanged() {
        merchantPicGridView.removeAllViews();
        merchantPicGridView.setDataList(merchantPicList);

        ImageView addIv = new ImageView(this);
        addIv.setScaleType(ScaleType.FIT_XY);
        addIv.setImageResource(R.drawable.merchant_add_pic);
        merchantPicGridView.addView(addIv);

        for (int i = 0; i < merchantPicList.size(); i++) {
            merchantPicGridView.addView(getView(i));
        }
    }

    /**
     * A picture with a server path loads the 128x96 variant through the downloader. A picture with
     * only a local file uses the memory cache, or decodes a sample sized to 128x96dp and caches it
     * by file path.
     */
    private View getView(final int position) {
        MerchantPic merchantPic = merchantPicList.get(position);

        View view = getLayoutInflater().inflate(R.layout.merchant_pic_item2, null);
        ImageView merchantPicIv = (ImageView) view.findViewById(R.id.merchantPicIv);
        if (merchantPic.path != null) {
            generalDownloader.loadResizeImage(
                    UiCommon.processURL(merchantPic.path, "128x96"), merchantPicIv, true);
        } else if (merchantPic.mediaFilePath != null) {
            Bitmap bitmap = getBitmapFromMemCache(merchantPic.mediaFilePath);
            if (bitmap != null) {
                merchantPicIv.setImageBitmap(bitmap);
            } else {
                bitmap = UiCommon.INSTANCE.decodeSampledBitmapFromFile(merchantPic.mediaFilePath,
                        (int) UiCommon.INSTANCE.convertDip2Pixel(128),
                        (int) UiCommon.INSTANCE.convertDip2Pixel(96));
                addBitmapToCache(merchantPic.mediaFilePath, bitmap);
                merchantPicIv.setImageBitmap(bitmap);
            }
        }

        LinearLayout merchantDelBtn = (LinearLayout) view.findViewById(R.id.merchantDelBtn);
        // The delete control exists only in edit mode; its listener captures this tile's list
        // index.
        if (changed) {
            merchantDelBtn.setVisibility(View.VISIBLE);
            merchantDelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MerchantInfoActivity1.this)
                            .setTitle("提示")
                            .setMessage("确定要删除该图片？")
                            .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entry is read again when confirmed, so it reflects any
                                    // id set by finishUploadImage after the tile was built.
                                    MerchantPic merchantPic = merchantPicList.get(position);
                                    // Id 0 marks a picture the server does not know yet, so there
                                    // is nothing to delete remotely and the user is told to wait.
                                    if (merchantPic.id != 0) {
                                        deletePos = position;
                                        mProgressDialog = ProgressDialog.show(MerchantInfoActivity1.this,
                                                "", "删除图片中..", true, true);
                                        mServiceAdapter.deleteMerchantPic(String.valueOf(merchantPic.id));
                                    } else {
                                        Toast.makeText(MerchantInfoActivity1.this, "该图片尚未上传完成,无法删除",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton("取消", null).show();
                }
            });
        } else {
            merchantDelBtn.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void callback(int messageId, Result result) {
        if (result != null && result.arg2 == -1) {
            Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
        } else {
            // A refreshed User replaces the login user. The stored password is copied over first
            // so the saved login keeps it, then the header is redrawn.
            if (result.requestType == 1001) {
                if (result.obj != null) {
                    User merchantUser = (User) result.obj;
                    if (merchantUser.success) {
                        merchantUser.password = MerchantApp.loginUser.password;
                        MerchantApp.loginUser = merchantUser;

                        CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, this);
                        initLayout();
                    } else {
                        Toast.makeText(this, "获取商家信息失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "获取商家信息失败", Toast.LENGTH_SHORT).show();
                }
            } else if (result.requestType == 1002) {
                if (result.obj != null) {
                    MerchantPicList merchantPic = (MerchantPicList) result.obj;

                    ArrayList<MerchantPic> merchantPics = merchantPic.merchantPicList;
                    ArrayList<UploadImage> uploadingImageList = UploadService.getInstance().getUploadingImageList();
                    // The first pending upload is matched to a server picture by key. That entry
                    // becomes local again (id 0, no path, local file), so it shows from the file
                    // and cannot be deleted yet, and it is dropped from the pending list.
                    if (uploadingImageList != null && uploadingImageList.size() > 0) {
                        UploadImage currentUploadImage = uploadingImageList.get(0);
                        for (MerchantPic mp : merchantPics) {
                            if (currentUploadImage.key != mp.id) {
                                continue;
                            }
                            mp.id = 0;
                            mp.path = null;
                            mp.mediaFilePath = currentUploadImage.mediaFilePath;
                            uploadingImageList.remove(0);
                            break;
                        }

                        // The remaining pending uploads are inserted one by one at index 0, so
                        // they appear in reverse order. For example, server ids [12, 10] with
                        // pending uploads [12 at file A, B] give [B, A, 10].
                        for (UploadImage up : uploadingImageList) {
                            MerchantPic mer = new MerchantPic();
                            mer.mediaFilePath = up.mediaFilePath;
                            mer.sysTime = up.uploadTime.getTime();
                            mer.content = up.description;
                            merchantPics.add(0, mer);
                        }
                    }

                    // The existing list object is refilled rather than replaced.
                    merchantPicList.clear();
                    merchantPicList.addAll(merchantPics);
                    notifyDataSetChanged();
                    saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);
                } else {
                    Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            } else if (result.requestType == 1013) {
                // The progress dialog from the delete confirmation is closed whatever the outcome.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (result.obj != null) {
                    General general = (General) result.obj;
                    if (general.success) {
                        // Only on success is the picture at deletePos removed, then the grid is
                        // redrawn and the list saved.
                        merchantPicList.remove(deletePos);
                        notifyDataSetChanged();
                        saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);
                        Toast.makeText(this, "删除照片成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "删除照片失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "删除照片失败", Toast.LENGTH_SHORT).show();
                }
            } else if (result.requestType == 1018) {
                // The grid already shows the new order; it is written to disk only when the server
                // confirms the sort.
                if (result.obj != null) {
                    General general = (General) result.obj;
                    if (general.success) {
                        saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);
                        Toast.makeText(this, "切换成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "切换失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private class UploadMerchantCoverImage extends AsyncTask<Void, Void, User> {

        @Override
        protected void onPreExecute() {
            // The last argument makes the progress dialog non-cancelable, so the user waits for
            // the upload to finish.
            mProgressDialog = ProgressDialog.show(MerchantInfoActivity1.this, "", "上传图片中...", true,
                    false);
        }

        @Override
        protected User doInBackground(Void... params) {
            User user = null;
            try {
                // Processes the picked image into a new file and uses that path from here on; a
                // null path skips the upload, so the task returns null and reports failure.
                mediaFilePath = UiCommon.INSTANCE.decodeBitmapFromFileToSD(mediaFilePath, captureTime, 1);
                if (mediaFilePath != null) {
                    MerchantAPIClient client = new MerchantAPIClient();
                    // Any exception is logged and leaves user null, which onPostExecute treats as
                    // a failed upload.
                    user = client.uploadHead("http://upload.example/v1/accounts/upload", mediaFilePath, fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return user;
        }

        @Override
        protected void onPostExecute(User result) {
            // On success the cover preview is decoded from the local processed file at the same
            // size initLayout uses, instead of downloading it again.
            mProgressDialog.dismiss();
            if (result != null && result.success) {
                Toast.makeText(MerchantInfoActivity1.this, "上传图片成功", Toast.LENGTH_SHORT).show();
                int merchantImageWidth = UiCommon.INSTANCE.getScreenWidthPixels(MerchantInfoActivity1.this)
                        - (int) UiCommon.INSTANCE.convertDip2Pixel(20);
                int merchantImageHeight = (int) UiCommon.INSTANCE.convertDip2Pixel(122);

                Bitmap previewBitmap = UiCommon.INSTANCE.decodeBitmapFromFile(mediaFilePath,
                        merchantImageWidth, merchantImageHeight);
                if (previewBitmap != null) {
                    merchantCoverIv.setImageBitmap(previewBitmap);
                }

                // The returned User lacks the password the app keeps, so it is copied over before
                // the user is stored.
                result.password = MerchantApp.loginUser.password;
                MerchantApp.loginUser = result;
                CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, MerchantInfoActivity1.this);
            } else {
                Toast.makeText(MerchantInfoActivity1.this, "上传图片失败", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Keeps the first bitmap stored for a key and never replaces it; a null key, null bitmap or
     * missing cache is ignored.
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {
        // Add to memory cache
        if (data != null && bitmap != null && mMemoryCache != null) {
            if (mMemoryCache.get(data) == null) {
                mMemoryCache.put(data, bitmap);
            }
        }
    }

    /**
     * Returns the cached bitmap for the key, or null on a miss or when the cache does not exist.
     */
    public Bitmap getBitmapFromMemCache(String data) {
        Bitmap memBitmap = null;
        if (mMemoryCache != null) {
            memBitmap = mMemoryCache.get(data);
            if (memBitmap != null) {
                return memBitmap;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The first back press leaves edit mode: the assignment clears the local flag and passes
        // false to the grid in one step, then the tiles are rebuilt without delete buttons. A
        // second press leaves the screen.
        if (changed) {
            merchantPicGridView.setChanged(changed = false);
            notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateProcess(UploadImage uploadImage) {

    }

    @Override
    public void deleteUploadImage() {

    }

    @Override
    public void finishUploadImage(UploadImage uploadImage) {
        if (merchantPicList != null) {
            for (MerchantPic merchantPic : merchantPicList) {
                if (merchantPic.mediaFilePath != null
                        && merchantPic.mediaFilePath.equals(uploadImage.mediaFilePath)) {
                    merchantPic.id = (int) uploadImage.key;
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees cached thumbnails and unbinds the service before the activity goes away.
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }

        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
        }
        super.onDestroy();
    }

}
