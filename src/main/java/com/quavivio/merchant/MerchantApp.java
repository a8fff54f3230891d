/*
 * Sets up the process-wide state in onCreate, before any screen runs: the network manager, the
 * image cache, the map manager and the restored user, and then starts UploadService. Screens and
 * services reach this state through the public static fields. The cell and device fields (cid,
 * lac, mcc, mnc, imsi, imei) and currentLocation are not set here, so they hold 0 or null until
 * other code assigns them.
 */
package com.quavivio.merchant;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.baidu.mapapi.BMapManager;
import com.quavivio.merchant.adapter.util.IMImageCache;
import com.quavivio.merchant.bean.MerchantType;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.NetWorkManager;
import com.quavivio.merchant.util.SettingUtil;

import java.util.List;

/**
 * The application: holds what the screens and services share, restores the last logged-in user
 * and starts the upload service.
 */
public class MerchantApp extends Application {

    public static MerchantApp mApp;
    public static Location currentLocation;
    public static User loginUser;
    public static String cityName;
    public static IMImageCache imageCache;
    public static List<MerchantType> merchantTypes;
    public static NetWorkManager nwmgr;
    public static int cid, lac, mcc, mnc;
    public static String imsi, imei;

    private BMapManager mBMapMan;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code reading MerchantApp.mApp, such as SmileyParser.getInstance
        // or UiCommon.getUserAgent, finds it set.
        mApp = this;
        nwmgr = new NetWorkManager(this);
        imageCache = new IMImageCache(this);
        mBMapMan = new BMapManager(this);
        loginUser = CommonUtil.getLastLoginedUser(this);
        // The wifi-only upload setting is per user, so it is read only when a restored user has an
        // id; otherwise UploadService keeps its own default.
        if (loginUser != null && loginUser.id != null) {
            UploadService.setUploadWifiOnly(new SettingUtil(this, loginUser.id).isWifiOnly());
        }
        // Started whether or not anyone is logged in.
        startService(new Intent(this, UploadService.class));
    }

    public BMapManager getBMapMan() {
        return mBMapMan;
    }
}
