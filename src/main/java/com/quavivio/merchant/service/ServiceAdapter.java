/*
 * Lets a component use MerchantAppService without handling binding or threads itself. The
 * constructor starts the service and doBindService binds to it. Once connected, the adapter
 * registers itself as the service's callback and posts a ready message, so serviceReady arrives
 * through mHandler. Request methods forward to the bound service with this adapter's hashCode() as
 * the first argument and return the service's int. Results come back through callback and are
 * reposted to mHandler, so ServiceAdapterCallback methods run on the thread whose Looper the
 * handler was built on.
 */
package com.quavivio.merchant.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quavivio.merchant.util.Result;

public class ServiceAdapter implements MerchantAppService.ServiceCallback {

	/** service is already bind */
	private boolean mIsReady;
	/** bind was requested */
	private boolean mIsBound;
	/** service callback */
	private ServiceAdapter.ServiceAdapterCallback mCallback;
	private static final String TAG = ServiceAdapter.class.getSimpleName();
	/**
	 * Null until onServiceConnected, and null again after onServiceDisconnected.
	 */
	private MerchantAppService mBoundService;
	/** context */
	private Context mContext;

	/**
	 * Both methods are invoked only from mHandler's handleMessage.
	 */
	public interface ServiceAdapterCallback {
		void callback(int token, Result data);

		void serviceReady();
	}

	/**
	 * Only logs when not ready and returns the field as it is, so a request must wait for
	 * serviceReady.
	 */
	private MerchantAppService getBoundService() {
		if (!mIsReady) {
			Log.e(TAG, "Service is not bound");
		}
		return mBoundService;
	}

	public boolean isServiceReady() {
		return mIsReady;
	}

	/**
	 * Starting the service separately from binding keeps it running after doUnbindService until
	 * stopService is called, per Android's started-service rules.
	 */
	public ServiceAdapter(Context context, ServiceAdapter.ServiceAdapterCallback callback) {
		this.mContext = context;
		this.mCallback = callback;
		context.startService(new Intent(mContext, MerchantAppService.class));
	}

	public void doBindService() {
		mContext.bindService(new Intent(mContext, MerchantAppService.class), mConnection, Context.BIND_AUTO_CREATE);
		// mIsBound is set when the bind is requested, before any connection exists, so
		// doUnbindService unbinds even if onServiceConnected never ran.
		mIsBound = true;
	}

