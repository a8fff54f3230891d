/*
 * Uploads queued image records to a server over one SocketConnection, one image at a time, and
 * keeps going across network loss. Each image passes through steps: a metadata request whose reply
 * gives a key, then the file bytes in chunks sized by network type, or a publish step for image
 * type 1. A single Consumer thread takes images from a bounded queue through consume(). The socket
 * callbacks then drive each next step on the same thread pool, and resetData() ends the upload and
 * wakes the Consumer through UITLOCK. The in-flight upload lives in shared fields
 * (currentUploadImage, raf, buffer, readLength/copyLength, waitType), and a step blocked by no
 * network is repeated by reUploadImage() once connectivity returns.
 */
package com.quavivio.merchant.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.db.UploadImageDatabaseImpl;
import com.quavivio.merchant.protocol3537.Response;
import com.quavivio.merchant.protocol3537.ResponseFactory;
import com.quavivio.merchant.protocol3537.UploadImageDataRequest;
import com.quavivio.merchant.protocol3537.UploadImageDataResponse;
import com.quavivio.merchant.protocol3537.UploadImageRequest;
import com.quavivio.merchant.protocol3537.UploadImageResponse;
import com.quavivio.merchant.util.ProtocolUtil;
import com.quavivio.merchant.util.SendData;
import com.quavivio.merchant.util.SocketConnection;
import com.quavivio.merchant.util.UiCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片上传服务，向服务端上传图片文件，并发布菜品。当断网（socket断开或
 * 网络断开）以后，等待网络恢复后重新连接并继续上传。遇到socket发送数据失败，如果失败次数达到3次，则重置本次上传。
 */
public class UploadService extends Service implements SocketConnection.Callback {


	private static final String TAG = "UploadService";
	
	/**
	 * Set in onCreate and read by the static getInstance() and setUploadWifiOnly(); it stays null
	 * until the service has been created.
	 */
	private static UploadService INSTANCE = null;

	/** handler 发送reConnection message */
	private static final int RECONNECT_MESSAGE = 1000;

	/**
	 * One thread stays busy with the Consumer loop for the service's lifetime, and ResumeUpload
	 * can hold another while it blocks on a full queue; the rest run the send, receive and retry
	 * tasks.
	 */
	private static final int MAX_WORK_THREAD = 6;
	
	/** 队列中最多上传200张图片 */
	private static final int MAX_UPLOAD_NUM = 200;
	
	/** 缓存图片文件大小100K */
	private static final int BUFFER_SIZE = 100 * 1024;
	
	/** sendData out of time re connect socket */
	private static final int MAX_RECONNECT_NUM = 3;

	/** 上传图片任务 */
	private static final int WAIT_UPLOAD_IMAGE = 1;

	/** 发布菜品任务 */
	private static final int WAIT_PUBLISH_DELICACY = 2;

	/** 上传图片第一包任务 */
	private static final int WAIT_UPLOAD_IMAGE_DATA_1 = 3;

	/** 上传图片中间包任务 */
	private static final int WAIT_UPLOAD_IMAGE_DATA_2 = 4;

	/** reSendData */
	private static final int WAIT_ON_SEND_FAILED = 5;

	/** gprs每包传输大小 */
	private static final int MOBILE_RANGE = 2 * 1024;

	/** wifi每包传输大小 */
	private static final int WIFI_RANGE = 10 * 1024;

	/** 仅wifi下上传图片 */
	private static boolean UPLOAD_WIFI_ONLY = false;

	/** messageId */
	private static int messageId = RECONNECT_MESSAGE;
	
	/** 上传线程等待锁 */
	private static final String UITLOCK = "UITLOCK";

	/** TASKNAME */
	private static final String TASKNAME = "USSocketConnection";
	
	/** mSocketConnection */
	private SocketConnection mSocketConnection;
	
	/** 当前上传图片 */
	private UploadImage currentUploadImage;
	
	/** 当前发送数据 */
	private SendData currentSendData;

	/** wakeLock */
	private PowerManager.WakeLock wakeLock;

	/** queue */
	private Queue<UploadImage> queue = new LinkedList<UploadImage>();

	/** pool */
	private ExecutorService pool;

	/** isRunning */
	private boolean isRunning = false;
	
	/** isMobileAvailable */
	private boolean isMobileAvailable = false;
	
	/** isWifiAvailable */
	private boolean isWifiAvailable = false;

	/** isUploading */
	private boolean isUploading = false;

	/** 是否等到适用时机上传图片 */
	private boolean isWaiting = false;

	/** 等待上传类型 */
	private int waitType = 0;
	
	/** 每次传输大小 */
	private int range = WIFI_RANGE;
	
	/** 图片文件 */
	private RandomAccessFile raf;
	
	/** 图片文件读取到buffer的长度 */
	private int readLength;

	/** buffer数组拷贝大小 */
	private int copyLength;
	
	/** 缓存buffer */
	private byte[] buffer;
	
	/** 缓存block */
	private byte[] block;
	
	/**
	 * Exact percentage of the current file sent, recomputed after each acknowledged chunk.
	 */
	private double finePercent = 0;
	
	/**
	 * Last whole percent passed to the listener, so updateProcess fires at most once per
	 * whole-percent step; reset to 0 for each image by resetData().
	 */
	private int coarsePercent = 0;

	/** pdTryTimes */
	private int pdTryTimes;

