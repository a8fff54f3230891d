/*
 * Keeps one TCP connection to a server and runs request and reply traffic over it on two
 * background threads. connect records the address and opens the socket on a new thread. run then
 * starts WorkThread, which moves each queued SendData from requestQueue to backupQueue, writes it,
 * and resends or drops it when no reply comes. It also starts RecvThread, which cuts incoming
 * bytes into frames and matches each to its pending request. Both threads share the queues under
 * mLock, idle while connectedState is not 0, and report through Callback.
 */
package com.quavivio.merchant.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

public class SocketConnection implements Runnable {
	public static final String TAG = "SocketConnection";
	private Socket mSocket;
	private String mHost;
	private int mPort;
	private int mTimeout;
	private Callback callback;
	private DataInputStream mSocketReader;
	private DataOutputStream mSocketWriter;
	private RecvThread mRecvThread;
	private WorkThread mWorkThread;
	private LinkedList<SendData> requestQueue;
	private LinkedList<SendData> backupQueue;
	private String taskName;
	private NetWorkManager mNetWorkManager;
	private boolean isDestroy = false;
	
	/**
	 * 0 while connected, -1 otherwise; both worker threads check it every pass and sleep 500 ms
	 * while it is not 0.
	 */
	private int connectedState= -1;
	
	/**
	 * Guards both queues and the client table; WorkThread waits on it when idle, and sendData
	 * notifies it.
	 */
	private Object mLock = new Object();
	private ClientHandler mClientHandler;

	public SocketConnection(NetWorkManager mNetWorkManager) {
		this.mNetWorkManager = mNetWorkManager;
		mClientHandler = new ClientHandler();
		requestQueue = new LinkedList<SendData>();
		backupQueue = new LinkedList<SendData>();
	}

	/**
	 * Must run before reconnect, which relies on the stored host, port and timeout in
	 * milliseconds.
	 */
	public void connect(String host, int port, int timeout) {
		mHost = host;
		mPort = port;
		mTimeout = timeout;
		reconnect();
	}

	public void reconnect() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			
			mSocket = new Socket();
			mSocket.setKeepAlive(true);
			mSocket.setSendBufferSize(1024);
			mSocket.setReceiveBufferSize(1024);
			mSocket.setSoLinger(true, 3);
			// A 20-second read timeout makes an idle read throw SocketTimeoutException, which
			// RecvThread ignores before reading again.
			mSocket.setSoTimeout(20000);
			mSocket.connect(new InetSocketAddress(mHost, mPort), mTimeout);

			// 开启输出流
			mSocketWriter = new DataOutputStream(mSocket.getOutputStream());

			mSocketReader = new DataInputStream(mSocket.getInputStream());
			
			connectedState = 0;
			