	public void doUnbindService() {
		if (mIsReady) { // unregister first
			mBoundService.unregisterServiceCallBack(this);
			mIsReady = false;
		}
		// Unbinding comes after unregistering, while mBoundService is still a live reference.
		if (mIsBound) {
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Ends only the started state; while a binding remains, Android keeps the service alive.
	 */
	public void stopService() {
		mContext.stopService(new Intent(mContext, MerchantAppService.class));
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to MerchantAppService: cast the IBinder and get the service instance
			mIsReady = true;
			mBoundService = ((MerchantAppService.LocalBinder) service).getService();

			mBoundService.registerServiceCallBack(ServiceAdapter.this);
			// Readiness is posted with what 1 instead of being called inline, so serviceReady runs
			// after this connection callback returns.
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService.unregisterServiceCallBack(ServiceAdapter.this);
			mBoundService = null;
		}
	};

	/**
	 * Handler of incoming messages from service.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries a service result, with the token in arg1 and the Result in obj; what
			// 1 signals readiness; any other code goes to the base Handler.
			switch (msg.what) {
			case 0: // service callback

				int token = msg.arg1;
				Result obj = (Result) msg.obj;
				if (mCallback != null) {
					mCallback.callback(token, obj);
				}
				break;

			case 1: // service ready
				if (mCallback != null) {
					mCallback.serviceReady();
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Called from the service side; packing token and data into a Message moves delivery onto
	 * mHandler's thread.
	 */
	@Override
	public void callback(int token, Result data) {

		Message msg = mHandler.obtainMessage();
		msg.what = 0;
		msg.arg1 = token;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	/**
	 * 商家获取信息
	 */
	public int getMerchant() {
		// hashCode() tags the request as coming from this adapter, and the returned int is passed
		// back from the service unchanged.
		return getBoundService().getMerchant(hashCode());
	}

	public int merchantPictureList(String uid , String mapType , int start , int reqnum){
		return getBoundService().merchantPictureList(hashCode(), uid, mapType, start, reqnum);
	}
	
	public int merchantUserCommentList(String uid , String mapType , int start , int reqnum){
		return getBoundService().merchantUserCommentList(hashCode(), uid, mapType, start, reqnum);
	}
	
	public int merchantUserComment(String id,String content,int source,String loctype,double lng,double lat){
		return getBoundService().merchantUserComment(hashCode(), id, content, source, loctype, lng, lat);
	}
	
	public int merchantTypeList(){
		return getBoundService().merchantTypeList(hashCode());
	}
	
	public int merchantModify(String user_type,String name,String address,String phone,String description,double lng,double lat,String mapType,String thirdUserId){
		return getBoundService().merchantModify(hashCode(), user_type, name, address, phone, description, lng, lat, mapType,thirdUserId);
	}
	
	/**
	 * 修改密码
	 */
	public int modifyPassword(String userID, String oldpwd,String newpwd, String confirmpwd) {
		return getBoundService().modifyPassword(hashCode(), userID, oldpwd, newpwd, confirmpwd);
	}
	
	/**
	 * 注册
	 */
	public int register(String username, String password,String utype) {
		return getBoundService().register(hashCode(), username, password, utype);
	}
	
	
	
	/**
	 * 登陆
	 */
	public int login(String username, String password) {
		return getBoundService().login(hashCode(), username, password);
	}
	
	/**
	 * 商家位置修改
	 */
	public int modifyMerchantGEO(double lng,double lat,String mapType){
		return getBoundService().modifyMerchantGEO(hashCode(), lng, lat, mapType);	
	}
	
	/**
	 * 检测网络版本是否新
	 */
	public int checkNewVersionUpdates(){
		return getBoundService().checkNewVersionUpdates(hashCode());
	}
	/**
	 * 检查新版本信息
	 */
	public void checkVersionUpdates() {
		// Unlike the other requests, this returns nothing and passes no hashCode().
		getBoundService().checkVersionUpdates();	
	}
	
	/**
	 * 下载最新版本
	 */
	public void downloadNewVersion(String url) {
		// Also passes no hashCode(); url goes to the service as given.
		getBoundService().downloadNewVersion(url);	
	}
	
	/**
	 * 删除商家图片
	 */
	public int deleteMerchantPic(String pids){
		return getBoundService().deleteMerchantPic(hashCode(), pids);
	}
	
	/**
	 * 获取附近商家列表
	 */
	public int getNearbyMerchant( 
	double topRightLng /** 右上角经度 */
	, double topRightLat /** 右上角纬度 */
	, double btmLeftLng /** 左下角经度 */
	, double btmLeftLat /** 左下角纬度 */
	, String mapType /** 地图标准 */
	, String u_type /** 用户类型 */
	, int reqnum
	, int flag /** 标志位 */
	){
		// The corner coordinates and other fields are forwarded in the same order
		// MerchantAPIClient.getNearbyMerchant uses.
		return getBoundService().getNearbyMerchant(hashCode(), topRightLng, topRightLat, btmLeftLng, btmLeftLat, mapType, u_type, reqnum, flag);	
	}
	
	/**
	 * 微博绑定
	 */
	public int weiboBind(String p_type, String token, String openid, long expire_time) {
		return getBoundService().weiboBind(hashCode(), p_type, token, openid, expire_time);	
	}
	
	/**
	 * 微博解绑
	 */
	public int weiboUnbind(String p_type) {
		return getBoundService().weiboUnbind(hashCode(), p_type);	
	}
	
	/**
	 * 微博第三方登录
	 */
	public int weiboLogin(String devType, String apiToken, String platform, String thirdId, String mapType, long expireTime) {
		return getBoundService().weiboLogin(hashCode(), devType, apiToken, platform, thirdId, mapType, expireTime);	
	}
	
	/**
	 * 商户中心：	商家照片排序
	 */
	public int merchantPictureSort(String pids) {
		// Like the other token requests, needs a bound service, which serviceReady announces.
		return getBoundService().merchantPictureSort(hashCode(), pids);
	}
}
