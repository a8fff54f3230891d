/*
 * Runs the app's network requests on a fixed pool of worker threads and reports each result to a
 * registered callback. It also checks for updates and downloads the new APK, showing progress in a
 * notification. A client binds through LocalBinder, registers a ServiceCallback, then calls a
 * request method with that callback's hashCode. The method returns a generated message id at once,
 * and later the matching callback gets that id and a Result whose requestType names the request.
 * All requests share generate, sendResult and startCallback, with the observers map as their
 * shared state, while mHandler carries only the update and download events that start activities
 * or show toasts.
 */
package com.quavivio.merchant.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.UpdateActivity;
import com.quavivio.merchant.activity.UpgradeActivity;
import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.MerchantList;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantTypeList;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.bean.UpdateInfo;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.bean.WeiboBind;
import com.quavivio.merchant.parse.JSONResponse;
import com.quavivio.merchant.parse.LoginJSONResponse;
import com.quavivio.merchant.parse.RegisterJSONResponse;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.UiCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each public request method follows one pattern: take a fresh id, then either report a no-network
 * Result straight away or queue a ServiceThread that calls MerchantAPIClient and reports the
 * outcome. Callers match the returned id against the id given to their callback to tell concurrent
 * requests apart.
 */
public class MerchantAppService extends Service implements IMerchantAppService{
    
    private static final String TAG = "MerchantAppService";
    
    /**
     * Size of the fixed pool created in onCreate: at most five tasks run at once and further tasks
     * wait in the executor's queue.
     */
    private static final int MAX_WORK_THREAD = 5;
    
    /**
     * Static, so ids keep counting across service instances; it starts at 1000 and generate
     * increments before returning, so the first id handed out is 1001.
     */
    private static int messageId = 1000;
    
    /**
     * Returned from onBind; getService gives a bound client this very instance, so the request
     * methods are called as plain Java calls.
     */
    private final IBinder mBinder = new LocalBinder();
    
    private ExecutorService pool;
    
    private TelephonyManager telephoneMgr;
    
    /**
     * Handler code used only by checkVersionUpdates to open the update screen; it lives in
     * mHandler's what space, apart from the request type codes carried in Result.
     */
    public static final int CHECK_VERSION_UPDATES_MESSAGE = 1001; 
    /**
     * Built during field initialisation with the no-argument constructor, so it uses the looper of
     * the thread that creates the service, which for a Service is the main thread; handleMessage
     * runs there.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            if(msg.what == CHECK_VERSION_UPDATES_MESSAGE){
                UpdateInfo resp = (UpdateInfo)msg.obj; 
                Intent intent = new Intent(MerchantAppService.this, UpdateActivity.class);
                // Android requires this flag when an activity is started from a non-activity
                // context such as a Service.
                intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                // Putting UpdateInfo as an extra this way requires the type to be Serializable or
                // Parcelable.
                intent.putExtra("resp", resp);
                startActivity(intent);
            }else if(msg.what == MSG_DOWNLOAD_ERROR){
                // Removes the notification that downloadNewVersion posted under the same id before
                // the failure toast is shown.
                mNotificationManager.cancel(CUSTOM_VIEW_ID);
                Toast.makeText(getApplicationContext(), "下载软件更新失败", Toast.LENGTH_SHORT).show();
            }else if(msg.what == MSG_DOWNLOAD_COMPLETE){
                // Sent when the cached APK is ready, either freshly downloaded and verified or
                // already present; this intent carries no extras.
                Intent intent = new Intent(MerchantAppService.this, UpgradeActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
    };
    
    /**
     * Registered callbacks keyed by their hashCode, the same int callers pass to the request
     * methods. A ConcurrentHashMap is used because pool threads iterate it in startCallback while
     * clients register and unregister from other threads. Two callbacks with equal hashCode cannot
     * both be held; the later put replaces the earlier.
     */
    private Map<Integer, ServiceCallback> observers;
    
    /**
     * 获取该服务的Binder对象,将其返回,这样客户端就可以调用Binder对象的方法
     */
    public class LocalBinder extends Binder{
        public MerchantAppService getService(){
            return MerchantAppService.this;
        }
    }
    
    public static interface ServiceCallback{
        /**
         * Called from startCallback with the id the request method returned. It runs on the pool
         * thread that finished the task, or on the caller's own thread when the network check
         * failed, so any view work must be posted to the main thread.
         */
        void callback(int messageId, Result result);
    }
    
