/*
 * Connects to a Bluetooth device over an insecure RFCOMM socket using the SPP UUID, feeds incoming
 * bytes into a DataProcessor, and writes the processor's outgoing bytes back to the socket.
 * connect() starts ConnectThread and processor parsing; on a successful connect, ConnectThread
 * sends message 10 to a main-looper handler, which starts ReadThread. DataWriter carries the
 * processor's output: bytes go to the socket stream, and packets and samples go to the
 * ServiceCallback. The socket, outputStream, running and callback fields are shared by these
 * threads and the caller. onCreate must run before connect, startTransfer or sendCommand, because
 * it creates the processor and the handler.
 */
package com.taltavel.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import config.BluetoothConfig;
import model.DataPacket;
import protocol.DataProcessor;
import protocol.ProcessorListener;
import state.TransferState;
import storage.StorageUtils;

public class SPPBluetoothService extends BaseService{
	/**
	 * Set through setDevice before connect(); ConnectThread reads this field when it is
	 * constructed.
	 */
	public BluetoothDevice device;
	/**
	 * Assigned by ConnectThread after the connect attempt; while it is null, DataWriter drops
	 * outgoing bytes.
	 */
	public OutputStream outputStream = null;
	public ServiceBinder serviceBinder;
	public ServiceCallback callback = null;
	public BluetoothAdapter adapter = null;
	public BluetoothSocket socket = null;
	public DataProcessor processor = null;
	public DataWriter dataWriter = null;
	public Handler handler = null;
	/**
	 * True from startTransfer until disconnect; it tracks the transfer, not the socket state.
	 */
	public boolean connected = false;
	private int timeoutCount = 0;
	
	/**
	 * Returned from onBind so that a client bound in the same process can call getService and use
	 * the service object directly.
	 */
	public static class ServiceBinder extends Binder {
		private SPPBluetoothService service;
		public ServiceBinder(SPPBluetoothService service) {
			this.service = service;
		}
		
		public SPPBluetoothService getService() {
			return service;
		}
	}
	
