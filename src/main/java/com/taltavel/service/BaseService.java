/*
 * Base Android service that declares the callback interface through which subclasses report status
 * codes, parsed packets and sample arrays. Its own onBind returns null, so binding is left to
 * subclasses.
 */
package com.taltavel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import model.DataPacket;

public class BaseService extends Service {
	public boolean started = false;
	private boolean stateFlag = false;
	
	public interface ServiceCallback {
		void onStatus(int status);
		void onPacket(DataPacket packet);
		void onSamples(short[] samples);
	}

	public class BaseBinder extends Binder {

	}

	private final IBinder binder = new BaseBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