    /**
     * 创建MerchantAppService的时候执行
     */
    @Override
    public void onCreate() {
        // The pool and map must exist before any request method runs, so they are built here at
        // creation rather than on first use.
        pool = Executors.newFixedThreadPool(MAX_WORK_THREAD);
        observers = new ConcurrentHashMap<Integer, ServiceCallback>();
        // Telephony data is read once at creation; later changes of cell or SIM are not picked up
        // by this service.
        getPhoneState();
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is harmless because it is never read.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * 当该服务被销毁时执行
     */
    @Override
    public void onDestroy() {
        //停止线程池中的任务
        if(pool != null && pool.isShutdown() == false){
            // shutdown lets queued and running tasks finish; a result they produce after observers
            // is cleared below finds no callback and is dropped.
            pool.shutdown();
        }
        observers.clear();
        super.onDestroy();
    }

    public void registerServiceCallBack(ServiceCallback callback){
        // Keyed by hashCode so that sendResult can find the callback from the int passed through
        // each request; registering the same object twice keeps one entry.
        observers.put(callback.hashCode(), callback);
    }
    
    public void unregisterServiceCallBack(ServiceCallback callback){
        // Removes whatever callback is stored under this hash, even a different object with an
        // equal hashCode; results for requests still running are then dropped in startCallback.
        observers.remove(callback.hashCode());
    }
    
    /**
     * 从电话相关的字段设置静态数据
     */
    private void getPhoneState() {
        // One try covers the whole body, so any failure, such as a missing permission, only prints
        // a stack trace. Fields set before the failing call keep their new values and the rest
        // keep what MerchantApp already held.
        try {
            telephoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cell = telephoneMgr.getCellLocation();
            // CDMA cells give base station and network ids, GSM cells give cell id and location
            // area code; both land in the same cid and lac fields. Any other cell type or a null
            // location leaves them unchanged.
            if (cell instanceof CdmaCellLocation) {
                CdmaCellLocation cdma = (CdmaCellLocation) cell;
                MerchantApp.cid = cdma.getBaseStationId();
                MerchantApp.lac = cdma.getNetworkId();
            } else if (cell instanceof GsmCellLocation) {
                GsmCellLocation gsm = (GsmCellLocation) cell;
                MerchantApp.cid = gsm.getCid();
                MerchantApp.lac = gsm.getLac();
            }
            String imsi = telephoneMgr.getSubscriberId();
            MerchantApp.imsi = imsi;
            MerchantApp.imei = telephoneMgr.getDeviceId();
            // The first three IMSI digits are the country code and the next two the network code,
            // e.g. an IMSI starting 12345 gives mcc 123 and mnc 45. A null IMSI throws here and
            // leaves mcc and mnc unset.
            MerchantApp.mcc = Integer.valueOf(imsi.substring(0, 3));
            MerchantApp.mnc = Integer.valueOf(imsi.substring(3, 5));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized because request methods are called from several threads and the increment must
     * not hand out one id twice. Example: after 1000 the next call returns 1001; when the counter
     * reaches Integer.MAX_VALUE - 1 it is reset and that call returns 1000.
     */
    private synchronized int generate() {
        messageId++;
        if (messageId >= Integer.MAX_VALUE - 1) {
            messageId = 1000;
        }
        Log.d(TAG,"generate id:"+messageId);
        return messageId;
    }

    /**
     * Reports a request refused for lack of a connection; arg2 of -1 marks this case. It calls
     * sendResult synchronously, so the callback fires before the request method has returned the
     * id to its caller.
     */
    private int sendNetworkErrorMessage(int hashcode, int msgId, int requestType) {
        Result result = new Result();
        result.requestType = requestType;
        result.obj = null;
        result.arg2 = -1;
        sendResult(msgId, hashcode, result);
        return msgId;
    }

    /**
     * Reports a request whose task threw; arg2 of -2 tells this case apart from the no-network -1,
     * and obj is null in both.
     */
    private void sendError(int messageId, int hashcode, int serviceType) {
        Result result = new Result();
        result.requestType = serviceType;
        result.obj = null;
        result.arg2 = -2;
        sendResult(messageId, hashcode, result);
    }

    /**
     * The Message only carries values to startCallback and is never sent to mHandler, so what
     * stays 0 and the callback runs on the current thread. arg1 holds the request id and arg2 the
     * target callback's hashCode.
     */
    private void sendResult(int messageId, int hashcode, Result result) {
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        msg.arg1 = messageId;
        msg.arg2 = hashcode;
        msg.obj = result;
        startCallback(msg);
    }

    /**
     * Checks every registered callback and calls each whose hashCode equals arg2. Since the map is
     * keyed by that hash, at most one matches; if the client has unregistered, nothing is called
     * and the result is lost.
     */
    private void startCallback(Message msg){
        for(ServiceCallback callback: observers.values()){
            if(callback.hashCode() == msg.arg2){
                callback.callback(msg.arg1, (Result)msg.obj);
            }
        }
    }
    //任务调度的时候,只需要在异步执行的doTask中加入相应请求的代码即可
    private abstract class ServiceThread implements Runnable{
        
        /**
         * Kept so that run can report a failure with the right id, target and request type when
         * doTask throws; on success each subclass builds its own Result.
         */
        private int messageId;
        private int hashcode;
        private int type;
        
        public ServiceThread(int msgId, int hashcode, int type){
            this.messageId = msgId;
            this.hashcode = hashcode;
            this.type = type;
        }
        
        /**
         * run is final so every task goes through the catch; catching Throwable turns even errors
         * from the client code into a -2 Result instead of letting them escape to the pool thread.
         */
        @Override
        public final void run() {
            try {
                doTask();
            } catch (Throwable e) {
                e.printStackTrace();
                sendError(messageId, hashcode, type);
            }
        }
        
        /**
         * Subclasses make the blocking call and must call sendResult themselves on success;
         * returning without it leaves the caller with no callback.
         */
        public abstract void doTask();
        
    }
    /**
     * Request type 1001. The network check happens before anything is queued; otherwise the
     * anonymous task captures id and hashCode and runs on the pool.
     */
    @Override
    public int getMerchant(final int hashCode) {
        final int id = generate();
        if (!MerchantApp.nwmgr.isNetWorkConnected()) {
            // Runs the callback on this thread before the id is returned, so the caller must cope
            // with a callback for an id it has not yet stored.
            sendNetworkErrorMessage(hashCode, id, 1001);            
        }else{
            // The third argument becomes the requestType of the -2 Result if doTask throws; it
            // matches the type set on success.
            ServiceThread task = new ServiceThread(id, hashCode, 1001){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http get merchant");
                    User merchantUser = client.getMerchant();
                    Log.d(TAG, "[Response Message Id]:"+id+"-http get merchant");
                    Result result = new Result();
                    // arg1 repeats the request id inside Result; arg2 is not set on success, so
                    // callbacks read -1 or -2 there as the error markers.
                    result.arg1 = id;
                    result.requestType = 1001;
                    result.obj = merchantUser;
                    sendResult(id, hashCode, result);
                }
            };
            // After onDestroy has shut the pool down, execute throws RejectedExecutionException;
            // nothing in this method catches it.
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http get merchant create thread task");
        }
        return id;
    }

    /**
     * Request type 1002; uid, mapType, start and reqnum go unchanged to MerchantAPIClient, and its
     * MerchantPicList becomes the Result's obj.
     */
    @Override
    public int merchantPictureList(final int hashCode, final String uid, final String mapType,
            final int start, final int reqnum) {
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1002);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1002){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http merchant picture list");
                    MerchantPicList merchantPicList = client.merchantPictureList(uid, mapType, start, reqnum);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http merchant picture list");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1002;
                    result.obj = merchantPicList;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http merchant picture list create thread task");
        }
        return id;
    }