	/** sdTryTimes */
	private int sdTryTimes;

	/** uploadImageDatabaseImpl */
	private UploadImageDatabaseImpl uploadImageDatabaseImpl;

	/**
	 * Used only by acquireConnection() to create the partial wake lock.
	 */
	private PowerManager pm;

	/**
	 * Registered in onCreate and unregistered in onDestroy; it updates the network flags and
	 * resumes waiting steps.
	 */
	private ConnectionMonitor mConnectionReceiver;

	/** 写入log到文件流 */
	private FileWriter logFw; // 写入文件的对象

	/** 写入data到文件流(测试) */
	private FileOutputStream logDataFos; // 写入文件的对象

	/** 写入文件 */
	private File logFile;

	/** 写入dataFile */
	private File logDataFile;
	
	/** simpleDateFormat */
	private SimpleDateFormat sdf;
	
	/**
	 * Optional; every use is null-checked, so uploads proceed with no listener set.
	 */
	private UploadTaskListener uploadTaskListener;
	
	/**
	 * Replaced with a new list on every getUploadingImageList() call.
	 */
	private ArrayList<UploadImage> uploadingImageList;
	
	/** 重连Handler */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The state is checked when the delayed message arrives, not when it was sent, so a
			// socket that reconnected or was destroyed during the 5-second delay is left alone.
			if (msg.what == RECONNECT_MESSAGE && mSocketConnection != null
					&& mSocketConnection.getConnectionState() == -1
					&& !mSocketConnection.isDestroy()) {
				mSocketConnection.closeConnection();
				mSocketConnection.reconnect();
				Log.d(TAG, "socket is close，reconnect");
				Log("socket is close，reconnect");
			}
		}
	};

	@Override
	public void onCreate() {
		// Order matters: initLog() comes first so later Log() calls have a writer, and the network
		// flags are read before the receiver starts. pm and the database helper exist before the
		// pool tasks that use them are submitted.
		super.onCreate();
		initLog();
		Log.d(TAG, "UploadService：onCreate()");
		Log("UploadService：onCreate()");
		INSTANCE = UploadService.this;
		isRunning = true;
		checkNetworkConnection();
		mConnectionReceiver = new ConnectionMonitor();
		startMonitoringConnection();
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		uploadImageDatabaseImpl = new UploadImageDatabaseImpl(this);
		pool = Executors.newFixedThreadPool(MAX_WORK_THREAD);
		pool.execute(new Consumer());
		// ResumeUpload queries by loginUser.id, so it is only started when a logged-in user with
		// an id exists.
		if (MerchantApp.loginUser != null && MerchantApp.loginUser.id != null) {
			pool.execute(new ResumeUpload());
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "UploadService：onStartCommand()");
		Log("UploadService：onStartCommand()");
		// The system will not recreate the service after killing it; unfinished images are picked
		// up again from the database by ResumeUpload on the next onCreate.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; other code reaches the running service through the static
		// getInstance().
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "UploadService：onDestroy()");
		Log("UploadService：onDestroy()");
		// Clearing isRunning stops the Consumer loop at its next check; shutdown() accepts no new
		// tasks but lets tasks already running finish.
		isRunning = false;
		stopMonitoringConnection();
		if (pool != null && !pool.isShutdown()) {
			pool.shutdown();
		}
		// Drops the wake lock, the foreground state, the 100 KB buffer and the socket.
		releaseConnection();
		if (null != logFw) {
			try {
				logFw.flush();
				logFw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != logDataFos) {
			try {
				logDataFos.flush();
				logDataFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	public static UploadService getInstance() {
		return INSTANCE;
	}

	public static void setUploadWifiOnly(boolean uploadWifiOnly) {
		// Turning wifi-only off while a step is waiting and any network is up retries that step at
		// once. Turning it on does not stop the current step; later steps will wait through
		// checkUploadAvailable().
		UPLOAD_WIFI_ONLY = uploadWifiOnly;
		if(INSTANCE != null && !UPLOAD_WIFI_ONLY && INSTANCE.isWaiting && (INSTANCE.isWifiAvailable || INSTANCE.isMobileAvailable)) {
			INSTANCE.reUploadImage();
		}
	}
	
	/**
	 * 检查网络连接是否正常
	 */
	private void checkNetworkConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// 无对应网络类型的设备返回null
		isMobileAvailable = mobile != null && mobile.isConnected();
		isWifiAvailable = wifi != null && wifi.isConnected();
		// Chunk size follows the network: 10 KB on wifi, 2 KB on mobile, and the wifi size when
		// neither is up. For example, a 25600-byte file on mobile goes as 12 chunks of 2048 plus
		// one of 1024.
		if(isWifiAvailable) {
			range = WIFI_RANGE;
		} else if(isMobileAvailable) {
			range = MOBILE_RANGE;
		} else {
			range = WIFI_RANGE;
		}
		Log.d(TAG, "checkNetworkConnection =================== isMobileAvailable：" + isMobileAvailable + " isWifiAvailable：" + isWifiAvailable + " range：" + range);
		Log("checkNetworkConnection =================== isMobileAvailable：" + isMobileAvailable + " isWifiAvailable：" + isWifiAvailable + " range：" + range);
	}

	/**
	 * 注册网络监听广播
	 */
	private void startMonitoringConnection() {
		IntentFilter aFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectionReceiver, aFilter);
	}

	private class ConnectionMonitor extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires on every connectivity change; a change in range takes effect from the next
			// chunk cut in uploadImageData().
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				Log.d(TAG,
						"ConnectionMonitor == onReceive == noConnectivity："
								+ noConnectivity);
				Log("ConnectionMonitor == onReceive == noConnectivity："
						+ noConnectivity);
				// A waiting step resumes only if the current policy allows it: wifi when wifi-only
				// is on, otherwise either network.
				if (!noConnectivity) {
					checkNetworkConnection();
					if (UploadService.this.isWaiting) {
						if (UPLOAD_WIFI_ONLY) {
							if (UploadService.this.isWifiAvailable) {
								reUploadImage();
							}
						} else {
							if (UploadService.this.isMobileAvailable || UploadService.this.isWifiAvailable) {
								reUploadImage();
							}
						}
					}
				} else {
					// Marks the service as waiting even when no step is in flight. waitType keeps
					// the last step attempted, so on recovery reUploadImage() repeats that step;
					// with waitType 0 it only rebuilds the socket.
					UploadService.this.isMobileAvailable = false;
					UploadService.this.isWifiAvailable = false;
					if (!UploadService.this.isWaiting) {
						UploadService.this.isWaiting = true;
					}
					Log.d(TAG,
							"ConnectionMonitor == onReceive == isMobileAvailable："
									+ UploadService.this.isMobileAvailable + " isWifiAvailable："
									+ UploadService.this.isWifiAvailable + " isWaiting："
									+ UploadService.this.isWaiting);
					Log("ConnectionMonitor == onReceive == isMobileAvailable："
									+ UploadService.this.isMobileAvailable + " isWifiAvailable："
									+ UploadService.this.isWifiAvailable + " isWaiting："
									+ UploadService.this.isWaiting);
				}
			}
		}
	}

	/**
	 * 结束网络监听广播
	 */
	private void stopMonitoringConnection() {
		// Must pair with the registration in startMonitoringConnection(), which onCreate always
		// performs.
		unregisterReceiver(mConnectionReceiver);
	}

	/**
	 * 检查网络连接，并赋予是否等待上传标识
	 * 
	 * @return isWaiting(true:网络或连接不可用，等待网络、连接恢复，false:网络正常直接上传)
	 */
	private boolean checkUploadAvailable(int waitType) {
		// isWaiting is cleared and waitType recorded on every call, even when sending may go
		// ahead. waitType therefore always names the last step attempted, which is what
		// reUploadImage() and the connectivity receiver act on. Callers skip sending when this
		// returns true.
		isWaiting = false;
		this.waitType = waitType;
		if (UPLOAD_WIFI_ONLY) {
			if (!isWifiAvailable) {
				isWaiting = true;
				Log.d(TAG,"UploadService isWaiting：" + isWaiting + " waitType："+ getWaitTypeStr(waitType));
				Log("UploadService isWaiting：" + isWaiting + " waitType："+ getWaitTypeStr(waitType));
			}
		} else {
			if (!isMobileAvailable && !isWifiAvailable) {
				isWaiting = true;
				Log.d(TAG,"UploadService isWaiting：" + isWaiting + " waitType："+ getWaitTypeStr(waitType));
				Log("UploadService isWaiting：" + isWaiting + " waitType："+ getWaitTypeStr(waitType));
			}
		}
		return isWaiting;
	}

	/**
	 * 获取waitType转换成String
	 */
	private String getWaitTypeStr(int waitType) {
		// Logging only; an unknown type gives an empty string.
		String str = "";
		if (waitType == WAIT_UPLOAD_IMAGE) {
			str = "WAIT_UPLOAD_IMAGE";
		} else if (waitType == WAIT_PUBLISH_DELICACY) {
			str = "WAIT_PUBLISH_DELICACY";
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_1) {
			str = "WAIT_UPLOAD_IMAGE_DATA_1";
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_2) {
			str = "WAIT_UPLOAD_IMAGE_DATA_2";
		} else if (waitType == WAIT_ON_SEND_FAILED) {
			str = "WAIT_ON_SEND_FAILED";
		}
		return str;
	}

	/**
	 * 网络监听恢复链接重上传图片（图片上传请求、图片上传请求第一包、图片上传请求中间包、菜品发布请求）
	 */
	private void reUploadImage() {
		// The old socket is always replaced before the step is repeated, because the previous
		// connection may have failed during the outage.
		if (mSocketConnection != null) {
			mSocketConnection.stop();
			mSocketConnection.destroy();
		}
		mSocketConnection = new SocketConnection(MerchantApp.nwmgr);
		mSocketConnection.setTaskName(TASKNAME);
		mSocketConnection.setCallback(UploadService.this);
		mSocketConnection.connect("upload-server.example", 8826, 30000);
		if (waitType == WAIT_UPLOAD_IMAGE) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImage >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImage >>>>>>>>>>>>>>>>>>>>>>>>>");
			uploadImage(currentUploadImage);
		} else if (waitType == WAIT_PUBLISH_DELICACY) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< publishDelicacy >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< publishDelicacy >>>>>>>>>>>>>>>>>>>>>>>>>");
			publishDelicacy(currentUploadImage);
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_1) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_1 >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_1 >>>>>>>>>>>>>>>>>>>>>>>>>");
			// WAIT_UPLOAD_IMAGE_DATA_1 means the next chunk was never cut, so this re-enters the
			// chunk loop from the current buffer position.
			uploadImageData();
		} else if (waitType == WAIT_UPLOAD_IMAGE_DATA_2) {
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_2 >>>>>>>>>>>>>>>>>>>>>>>>>");
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< uploadImageData_2 >>>>>>>>>>>>>>>>>>>>>>>>>");
			// WAIT_UPLOAD_IMAGE_DATA_2 means the block was already cut and uploadedLength already
			// advanced, so the same block is resent at uploadedLength - block.length. Example:
			// uploadedLength 12288 with a 2048-byte block resends at offset 10240.
			uploadImageData(MerchantApp.loginUser.id,
					currentUploadImage.packetNum, currentUploadImage.isEnd,
					currentUploadImage.key, currentUploadImage.uploadedLength
							- block.length, block);
		} else if (waitType == WAIT_ON_SEND_FAILED) {
			// Resends the failed packet saved by onSendFailed with its send counters cleared; this
			// counts against the same sdTryTimes budget.
			sdTryTimes++;
			currentSendData.tryTimes = 0;
			currentSendData.clientCode = 0;
			currentSendData.isSuccessed = false;
			mSocketConnection.sendData(currentSendData);
			Log.w(TAG,
					"reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< reSendData >>>>>>>>>>>>>>>>>>>>>>>>> sdTryTimes："
							+ sdTryTimes);
			Log.w(TAG, currentSendData.toString());
			Log("reUploadImage <<<<<<<<<<<<<<<<<<<<<<<<< reSendData >>>>>>>>>>>>>>>>>>>>>>>>> sdTryTimes："
					+ sdTryTimes);
			Log(currentSendData.toString());
		}
	}

	/**
	 * Socket连接成功回调函数
	 */
	@Override
	public void onConnectSuccessed() {
		Log.d(TAG, "UploadService：onConnectSuccessed()");
		Log("UploadService：onConnectSuccessed()");
	}

	/**
	 * Socket连接失败回调函数
	 */
	@Override
	public void onConnectError(int errorCode) {
		Log.d(TAG, "UploadService：onConnectError()");
		Log("UploadService：onConnectError()");
		// Reconnection is deferred 5 seconds through mHandler, which acts only if the socket is
		// still closed and not destroyed.
		mHandler.sendEmptyMessageDelayed(RECONNECT_MESSAGE, 5000);
	}

	/**
	 * Socket发送数据失败回调函数
	 */
	@Override
	public void onSendFailed(final SendData sendData) {
		Log.d(TAG, "UploadService：onSendFailed()");
		Log.d(TAG, sendData.toString());
		Log("UploadService：onSendFailed()");
		Log(sendData.toString());
		// sdTryTimes is only cleared by resetData(), so the budget of 3 resends covers all packets
		// of the current image, not each packet. Once it is spent, the whole upload is dropped.
		if (sdTryTimes >= MAX_RECONNECT_NUM) {
			resetData();
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					Log.d(TAG,
							"UploadService：onSendFailed() reSendData Thread.sleep(2000)");
					Log.d(TAG, sendData.toString());
					Log("UploadService：onSendFailed() reSendData Thread.sleep(2000)");
					Log(sendData.toString());
					// Saved before the network check so a WAIT_ON_SEND_FAILED resume in
					// reUploadImage() has the packet to resend.
					currentSendData = sendData;
					if (!checkUploadAvailable(WAIT_ON_SEND_FAILED)) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Trace: the first two failures resend on the same socket (sdTryTimes 0→1,
						// 1→2). The third failure (sdTryTimes 2) reopens the connection before
						// resending (→3), and a fourth failure resets the upload.
						if (sdTryTimes >= MAX_RECONNECT_NUM - 1) {
							mSocketConnection.closeConnection();
							mSocketConnection.reconnect();
						}
						sdTryTimes++;
						sendData.tryTimes = 0;
						sendData.clientCode = 0;
						sendData.isSuccessed = false;
						mSocketConnection.sendData(sendData);
						Log.d(TAG, "UploadService：onSendFailed() reSendData sdTryTimes："+ sdTryTimes);
						Log.d(TAG, sendData.toString());
						Log("UploadService：onSendFailed() reSendData sdTryTimes："+ sdTryTimes);
						Log(sendData.toString());
					}
				}
			};
			pool.execute(task);
		}
	}

	/**
	 * Socket接收数据回调函数 解析服务端返回数据，成功则继续上传操作，失败则重置本次上传内容
	 */
	@Override
	public void onRecvData(final byte[] bytes, final SendData sendData) {
		// Parsing and the next step run on a pool thread, leaving the socket's callback thread
		// free.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Log.d(TAG, "UploadService：onRecvData()");
				Log.d(TAG, sendData.toString());
				Log("UploadService：onRecvData()");
				Log(sendData.toString());
				Response response = ResponseFactory.create(bytes,
						sendData.protocolNo);
				switch (sendData.protocolNo) {
				case 166:
					if (response != null) {
						UploadImageResponse resp = (UploadImageResponse) response;
						// The key is persisted so that if the service restarts, consume() sees key
						// != 0 and skips the metadata request.
						currentUploadImage.key = resp.key;
						uploadImageDatabaseImpl
								.updateUploadImage(currentUploadImage);
						Log.d(TAG,
								"=============================== upload image success ===============================");
						Log("=============================== upload image success ===============================");
						// Types 0 and 2 go on to send file bytes, and type 1 goes to the publish
						// step.
						if (currentUploadImage.imageType == 0
								|| currentUploadImage.imageType == 2) {
							uploadImageData();
						} else if (currentUploadImage.imageType == 1) {
							publishDelicacy(currentUploadImage);
						}
					} else {
						resetData();
					}
					break;
				case 167:
					if (currentUploadImage.key != 0) {
						if (response == null) {
							resetData();
						} else {
							UploadImageDataResponse resp = (UploadImageDataResponse) response;
							if (resp.processIdentity == 0) {
								// The whole buffer has been acknowledged, so the counters are
								// cleared to force a fresh read. Progress is written to the
								// database only at these buffer boundaries, and consume() resumes
								// from there with raf.seek.
								if (readLength == copyLength) {
									readLength = 0;
									copyLength = 0;
									uploadImageDatabaseImpl
											.updateUploadImageData(currentUploadImage);
								}
								
								if(null != uploadTaskListener) {
									// Example: 10240 of 204800 bytes gives 5.0, so coarsePercent
									// moves to 5 and the listener is called once. A later 11264
									// gives 5.5 and triggers no call.
									finePercent = currentUploadImage.uploadedLength*100.0/currentUploadImage.fileSize;
									if(((int)finePercent) > coarsePercent) {
										coarsePercent = ((int)finePercent);
										uploadTaskListener.updateProcess(currentUploadImage);
									}
								}
								
								Log.d(TAG,
										"upload image data success"
												+ " == isEnd："
												+ currentUploadImage.isEnd
												+ " packetNum："
												+ currentUploadImage.packetNum
												+ " uploadedLength："
												+ currentUploadImage.uploadedLength);
								Log("upload image data success"
										+ " == isEnd："
										+ currentUploadImage.isEnd
										+ " packetNum："
										+ currentUploadImage.packetNum
										+ " uploadedLength："
										+ currentUploadImage.uploadedLength);
								// Each acknowledgement triggers the next chunk, so only one data
								// packet is ever in flight. After the isEnd chunk, this call takes
								// the finish branch.
								uploadImageData();
							} else {
								// Any processIdentity other than 0 abandons the image.
								resetData();
							}
						}
					}
					break;
				default:
					break;
				}
			}
		};
		pool.execute(task);
	}

	/**
	 * producer
	 */
	public synchronized void produce(UploadImage uploadImage) {
		// Wakes a Consumer waiting in consume(). It cannot take anything until this method returns
		// and releases the monitor, by which time the item has been offered.
		notifyAll();
		// Blocks the producing thread while 200 images are queued; consume() notifies after each
		// take.
		while (queue.size() == MAX_UPLOAD_NUM) {
			Log.d(TAG, Thread.currentThread().getName() + " 上传队列满！等待中。。。");
			Log(Thread.currentThread().getName() + " 上传队列满！等待中。。。");
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The wake lock, foreground notification, buffer and socket are set up before the item
		// becomes visible to consume().
		acquireConnection();
		queue.offer(uploadImage);
		Log.d(TAG, Thread.currentThread().getName() + " 添加 "
				+ uploadImage.mediaFilePath + " 到上传队列中 ，当前个数："
				+ getCount());
		Log(Thread.currentThread().getName() + " 添加 "
				+ uploadImage.mediaFilePath + " 到上传队列中 ，当前个数："
				+ getCount());
	}

	/**
	 * consumer
	 */
	public synchronized void consume() {
		// Wakes a producer blocked on a full queue.
		notifyAll();
		while (queue.size() == 0) {
			Log.d(TAG, Thread.currentThread().getName() + " 上传队列空！等待中。。。");
			Log(Thread.currentThread().getName() + " 上传队列空！等待中。。。");
			// While the queue is empty, the wake lock and socket are released so an idle service
			// holds neither; the next produce() acquires them again.
			releaseConnection();
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		currentUploadImage = queue.poll();
		Log.d(TAG, Thread.currentThread().getName() + " 正在上传 "
				+ currentUploadImage.mediaFilePath + "。。。 ,当前个数: " + getCount());
		Log(Thread.currentThread().getName() + " 正在上传 "
				+ currentUploadImage.mediaFilePath + "。。。 ,当前个数: " + getCount());
		// The Consumer has already set isUploading. Every branch that starts no request ends in
		// resetData(), which frees the Consumer for the next image.
		if (MerchantApp.loginUser != null && currentUploadImage != null) {
			try {
				File file = new File(currentUploadImage.mediaFilePath);
				boolean isFileExist = file.exists();
				if (!isFileExist) {
					uploadImageDatabaseImpl.deleteUploadImage(currentUploadImage);
					resetData();
				} else {
					// Opened here for the whole upload and closed by resetData().
					raf = new RandomAccessFile(file, "r");
					// Resume point: with no key, the metadata request runs again; type 1 without a
					// created item goes to publishing; otherwise sending continues from the stored
					// uploadedLength.
					if (currentUploadImage.key == 0) {
						uploadImage(currentUploadImage);
					} else {
						if (currentUploadImage.imageType == 1 && !currentUploadImage.isCreateDelicacy) {
							publishDelicacy(currentUploadImage);
						} else {
							raf.seek(currentUploadImage.uploadedLength);
							uploadImageData();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				resetData();
			}
		} else {
			resetData();
		}
	}

	/**
	 * getCount
	 * 
	 * @return queue.size()
	 */
	public synchronized int getCount() {
		return queue.size();
	}

	/**
	 * wakeLock，socketConnection
	 */
	private synchronized void acquireConnection() {
		// The wake lock, foreground state and 100 KB buffer are created together here and dropped
		// together in releaseConnection().
		if (wakeLock == null) {
			Log.w(TAG, "=============== acquireWakeLock ===============");
			Log("=============== acquireWakeLock ===============");
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
					.getCanonicalName());
			wakeLock.acquire();
			startForeground(R.id.upload_service, createNotification());
			buffer = new byte[BUFFER_SIZE];
		}
		// An existing socket is reused; a new one connects with a 30-second timeout.
		if (mSocketConnection == null) {
			Log.w(TAG, "=============== acquireSocketConnection ===============");
			Log("=============== acquireSocketConnection ===============");
			mSocketConnection = new SocketConnection(MerchantApp.nwmgr);
			mSocketConnection.setTaskName(TASKNAME);
			mSocketConnection.setCallback(this);
			mSocketConnection.connect("upload-server.example", 8826, 30000);
		}
	}

	/**
	 * release wakeLock，socketConnection
	 */
	private synchronized void releaseConnection() {
		// Called when the queue runs empty and from onDestroy.
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.w(TAG, "=============== releaseWakeLock ===============");
			Log("=============== releaseWakeLock ===============");
			wakeLock.release();
			wakeLock = null;
			stopForeground(true);
			buffer = null;
		}
		if (mSocketConnection != null) {
			Log.w(TAG, "=============== releaseSocketConnection ===============");
			Log("=============== releaseSocketConnection ===============");
			mSocketConnection.stop();
			mSocketConnection.destroy();
			mSocketConnection = null;
		}
	}

	/**
	 * notification
	 */
	private Notification createNotification() {
		// The ongoing notification that startForeground needs while uploads run.
		Notification notification = new Notification(R.drawable.ic_launcher, "正在上传图片", System.currentTimeMillis());
		notification.setLatestEventInfo(UploadService.this, "正在上传图片", "正在上传图片...", PendingIntent.getActivity(this, 0, new Intent(), 0));
		return notification;
	}
	
	/**
	 * uploadImageData 连续上传一张图片的内容。
	 */
	private void uploadImageData() {
		try {
			// A wait here is recorded as WAIT_UPLOAD_IMAGE_DATA_1, so a resume cuts the next block
			// instead of resending one.
			if (currentUploadImage.key != 0
					&& !checkUploadAvailable(WAIT_UPLOAD_IMAGE_DATA_1)) {
				if (MerchantApp.loginUser.id != null && raf != null) {
					if (currentUploadImage.fileSize
							- currentUploadImage.uploadedLength > 0) {
						// Example on wifi with a 153600-byte file: the first read fills 102400
						// bytes and goes as ten 10240-byte blocks. After the tenth
						// acknowledgement, the next read gets 51200 bytes and five more blocks;
						// the last sets isEnd to 1.
						if (readLength == 0) {
							readLength = raf.read(buffer);
							Log.d(TAG, "uploadImageData == readLength：" + readLength
									+ " =====================");
							Log("uploadImageData == readLength：" + readLength
									+ " =====================");
						}
						int remaining = readLength - copyLength;
						if (remaining > 0) {
							// Blocks never cross the end of the bytes read, so the last block of a
							// buffer can be shorter than range.
							block = new byte[Math.min(remaining, range)];
							System.arraycopy(buffer, copyLength, block, 0,
									block.length);
							copyLength += block.length;
							// uploadedLength is advanced before sending, which is why the offset
							// sent and resent is uploadedLength - block.length.
							currentUploadImage.uploadedLength += block.length;
							currentUploadImage.isEnd = currentUploadImage.uploadedLength == currentUploadImage.fileSize ? 1
									: 0;
							uploadImageData(MerchantApp.loginUser.id,
									currentUploadImage.packetNum++,
									currentUploadImage.isEnd,
									currentUploadImage.key,
									currentUploadImage.uploadedLength
											- block.length, block);
							Log.d(TAG, "uploadImageData == block.length："
									+ block.length + " uploadedLength："
									+ (currentUploadImage.uploadedLength - block.length)
									+ " fileSize："
									+ currentUploadImage.fileSize
									+ " packetNum："
									+ currentUploadImage.packetNum + " key："
									+ currentUploadImage.key);
							Log("uploadImageData == block.length："
									+ block.length + " uploadedLength："
									+ (currentUploadImage.uploadedLength - block.length)
									+ " fileSize："
									+ currentUploadImage.fileSize
									+ " packetNum："
									+ currentUploadImage.packetNum + " key："
									+ currentUploadImage.key);
							LogData(" packetNum:"
									+ currentUploadImage.packetNum
									+ " block.length:" + block.length, block);
						}
					} else {
						// All bytes are sent: the listener is told, the local file is deleted, and
						// the upload is closed.
						if(null != uploadTaskListener) {
							uploadTaskListener.finishUploadImage(currentUploadImage);
						}
						File file = new File(currentUploadImage.mediaFilePath);
						file.delete();
						resetData();
					}
				} else {
					resetData();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "uploadImageData exception：" + e.getMessage());
			Log("uploadImageData exception：" + e.getMessage());
			resetData();
		}
	}

	/**
	 * generate messageId
	 */
	private synchronized int generate() {
		// Ids start at 1001 and wrap back to 1000 just below Integer.MAX_VALUE, so they stay
		// positive and are shared by all request types.
		messageId++;
		if (messageId >= 0x7ffffffe) {
			messageId = RECONNECT_MESSAGE;
		}
		return messageId;
	}

	/**
	 * 请求上传图片
	 */
	public int uploadImage(final UploadImage uploadImage) {
		final int id = generate();
		Log.d(TAG, "=============== uploadImage generate id " + id
				+ " ===============");
		Log("=============== uploadImage generate id " + id
				+ " ===============");
		// The id is returned even when nothing is sent. The recorded WAIT_UPLOAD_IMAGE lets
		// reUploadImage() call this again with currentUploadImage.
		if (!checkUploadAvailable(WAIT_UPLOAD_IMAGE)) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					UploadImageRequest request = new UploadImageRequest();
					request.uid = uploadImage.uid;
					request.messageId = id;
					request.isGPSFix = true;
					request.isLBSFix = false;
					request.latitude = uploadImage.latitude;
					request.longitude = uploadImage.longitude;
					request.mcc = MerchantApp.mcc;
					request.mnc = MerchantApp.mnc;
					request.lac = MerchantApp.lac;
					request.ci = MerchantApp.cid;
					request.imageType = uploadImage.imageType;
					request.description = uploadImage.description;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(uploadImage.uploadTime);
					// The request carries the image's stored uploadTime, not the time of sending.
					request.datetime = calendar;
					try {
						SendData sendData = new SendData();
						sendData.isSuccessed = false;
						sendData.messageId = id;
						sendData.protocolNo = request.protocolNo;
						sendData.data = request.pack();
						Log.d(TAG, "uploadImage sendData："
								+ ProtocolUtil.bytesToHexString(sendData.data));
						Log("uploadImage sendData："
								+ ProtocolUtil.bytesToHexString(sendData.data));
						// The reply comes back through onRecvData and is dispatched by protocol
						// number.
						mSocketConnection.sendData(sendData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			pool.execute(task);
		}
		return id;
	}

	/**
	 * 请求上传图片数据
	 */
	public int uploadImageData(final String uid, final int packetNum,
			final int isEnd, final long key, final int uploadedLength,
			final byte[] data) {
		final int id = generate();
		Log.d(TAG, "=============== uploadImageData generate id " + id
				+ " ===============");
		Log("=============== uploadImageData generate id " + id
				+ " ===============");
		// A wait here is recorded as WAIT_UPLOAD_IMAGE_DATA_2, so a resume resends the block
		// already cut.
		if (!checkUploadAvailable(WAIT_UPLOAD_IMAGE_DATA_2)) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					UploadImageDataRequest request = new UploadImageDataRequest();
					// The request's base length is extended by the payload size.
					request.length = request.length + data.length;
					request.uid = uid;
					request.messageId = id;
					request.packetNum = (short) packetNum;
					request.isEnd = isEnd;
					request.key = key;
					request.uploadedLength = uploadedLength;
					request.data = data;
					try {
						SendData sendData = new SendData();
						sendData.isSuccessed = false;
						sendData.messageId = id;
						sendData.protocolNo = request.protocolNo;
						sendData.data = request.pack();
						// Only the first 32 bytes of the packed request are logged.
						byte[] buffer = new byte[32];
						System.arraycopy(sendData.data, 0, buffer, 0,
								buffer.length);
						Log.d(TAG, "uploadImageData sendData："
								+ ProtocolUtil.bytesToHexString(buffer));
						Log("uploadImageData sendData："
								+ ProtocolUtil.bytesToHexString(buffer));
						mSocketConnection.sendData(sendData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			pool.execute(task);
		}
		return id;
	}

	/**
	 * 请求发布菜品
	 */
	public int publishDelicacy(UploadImage uploadImage) {
		final int id = generate();
		Log.d(TAG, "=============== publishDelicacy generate id " + id
				+ " ===============");
		Log("=============== publishDelicacy generate id " + id
				+ " ===============");
		// Records WAIT_PUBLISH_DELICACY so a network loss makes reUploadImage() call this again.
		if (!checkUploadAvailable(WAIT_PUBLISH_DELICACY)) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				}
			};
			pool.execute(task);
		}
		return id;
	}

	/**
	 * reSetData
	 */
	private void resetData() {
		// Ends the current upload on every outcome: finished, failed, retries spent, file missing
		// or deleted by the user. isWaiting is cleared so a later connectivity change does not
		// revive the abandoned step.
		Log.d(TAG, "=================== resetData ===================");
		Log("=================== resetData ===================");
		currentUploadImage = null;
		currentSendData = null;
		readLength = 0;
		copyLength = 0;
		pdTryTimes = 0;
		sdTryTimes = 0;
		isWaiting = false;
		waitType = 0;
		finePercent = 0;
		coarsePercent = 0;
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// isUploading is cleared before notifying, so the Consumer's check under UITLOCK sees it
		// and goes on to the next consume().
		isUploading = false;
		synchronized (UITLOCK) {
			UITLOCK.notifyAll();
		}
	}

	/**
	 * 删除数据库中uploadimage，若为队列中正在上传上传则停止上传
	 * 
	 * @param uploadImage
	 */
	public synchronized void deleteUploadImage(UploadImage uploadImage) {
		// A queued image is removed by its file path. The loop breaks right after queue.remove,
		// because the iterator cannot be advanced after the queue has changed.
		if (currentUploadImage == null || !currentUploadImage.mediaFilePath.equals(uploadImage.mediaFilePath)) {
			Log.e(TAG,"======================= delete queue uploadImage =======================");
			Log("======================= delete current uploadImage =======================");
			Iterator<UploadImage> iterator = queue.iterator();
			while (iterator.hasNext()) {
				UploadImage ui = iterator.next();
				if (ui.mediaFilePath.equals(uploadImage.mediaFilePath)) {
					queue.remove(ui);
					break;
				}
			}
		} else {
			Log.e(TAG,"======================= delete current uploadImage =======================");
			Log("======================= delete current uploadImage =======================");
			// For the image being uploaded, the socket is replaced so the current exchange is
			// abandoned, then the upload is reset.
			mSocketConnection.stop();
			mSocketConnection.destroy();
			mSocketConnection = new SocketConnection(MerchantApp.nwmgr);
			mSocketConnection.setTaskName(TASKNAME);
			mSocketConnection.setCallback(this);
			mSocketConnection.connect("upload-server.example", 8826, 30000);
			resetData();
		}
		// The database row is deleted in both cases, so ResumeUpload will not queue the image
		// again.
		uploadImageDatabaseImpl.deleteUploadImage(uploadImage);
		if(uploadTaskListener != null) {
			uploadTaskListener.deleteUploadImage();
		}
	}
	
	public void setUploadTaskListener(UploadTaskListener uploadTaskListener) {
		this.uploadTaskListener = uploadTaskListener;
	}
	
	/**
	 * 方法说明： 初始化log文件
	 */
	private void initLog() {
		try {
			logFile = new File(UiCommon.INSTANCE.DEFAULT_LOG_PATH);
			if (!logFile.exists())
				logFile.mkdir();
			// Both files are named by the current minute; FileWriter and FileOutputStream
			// overwrite an existing file of the same name instead of appending.
			logFile = new File(UiCommon.INSTANCE.DEFAULT_LOG_PATH
					+ File.separator
					+ new SimpleDateFormat("yyyyMMddHHmm").format(new Date())
					+ ".txt");
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			logDataFile = new File(UiCommon.INSTANCE.DEFAULT_LOG_PATH
					+ File.separator
					+ new SimpleDateFormat("yyyyMMddHHmm").format(new Date())
					+ "_data");
			if (!logDataFile.exists()) {
				logDataFile.createNewFile();
			}
			logFw = new FileWriter(logFile);
			logDataFos = new FileOutputStream(logDataFile);
			sdf = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]");
		} catch (Exception e) {
			// On failure, logFw can stay null, and Log() then writes nothing.
			e.printStackTrace();
		}
	}

	/**
	 * 方法说明： 打印日志
	 * 
	 * @param str
	 */
	private void Log(String str) {
		try {
			if (null != logFw) {
				// Pool threads and the receiver log at the same time; locking the writer keeps
				// lines whole, and each line is flushed at once.
				synchronized (logFw) {
					logFw.write(sdf.format(new Date()) + "   [Message] "
							+ str + "\n");
					logFw.flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void LogData(String str, byte[] data) {
	}
	
	/**
	 * 获取正在上传的图片列表
	 */
	public synchronized ArrayList<UploadImage> getUploadingImageList() {
		// A snapshot taken under the service monitor: the in-flight image first, then the queued
		// ones in upload order.
		uploadingImageList = new ArrayList<UploadImage>();
		if(null != currentUploadImage) {
			uploadingImageList.add(currentUploadImage);
		}
		for(UploadImage up : queue) {
			uploadingImageList.add(up);
		}
		return uploadingImageList;
	}

	/**
	 * 外部更新上传图片UI界面接口
	 */
	public interface UploadTaskListener {
		/**
		 * 更新上传进度条
		 */
		public void updateProcess(UploadImage uploadImage);
		
		/**
		 * 删除UI界面中的上传进度
		 */
		public void deleteUploadImage();
		
		/**
		 * 上传队列中完成上传
		 */
		public void finishUploadImage(UploadImage uploadImage);
	}
	
	/**
	 * 线程Consumer(Runnable)，消费者，上传图片文件。
	 */
	class Consumer implements Runnable {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// Alternates between starting the next image and sleeping on UITLOCK until resetData()
			// marks the current one finished.
			while (isRunning) {
				if (!isUploading) {
					isUploading = true;
					consume();
				} else {
					synchronized (UITLOCK) {
						try {
							// Checked again under the lock resetData notifies with, so a reset
							// between the first check and wait() is not missed.
							if (isUploading) {
								UITLOCK.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 线程ResumeUpload(Runnable)，生产者（续上传），产生上传队列。
	 */
	class ResumeUpload implements Runnable {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// Loads the logged-in user's stored images and queues them. produce() blocks when the
			// queue is full, so this task can wait until the Consumer drains it.
			UploadImage[] uploadImageList = uploadImageDatabaseImpl.queryUploadImages(
					MerchantApp.loginUser.id, 0);
			for (UploadImage uploadImage : uploadImageList) {
				produce(uploadImage);
			}
		}
	}
}
