/*
 * Runs at most one download thread, driven by start-command intents: the start action carries the
 * file URL and destination path as extras, and the stop action asks the running thread to pause. A
 * bound client gets the service through ServiceBinder and calls setHandler. The handler is
 * captured when the thread is built, so it must be set before the start intent arrives, or the
 * thread has nowhere to post its messages.
 */
package com.synoria.update;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class UpdateService extends Service {
	
	public static final String ACTION_START_UPDATE="com.synoria.apk.start.update";
	public static final String ACTION_STOP_UPDATE="com.synoria.apk.stop.update";
	public static final String FILEADDR = "com.synoria.update.fileaddr";
	public static final String DESTFILE = "com.synoria.update.destfile";
	
	private static final String TAG="UpdateService";
	private UpdateThread updateThread;
	private Handler mHandler;

	Binder serviceBinder = new ServiceBinder();
	public class ServiceBinder extends Binder{
		public UpdateService getService(){
			return UpdateService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "service onCreate");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		if(intent!=null){
			// Uses the state shared by all UpdateThread instances, so a start action is ignored
			// while any download is running.
			if(intent.getAction().equals(ACTION_START_UPDATE)&&UpdateThread.getCurState() != UpdateThread.STATE_START){
				String fileAddr = intent.getStringExtra(FILEADDR);
				String destFile = intent.getStringExtra(DESTFILE);
				// When either extra is missing, nothing starts and the state is left unchanged.
				if (fileAddr!=null && destFile!=null) {
					updateThread = new UpdateThread(mHandler,fileAddr,destFile);
					UpdateThread.setCurState(UpdateThread.STATE_START); // a second start command now finds it started
					updateThread.start();
				}
			}else if(intent.getAction().equals(ACTION_STOP_UPDATE)){
				// Only flips the shared state; the running thread checks it before each read and
				// leaves its loop.
				UpdateThread.setCurState(UpdateThread.STATE_PAUSE);
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "service onbind");
		return serviceBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "service onUnbind");
		return super.onUnbind(intent);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "service onDestroy");
	}
	/**
	 * Affects only threads created after this call, since each UpdateThread keeps its own
	 * reference.
	 */
	public void setHandler(Handler handler){
		mHandler = handler;
		if(handler!=null){
			Log.d(TAG, "UpdateService:handler");
		}
	}

}