	/**
	 * Registered as the processor's listener in onCreate and runs on whatever thread the processor
	 * calls it from. A write IOException is only printed, so a broken socket surfaces through
	 * ReadThread's 1012 status instead.
	 */
	public class DataWriter implements ProcessorListener {
		@Override
		public void onSendData(byte[] data) {
			if(outputStream != null) {
				try {
					outputStream.write(data);
					outputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onDataPacket(DataPacket packet) {
			if (callback != null){
				callback.onPacket(packet);
			}
		}

		@Override
		public void onWaveData(short[] samples) {
			if (callback != null){
				callback.onSamples(samples);
			}
		}
	}
	
	private class ConnectThread extends Thread {
		BluetoothSocket tmpSocket = null;
		private BluetoothDevice device = null;
		public ConnectThread(BluetoothDevice device) {
			this.device = SPPBluetoothService.this.device;
		}

		/**
		 * Closing the shared socket also aborts a blocking connect or read in another thread;
		 * connectThread is cleared even if close throws.
		 */
		public void cancel() {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					connectThread = null;
				}
			}
		}

		@Override
		public void run() {
			// Status 1011: connected, 1012: connection failed or lost
			try {
				// If creation throws, tmpSocket stays null, 1012 is reported, and run returns at
				// the null check below.
				tmpSocket = device.createInsecureRfcommSocketToServiceRecord(BluetoothConfig.SPP_UUID);
			}catch (IOException e) {
				if(callback != null)
					callback.onStatus(1012);
			}
			socket = tmpSocket;
			if(socket == null)
				return;
			
			// An ongoing discovery scan slows RFCOMM connection, so it is stopped before
			// connecting.
			if(adapter != null)
				adapter.cancelDiscovery();
						
			try {
				socket.connect();
				if(callback != null)
					callback.onStatus(1011);
				// Sent only after connect succeeds; the handler on the main looper then starts
				// ReadThread.
				handler.sendEmptyMessage(10);

			} catch (IOException e) {
				try {
					tmpSocket.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
				if(callback != null)
					callback.onStatus(1012);
			}
			
			try {
				outputStream = socket.getOutputStream();
			} catch (IOException e) {
				outputStream = null;
				e.printStackTrace();
			}
		}
	}

	ConnectThread connectThread = null;
	
	private boolean running = false;
	
	private class ReadThread extends Thread {
		private InputStream inputStream = null;
		public ReadThread() {
		}
		
		public void cancel() {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void run() {
			// Reads at most 107 bytes at a time, and the same buffer is reused on every pass.
			byte[] buffer = new byte[107];
			
			try {
				inputStream = socket.getInputStream();
				// 1011 is reported a second time here, once the input stream is available.
				if(callback != null)
					callback.onStatus(1011);
			} catch (IOException e) {
				if(callback != null) {
					callback.onStatus(1012);
				}
				running = false;
			}

			while(running) {
				try {
					// Blocks until data arrives; only the first length bytes are handed to the
					// processor, because the rest of the buffer holds stale data.
					int length = inputStream.read(buffer);
					if(processor != null) {
						processor.addData(buffer, 0, length);
					}
					
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				} catch (IOException e) {
					// Any IOException, including the one caused by cancel closing the socket, ends
					// the loop and reports 1012.
					running = false;
					if(callback != null) {
						callback.onStatus(1012);
					}
				}
			}
		}
	}
	
	ReadThread readThread = null;

	Timer timer = null;
	TimerTask timerTask = null;
	
	/**
	 * Cancels and drops the timer and its task and zeroes timeoutCount; if neither exists, only
	 * the count changes.
	 */
	private void resetTimer() {
		timeoutCount = 0;
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	/**
	 * running is cleared first so the read loop stops, and cancel closes the socket to unblock a
	 * pending read; the processor then stops parsing.
	 */
	public void stopThreads() {
		running = false;

		if(readThread != null) {
			if(readThread.isAlive())
				readThread.cancel();
			readThread = null;
		}

		if(connectThread != null) {
			if(connectThread.isAlive())
				connectThread.cancel();
			connectThread = null;
		}
		
		if(processor != null) {
			processor.stopParsing();
		}
	}
	
	public boolean isConnected(){
		return connected;
	}
	
	/**
	 * Stops recording and reports STOPPED but leaves the socket and threads running; any
	 * exception, such as a null processor, returns false without a status callback.
	 */
	public boolean disconnect() {
		try {
			connected = false;
			boolean ret = processor.stopRecord();
			if (callback != null){
				callback.onStatus(TransferState.STOPPED);
			}
			return ret;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Starts recording under the record directory with saveDir, marks the transfer active, reports
	 * STARTED, then sends command type 0.
	 */
	public void startTransfer(String saveDir) {
		File file = StorageUtils.getRecordDir();
		processor.startRecord(file, saveDir);
		connected = true;
		
		if (callback != null){
			callback.onStatus(TransferState.STARTED);
		}
		
		sendCommand(0);
	}
	
	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}
	
	public void setCallback(ServiceCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * The processor builds the command bytes and passes them to DataWriter.onSendData, which
	 * writes them only once outputStream is set.
	 */
	public void sendCommand(int type) {
		processor.sendCommand(type);
		Log.i("toco ", "spp");
	}
	
	/**
	 * Existing threads are cancelled, which closes the current socket, before a new ConnectThread
	 * starts; parsing starts at once, before the connection has finished.
	 */
	public void connect() {
		if(connectThread != null) {
			if(connectThread.isAlive())
				connectThread.cancel();
			connectThread = null;
		}
		if(readThread != null) {
			if(readThread.isAlive())
				readThread.cancel();
			readThread = null;
		}
		if(connectThread == null) {
			connectThread = new ConnectThread(device);
		}
		
		connectThread.start();
		
		if(processor != null)
			processor.startParsing();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		serviceBinder = new ServiceBinder(this);
		return serviceBinder;
	}

	@Override
	public void onCreate() {
		processor = new DataProcessor();
		dataWriter = new DataWriter();
		processor.setListener(dataWriter);
		processor.init();
		
		// Bound to the main looper, so status 1111 and the start of ReadThread happen on the main
		// thread.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Socket connected: start reading from it
				if(msg.what == 10) {
					if(callback != null)
						callback.onStatus(1111);
					
					running = true;
					readThread = new ReadThread();
					readThread.start();
				}
			}
		};
		
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// ConnectThread uses this adapter to cancel discovery; it is skipped when null.
		adapter = manager.getAdapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The timer is reset and the threads stopped before the processor is released, so no
		// thread feeds a released processor.
		resetTimer();
		stopThreads();
		
		if(processor != null) {
			processor.release();
			processor = null;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding stops the threads and closes the socket; the processor lives on until
		// onDestroy.
		stopThreads();
		return super.onUnbind(intent);
	}

}