    /**
     * Request type 1003, built like merchantPictureList with the same paging arguments but
     * returning a MerchantUserCommentList.
     */
    @Override
    public int merchantUserCommentList(final int hashCode, final String uid, final String mapType,
            final int start, final int reqnum) {
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1003);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1003){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http merchant user comment list");
                    MerchantUserCommentList merchantUserCommentList = client.merchantUserCommentList(uid, mapType, start, reqnum);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http merchant user comment list");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1003;
                    result.obj = merchantUserCommentList;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http merchant user comment list create thread task");
        }
        return id;
    }

    /**
     * Request type 1004. The parameter named id is the comment target passed to the client, so the
     * generated request id is held in ID; ID goes into the Result and back to the caller.
     */
    @Override
    public int merchantUserComment(final int hashCode, final String id, final String content, 
            final int source, final String loctype, final double lng, final double lat) {
        final int ID = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, ID, 1004);
        }else{
            ServiceThread task = new ServiceThread(ID, hashCode, 1004){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+ID+"-http merchant user comment");
                    MerchantUserComment merchantUserComment = client.merchantUserComment(id, content, source, 
                            loctype, lng, lat);
                    Log.d(TAG, "[Response Message Id]:"+ID+"-http merchant user comment");
                    Result result = new Result();
                    result.arg1 = ID;
                    result.requestType = 1004;
                    result.obj = merchantUserComment;
                    sendResult(ID, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+ID+"-http merchant user comment create thread task");
        }
        return ID;
    }

    /**
     * Request type 1005; needs nothing beyond the callback hash and returns the client's
     * MerchantTypeList.
     */
    @Override
    public int merchantTypeList(final int hashCode) {
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1005);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1005){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http merchant type list");
                    MerchantTypeList merchantTypeList = client.merchantTypeList();
                    Log.d(TAG, "[Response Message Id]:"+id+"-http merchant type list");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1005;
                    result.obj = merchantTypeList;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http merchant type list create thread task");
        }
        return id;
    }

    /**
     * Request type 1006; every profile field, including lng, lat and thirdUserId, goes to the
     * client in one call and the callback gets the User it returns.
     */
    @Override
    public int merchantModify(final int hashCode, final String user_type, final String name,
            final String address, final String phone, final String description,
            final double lng, final double lat, final String mapType, final String thirdUserId) {
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1006);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1006){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http merchant modify");
                    User user = client.merchantModify(user_type, name, address, phone, description, lng, lat, mapType, thirdUserId);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http merchant modify");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1006;
                    result.obj = user;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http merchant modify create thread task");
        }
        return id;
    }
    
    /**
     * 商户修改密码
     */
    @Override
    public int modifyPassword(final int hashCode, final String userID, final String oldpwd,
            final String newpwd, final String confirmpwd) {
        // Request type 1011; the three password strings go to the client as given, with no
        // comparison of newpwd and confirmpwd in this method.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1011);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1011){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http modify password");
                    General general = client.modifyPassword(userID, oldpwd, newpwd, confirmpwd);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http modify password");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1011;
                    result.obj = general;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http modify password create thread task");
        }
        return id;
    }

    /**
     * 商户注册
     */
    @Override
    public int register(final int hashcode, final String account, final String password, final String utype) {
        // Request type 1008. This task neither logs nor sets result.arg1, so callbacks must rely
        // on the id argument rather than result.arg1.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashcode, id, 1008);
        }else{
            ServiceThread task = new ServiceThread(id, hashcode, 1008){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    RegisterJSONResponse resp = client.register(account, password, utype);
                    Result result = new Result();
                    result.requestType = 1008;
                    result.obj = resp;
                    sendResult(id, hashcode, result);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 商户登录
     */
    @Override
    public int login(final int hashCode, final String username, final String password) {
        // Request type 1009; as in register, result.arg1 is left unset and the client's
        // LoginJSONResponse is passed through as obj.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1009);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1009){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    LoginJSONResponse resp = client.login(username, password);
                    Result result=new Result();
                    result.requestType = 1009;
                    result.obj = resp;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 商户修改商铺的地理位置
     */
    @Override
    public int modifyMerchantGEO(final int hashCode, final double lng, final double lat, final String mapType) {
        // Request type 1010; the callback gets the JSONResponse from the client rather than a bean
        // type.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1010);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1010){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http merchant modify geo");
                    JSONResponse resp = client.modifyMerchantGEO(lng, lat, mapType);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http merchant modify geo");
                    Result result=new Result();
                    result.arg1 = id;
                    result.requestType = 1010;
                    result.obj = resp;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http merchant modify geo create thread task");
        }
        return id;
    }

    /**
     * 检测新版本更新信息
     */
    @Override
    public int checkNewVersionUpdates(final int hashCode) {
        // Request type 1012. The UpdateInfo goes to the caller's callback without any version
        // comparison, unlike checkVersionUpdates, which compares versions and opens the update
        // screen itself.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1012);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1012){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http check version updates");
                    UpdateInfo updateInfo = client.checkVersionUpdates();
                    Log.d(TAG, "[Response Message Id]:"+id+"-http check version updates");
                    Result result=new Result();
                    result.arg1 = id;
                    result.requestType  = 1012;
                    result.obj = updateInfo;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http check version updates create thread task");
        }
        return id;
    }

    /**
     * 删除商户商铺图片
     */
    @Override
    public int deleteMerchantPic(final int hashCode, final String pids) {
        // Request type 1013; pids is passed to the client as a single string and the reply is a
        // General.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1013);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1013){
                @Override
                public void doTask() {
                    MerchantAPIClient client = new MerchantAPIClient();
                    Log.d(TAG, "[Request Message Id]:"+id+"-http delete merchant pic");
                    General general = client.deleteMerchantPic(pids);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http delete merchant pic");
                    Result result=new Result();
                    result.arg1 = id;
                    result.requestType = 1013;
                    result.obj = general;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http delete merchant pic create thread task");
        }
        return id;
    }

    /**
     * 检测是否有新版本可更新,如果有则打开更新界面
     */
    @Override
    public void checkVersionUpdates(){
        // The id is used only in log lines; no callback is involved and an offline device does
        // nothing. A plain Runnable is queued rather than a ServiceThread, so failures only print
        // a stack trace.
        final int id = generate();
        if (MerchantApp.nwmgr.isNetWorkConnected()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        MerchantAPIClient client = new MerchantAPIClient();
                        Log.d(TAG, "[Request Message Id]:"+id+"-http check version updates");
                        UpdateInfo updateInfo = client.checkVersionUpdates();
                        Log.d(TAG, "[Response Message Id]:"+id+"-http check version updates");
                        // success must be true and latest_version present before any comparison; a
                        // null response or failed call is ignored.
                        if(updateInfo!=null && updateInfo.success){
                            Log.d(TAG, "[Response Message Id]:"+id+"-http check version updates");
                            PackageManager pm = getPackageManager();
                            // Reads the installed versionName of this app's own package, the
                            // right-hand side of the comparison.
                            String currentVersionName = pm.getPackageInfo(getPackageName(), 0).versionName;
                            // A positive result from compareVersions is taken to mean the server's
                            // version is newer; an equal or older version posts nothing.
                            if(updateInfo.latest_version!=null && CommonUtil.compareVersions(updateInfo.latest_version, currentVersionName) > 0){//有新版本
                                // Hands the UpdateInfo to mHandler, whose handleMessage starts
                                // UpdateActivity on the handler's thread.
                                Message msg = mHandler.obtainMessage();
                                msg.obj = updateInfo;
                                msg.what = CHECK_VERSION_UPDATES_MESSAGE;
                                msg.sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http check version updates create thread task");
        }
    }
    
    /**
     * Assigned on the first downloadNewVersion call, then used by the download thread and by
     * handleMessage to cancel.
     */
    private NotificationManager mNotificationManager = null;
    /**
     * One notification id serves the start message, the progress view and every cancel, so each
     * notify replaces the previous one.
     */
    private final int CUSTOM_VIEW_ID = 4097;
    /**
     * Download outcome codes share mHandler's what space with CHECK_VERSION_UPDATES_MESSAGE and
     * must stay distinct from it.
     */
    private static final int MSG_DOWNLOAD_ERROR = 2;
    private static final int MSG_DOWNLOAD_COMPLETE = 3;
    /**
     * Posts a start notification at once, then a new thread outside the pool downloads urlStr into
     * the cached merchant.apk. That thread updates a progress notification, checks the signature
     * and reports MSG_DOWNLOAD_COMPLETE or MSG_DOWNLOAD_ERROR through mHandler.
     */
    @Override
    public void downloadNewVersion(final String urlStr){
        Notification startNotification = new Notification(R.drawable.ic_launcher, "开始下载...", System.currentTimeMillis());
        startNotification.setLatestEventInfo(getApplicationContext(), "开始下载...", "开始下载软件更新", 
                PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.notify(CUSTOM_VIEW_ID, startNotification);
        
        new Thread(){
            
            public void run() {
                
                HttpURLConnection conn = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    // Only a 200 response is accepted; any other status, 206 included, is reported
                    // as an error, and handleMessage then cancels the start notification.
                    if (conn.getResponseCode() != 200) {
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                        return;
                    }
                    int contentLen = conn.getContentLength();
                    // getContentLength returns -1 when the server sends no length; that passes
                    // this check, after which the cache length never matches and the percentage
                    // stays negative, so the progress view never advances.
                    if (contentLen == 0) {
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                        return;
                    }
                    String apkCachePath = UiCommon.INSTANCE.DEFAULT_APK_CACHE_PATH;
                    String apkFileName = "merchant.apk";
                    File file = new File(apkCachePath + File.separator + apkFileName);
                    if (file.exists()) {
                        // A cached file is reused only if its size equals the server's length and
                        // it is signed like the installed app; then no bytes are transferred.
                        if (contentLen == file.length() && isSignedLikeThisApp(file)) {
                            //不需要下载
                            mNotificationManager.cancel(CUSTOM_VIEW_ID);
                            mHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                            return;
                        }
                    }
                    File dirs = new File(apkCachePath);
                    // If the folder still cannot be created, createNewFile below throws and the
                    // catch reports MSG_DOWNLOAD_ERROR.
                    if (!dirs.isDirectory()) {
                        dirs.mkdirs();
                    }
                    file = new File(apkCachePath + File.separator + apkFileName);
                    // Any stale or rejected copy is removed so the new file starts empty.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    
                    final Notification downloadNoti = new Notification(R.drawable.ic_launcher, "正在下载...", System.currentTimeMillis()); 
                    // FLAG_ONGOING_EVENT keeps the progress notification from being swiped away
                    // during the transfer; cancel removes it at the end.
                    downloadNoti.flags   |=   Notification.FLAG_ONGOING_EVENT;
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
                    // 使用自定义的View  
                    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_progress);
                    contentView.setTextViewText(R.id.percentTv, "0%");
                    contentView.setProgressBar(R.id.mProgressBar, 100, 0, false);
                    downloadNoti.contentIntent   =   contentIntent;
                    downloadNoti.contentView = contentView;
                    mNotificationManager.notify(CUSTOM_VIEW_ID, downloadNoti);
                    
                    // Reads in 1 KB chunks; read may return fewer bytes, so only temp bytes are
                    // written each time.
                    byte[] b = new byte[1024];
                    inputStream = conn.getInputStream();
                    outputStream = new FileOutputStream(file);
                    int temp = 0;
                    int tempSum = 0;
                    int lastProgress = 0;
                    while ((temp = inputStream.read(b)) != -1) {
                        outputStream.write(b, 0, temp);
                        tempSum += temp;
                        // Percentage from bytes so far, e.g. 20480 of 2048000 bytes gives 1.0 and
                        // progress 1. The notification is posted again only when the whole
                        // percentage rises, so a transfer makes at most about 100 updates rather
                        // than one per chunk.
                        double val = tempSum * 100.0 / contentLen;
                        int progress = (int) (val);
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            downloadNoti.contentView.setTextViewText(R.id.percentTv, progress + "%");
                            downloadNoti.contentView.setProgressBar(R.id.mProgressBar, 100, progress, false);
                            mNotificationManager.notify(CUSTOM_VIEW_ID, downloadNoti);
                        }
                    }
                    // Closed and set to null before the signature check so the package manager
                    // reads a complete file and the finally block does not close it again.
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                    // Android will not install a package with a different signer or package name
                    // over this app, so such a file is deleted and reported as an error.
                    if (!isSignedLikeThisApp(file)) {
                        file.delete();
                        mNotificationManager.cancel(CUSTOM_VIEW_ID);
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                        return;
                    }
                    mNotificationManager.cancel(CUSTOM_VIEW_ID);
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                    
                } catch (Exception ex) {
                    // Any IO or URL failure, a malformed urlStr included, is reported as
                    // MSG_DOWNLOAD_ERROR; a partly written file stays in the cache, where the next
                    // run's length check compares it with the server's length.
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                    ex.printStackTrace();
                }finally{
                    // Each stream and the connection are closed whether or not the download
                    // succeeded; on the normal path outputStream is already null.
                    try{
                        if(inputStream!=null){
                            inputStream.close();
                        }
                        if(outputStream!=null){
                            outputStream.close();
                        }
                        if(conn!=null){
                            conn.disconnect();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };
            
        }.start();
    }

    /**
     * True only when the file parses as a package, names this app's package and carries the same
     * set of signatures as the installed app; any exception yields false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A null archive means the file is not a readable package, so partial or corrupt
            // downloads end up here.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so the order of signatures does not matter, but a strict subset or
            // superset still gives false.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Request type 1014. The bounding box is given by its top-right and bottom-left corners;
     * mapType, u_type, reqnum and flag go to the client unchanged.
     */
    @Override
    public int getNearbyMerchant(final int hashCode, final double topRightLng, final double topRightLat, 
            final double btmLeftLng, final double btmLeftLat, final String mapType, final String u_type,
            final int reqnum, final int flag) {
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1014);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1014){
                @Override
                public void doTask() {
                    Log.d(TAG, "[Request Message Id]:"+id+"-http nearby merchant");
                    MerchantList merchantList = null;
                    MerchantAPIClient client = new MerchantAPIClient();
                    // This task catches client failures itself, so an error gives a normal Result
                    // with obj null and no -2 marker, unlike requests whose exceptions reach
                    // ServiceThread.run.
                    try{
                        merchantList = client.getNearbyMerchant(topRightLng, topRightLat, 
                                btmLeftLng, btmLeftLat, mapType, u_type, reqnum, flag);
                    }catch(Exception ex){
                        Log.e(TAG, "[Request Message Id]:"+id+"-http nearby merchant get error "+ex.getMessage(), ex);
                        ex.printStackTrace();
                    }
                    Log.d(TAG, "[Response Message Id]:"+id+"-http nearby merchant");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1014;
                    result.obj = merchantList;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http nearby merchant create thread task");
        }
        return id;
    }

    /**
     * 绑定微博
     */
    @Override
    public int weiboBind(final int hashCode, final String p_type, final String token,
            final String openid, final long expire_time){
        // Request type 1015; the token, openid and expire_time go to the client unchanged and the
        // callback gets the WeiboBind it returns.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1015);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1015){
                @Override
                public void doTask() {
                    Log.d(TAG, "[Request Message Id]:"+id+"-http weibo bind");
                    MerchantAPIClient client = new MerchantAPIClient();
                    WeiboBind weiboBind = client.weiboBind(p_type, token, openid, expire_time);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http weibo bind");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1015;
                    result.obj = weiboBind;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http weibo bind create thread task");
        }
        return id;
    }

    /**
     * 解除绑定微博
     */
    @Override
    public int weiboUnbind(final int hashCode, final String p_type){
        // Request type 1016; the unbind reply has the same WeiboBind type as the bind reply, so
        // callbacks tell them apart by requestType.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1016);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1016){
                @Override
                public void doTask() {
                    Log.d(TAG, "[Request Message Id]:"+id+"-http weibo unbind");
                    MerchantAPIClient client = new MerchantAPIClient();
                    WeiboBind weiboBind = client.weiboUnbind(p_type);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http weibo unbind");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1016;
                    result.obj = weiboBind;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http weibo unbind create thread task");
        }
        return id;
    }

    /**
     * 商户微博登录
     */
    @Override
    public int weiboLogin(final int hashCode, final String devType, final String apiToken,
            final String platform, final String thirdId, final String mapType, final long expireTime) {
        // Request type 1017; a User comes back as from merchantModify, so requestType is what
        // tells the two results apart.
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1017);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1017){
                @Override
                public void doTask() {
                    Log.d(TAG, "[Request Message Id]:"+id+"-http weibo login");
                    MerchantAPIClient client = new MerchantAPIClient();
                    User user = client.weiboLogin(devType, apiToken, platform, thirdId, mapType, expireTime);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http weibo login");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1017;
                    result.obj = user;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http weibo login create thread task");
        }
        return id;
    }

    /**
     * Request type 1018; pids is sent as one string, and the General reply is the same type used
     * by deleteMerchantPic and modifyPassword.
     */
    @Override
    public int merchantPictureSort(final int hashCode, final String pids) {
        final int id = generate();
        if(!MerchantApp.nwmgr.isNetWorkConnected()){
            sendNetworkErrorMessage(hashCode, id, 1018);
        }else{
            ServiceThread task = new ServiceThread(id, hashCode, 1018){
                @Override
                public void doTask() {
                    Log.d(TAG, "[Request Message Id]:"+id+"-http merchant picture sort");
                    MerchantAPIClient client = new MerchantAPIClient();
                    General general = client.merchantPictureSort(pids);
                    Log.d(TAG, "[Response Message Id]:"+id+"-http merchant picture sort");
                    Result result = new Result();
                    result.arg1 = id;
                    result.requestType = 1018;
                    result.obj = general;
                    sendResult(id, hashCode, result);
                }
            };
            pool.execute(task);
            Log.d(TAG, "[Request Message Id]:"+id+"-http merchant picture sort create thread task");
        }
        return id;
    }
    
}