			// Threads still alive from an earlier connection are reused; they idled while
			// connectedState was -1 and resume on the new streams.
			if (mWorkThread==null || !mWorkThread.isAlive()) {
				mWorkThread = new WorkThread();
				mWorkThread.start();
			}
			if (mRecvThread==null || !mRecvThread.isAlive()) {
				mRecvThread = new RecvThread();
				mRecvThread.start();
			}			
			if (getCallback() != null) {
				getCallback().onConnectSuccessed();
			}

		} catch (SocketException e) {
			connectedState = -1;
			if (getCallback() != null) {
				// Code 0 marks a failed connection attempt; elsewhere -1 marks a lost connection.
				getCallback().onConnectError(0);
			}
		} catch (IOException e) {
			connectedState = -1;
			if (getCallback() != null) {
				getCallback().onConnectError(0);
			}
		} 
	}

	public void sendData(SendData bytes) {
		synchronized (mLock) {
			if(mWorkThread !=null){
			Log.i(taskName ,"WorkThread isAlive ："+mWorkThread.isAlive());
			}
			if(mRecvThread !=null){
			Log.i(taskName , "RecvThread isAlive : " + mRecvThread.isAlive() );
			}
			
			// The id is registered here and removed again when a reply matches or the request is
			// dropped.
			mClientHandler.addClient(bytes.messageId, bytes.clientCode);

			requestQueue.addLast(bytes);
			mLock.notify();
		}
	}

	public void closeConnection() {		
		// Set first so the worker threads stop using the streams; each close has its own try, so
		// one failure does not skip the rest.
		connectedState = -1;

		if (mSocketWriter != null) {
			try {
				mSocketWriter.flush();
				mSocketWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mSocketReader != null) {
			try {
				mSocketReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mSocket != null) {
			try {
				mSocket.shutdownInput();
				mSocket.shutdownOutput();
				mSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void stop() {
		// Needed besides interrupt: catching InterruptedException clears the interrupted status,
		// so the loops would otherwise go on.
		isDestroy = true;
		if (mWorkThread != null) {
			mWorkThread.interrupt();
		}
		if (mRecvThread != null) {
			mRecvThread.interrupt();
		}
		closeConnection();
	}

	public void destroy() {
		// Both worker threads read these queues, so stop them first.
		if (requestQueue != null) {
			requestQueue.clear();
			requestQueue = null;
		}
		if (backupQueue != null) {
			backupQueue.clear();
			backupQueue = null;
		}

		System.gc();
	}

	private class RecvThread extends Thread {

		private byte[] buffer = new byte[1024];

		/** Bytes at the start of buffer not yet consumed: the start of a frame still arriving. */
		private int count = 0;

		public RecvThread() {
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!isInterrupted() && !isDestroy()) {
				try {

					if(connectedState != 0){
						// Bytes of a partial frame are dropped, since a new connection starts a
						// fresh stream.
						count = 0;
						sleep(500);
						continue;
					}
					int readBytes = mSocketReader.read(buffer, count, buffer.length - count);
					
					
					if (readBytes != -1) {
						// One read may hold several frames or only part of one: each whole frame
						// is consumed and the rest kept for the next read.
						count += readBytes;
						int totalLenght;
						// A frame is a 2-byte lead, a 2-byte big-endian content length, a 2-byte
						// message id, then the content, whose first byte is the protocol number;
						// bytes 2 and 3 of 0x01 and 0x02 give 258 content bytes and a 264-byte
						// frame.
						while (count >= 4 && count >= (totalLenght = 2 + 2 + 2
								+ ((buffer[2] & 0xff) << 8 | buffer[3] & 0xff))) {
							consume(buffer);
							count -= totalLenght;
							// Shifts the unread tail to index 0, where consume expects the next
							// frame to begin.
							System.arraycopy(buffer, totalLenght, buffer, 0, count);
						}
					} else {
						connectedState = -1;
						if (getCallback() != null) {
							getCallback().onConnectError(-1);
						}
					}

				} catch (SocketTimeoutException ste) {
				} catch (EOFException e) {
					// EOF and socket errors mark the connection lost; other IO errors and
					// interrupts are only logged and the loop goes on.
					connectedState = -1;
					if (getCallback() != null) {
						getCallback().onConnectError(-1);
					}
					e.printStackTrace();
					
				} catch (SocketException e) {
					connectedState = -1;
					if (getCallback() != null) {
						getCallback().onConnectError(-1);
					}
					e.printStackTrace();
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads the frame header at the start of bytes, copies the whole frame and hands it to the
		 * callback together with the pending request of the same message id and protocol number.
		 * Returns the frame length, or -1 if reading fails.
		 */
		private int consume(byte[] bytes) {
			try {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
				DataInputStream frameStream = new DataInputStream(byteStream);

				// Lets reset rewind to offset 0, so the copied frame keeps its header.
				frameStream.mark(10);

				frameStream.readChar();
				int contentLenght = frameStream.readUnsignedShort();
				int msgId = frameStream.readUnsignedShort();
				int protocolNo = frameStream.readUnsignedByte();

				frameStream.reset();

				int totalLenght = 2 + 2 + 2 + contentLenght;
				byte[] buffer = new byte[totalLenght];
				frameStream.read(buffer);

				byteStream.close();
				frameStream.close();

				synchronized (mLock) {
					// Only the first match is handled; a reply matching nothing pending gets no
					// callback.
					for (int i = 0; i < backupQueue.size(); i++) {
						SendData sendData = backupQueue.get(i);
						if (sendData.messageId == msgId
								&& sendData.protocolNo == protocolNo) {
							sendData.isSuccessed = true;
							if (getCallback() != null) {
								getCallback().onRecvData(buffer, sendData);//收到的消息 
								Log.d(TAG, "onRecvData()"+sendData.toString());
							}

							mClientHandler.removeClient(sendData.messageId);
							backupQueue.remove(sendData);

							break;
						}
					}
				}

				return totalLenght;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		}

	}

	private class WorkThread extends Thread {

		public WorkThread() {

		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!isInterrupted() && !isDestroy()) {

				try {
					if(connectedState != 0){
						sleep(500);
						
						continue;
					}
					
					if (requestQueue.size() > 0) {
						SendData sendData;
						synchronized (mLock) {
							sendData = requestQueue.poll();
							// Queued for its reply before it is written: a fast reply finds it there.
							backupQueue.addLast(sendData);//添加到 待确认队列
						}
						sendRequest(sendData);//发送请求 
					}
					
					SendData sendData;
					synchronized (mLock) {
						sendData = backupQueue.peek();
					}
					if (sendData != null) {
						// Only the head of backupQueue is checked, so later entries wait behind
						// it. tryTimes counts only completed writes: an unanswered request is
						// written at once, again after 30 s and 60 s, then dropped with
						// onSendFailed on the next pass.
						if (sendData.tryTimes >= 3 && !sendData.isSuccessed) {
							if (getCallback() != null) {
								getCallback().onSendFailed(sendData);
							}
							
							synchronized (mLock) {
								mClientHandler.removeClient(sendData.messageId);
								backupQueue.remove(sendData);
							}
							continue;
						}

						if (System.currentTimeMillis() - sendData.sendTimestamp >=1000*30) {//超时重发
							sendRequest(sendData);
						}
					}
					

					synchronized (mLock) {
						// Waits only when nothing is queued or pending; while a request awaits its
						// reply the loop keeps cycling to check its timeout.
						if (backupQueue.size() == 0
								&& requestQueue.size() == 0) {
							mLock.wait();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		private void sendRequest(SendData data) {
			try {
				// With no connected network nothing is written and tryTimes is unchanged; the
				// connection is marked lost instead.
				if (mNetWorkManager.isNetWorkConnected()) {
					Log.d(TAG, "sendRequest()"+data.toString());
					mSocketWriter.write(data.data);
					mSocketWriter.flush();
					data.tryTimes++;//发送次数 +1 
					data.sendTimestamp = System.currentTimeMillis();
				}else {
					connectedState = -1;
					getCallback().onConnectError(-1);
					Log.i(taskName ,"is not NetWorkConnected this is interrupt");
				}
			} catch (Exception e) {
					// The request stays in backupQueue for a later resend.
					connectedState = -1;
					if (getCallback() != null) {
						getCallback().onConnectError(-1);
					}
					e.printStackTrace();
					Log.i(taskName ,"is not NetWorkConnected Exception Exception Exception this is interrupt");
			}
		}
	}

	public NetWorkManager getNetWorkManager() {
		return mNetWorkManager;
	}

	public void setNetWorkManager(NetWorkManager mNetWorkManager) {
		this.mNetWorkManager = mNetWorkManager;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public LinkedList<SendData> getRequestQueue() {
		return requestQueue;
	}

	public void setRequestQueue(LinkedList<SendData> requestQueue) {
		this.requestQueue = requestQueue;
	}

	public LinkedList<SendData> getBackupQueue() {
		return backupQueue;
	}

	public void setBackupQueue(LinkedList<SendData> backupQueue) {
		this.backupQueue = backupQueue;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	
	public int getConnectionState(){
		return connectedState;
	}

	public boolean isDestroy() {
		return isDestroy;
	}

	/**
	 * Called on the connecting thread and the worker threads, not on the thread that called
	 * connect or sendData.
	 */
	public static interface Callback {
		public void onSendFailed(SendData sendData);

		public void onRecvData(byte[] bytes, SendData sendData);

		public void onConnectSuccessed();

		public void onConnectError(int errorCode);
	}
}
