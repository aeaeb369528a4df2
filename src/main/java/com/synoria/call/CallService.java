/*
 * Runs a foreground service that watches the phone's call state and reports it to one registered
 * CallInterface listener. Binding starts call-state listening and a launch notification.
 * Unbinding, unregistering, the stop action and destruction each turn both off and null the
 * telephony manager, which registStatusListener then fetches again. Callers stamp pause and
 * outgoing-call times in elapsed realtime through startService actions, and a ring stamps the
 * outgoing field. When a call goes off-hook, those stamps and bSupportPhoneUtils decide whether to
 * bring the app forward and turn the speaker on, which a later hang-up turns back off.
 */
package com.synoria.call;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.synoria.Synoria;
import com.synoria.worldlist.MainActivity;

/**
 * 电话状态监听服务
 */
public class CallService extends Service implements CallInterface {
	
	private final static String TAG = "CallService";	// Log打印用

	/**
	 * Half-width in milliseconds of the window around the last pause inside which a ring or
	 * outgoing call must fall for the off-hook handling to apply.
	 */
	private static final int AVAILABLE_TIME = 1000;	
	
	/*公有数值*/
	public static final String ONPAUSE_ACTION = "com.synoria.call.pause"; 
	/**
	 * Matched in onStartCommand: the pause action stamps mPauseTime, the outgoing action stamps
	 * mRingOrOutgoingTime, and the stop action tears down and stops the service.
	 */
	public static final String OUTGOING_CALL_ACTION = "com.synoria.call.startcall"; 
	public static final String STOP_ACTION = "com.synoria.call.stop";	
	
	public static final int UPDATE_CALL_ACTIVE= 1 ;
	public static final int UPDATE_PHONE_HANGUP= 2 ;
	public static final int SET_SPEAKER_ON = 3;
	public static final int SET_SPEAKER_OFF = 4;
	
	private static boolean D = true;	// 打印开关
	
	private CallInterface.RadioStatusChangeListener mStatusListener = null;
	private ServiceBinder serviceBinder = new ServiceBinder();	// 存取器
	
	private MyPhoneListener mPhoneListener = null;	// 电话监听器
	private TelephonyManager mTpManager = null;	// 电话管理器
	
	private String phoneNumber = null;	// 电话号码
	private long mRingOrOutgoingTime = 0;	// 响铃或拨出的时间点
	/**
	 * With both stamps at their reset values the off-hook difference is 0 - 2000 = -2000, outside
	 * the ±1000 window, so a call with no fresh stamps triggers nothing.
	 */
	private long mPauseTime = 2000;	// 最近一次voipapp暂停的时间点，默认大于AVAILABLE_TIME
	/**
	 * Set only after SET_SPEAKER_ON is sent; the next idle state sends SET_SPEAKER_OFF and clears
	 * it.
	 */
	private boolean bNeedRecoverSpeaker = false;	// 是否需要还原扬声器模式标记 
	/**
	 * Gates the hang-up and call-active reports from the phone listener as well as the
	 * bring-forward and speaker steps; onCreate and onBind both set it false.
	 */
	private boolean bSupportPhoneUtils = false;	 
	
	@Override
	/**
	 * 在建立service时调用
	 */
	public void onCreate() {
		super.onCreate();
		
		if (D)
			Log.v(TAG, "onCreate");
		// 初始化
		mRingOrOutgoingTime = 0;
		// The listener is created here but is only registered with the telephony manager in onBind
		// or registStatusListener.
		mPauseTime = 2000;
		//创建电话管理器
		mTpManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		//创建电话监听器
		mPhoneListener = new MyPhoneListener();		
		bSupportPhoneUtils = false;
		Log.d(TAG, "bSupportPhoneUtils: " + bSupportPhoneUtils);
	}

	@Override
	/**
	 * 只有第一次调用bindService()时调用。应用程序只管调用Context.bindService()，而不管实现细节。
	 */
	public IBinder onBind(Intent intent) {
		if (D)
			Log.v(TAG, "onBind");
		// 初始化
		mRingOrOutgoingTime = 0;
		mPauseTime = 2000;
		// 设置监听消息
		mTpManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mTpManager != null && mPhoneListener != null) 
			mTpManager.listen(mPhoneListener, 
						  PhoneStateListener.LISTEN_CALL_STATE);		
		// 启动主程序
		Intent it = new Intent();
		// This check and the split below expect a non-null packagename extra; worldlist opens
		// MainActivity and any other value opens Synoria.
		if (intent.getStringExtra("packagename").equals("worldlist"))
			it.setClass(CallService.this, MainActivity.class);
		else
			it.setClass(CallService.this, Synoria.class);
		it.setAction(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 
						0, 
						it, 
						0x0);

		// 设置消息框内容
		String tickerText = "synoria is running";
		String text = "Running. Tap to open.";
		Notification notification = new Notification();
		notification.icon = intent.getIntExtra("statusbaricon", 0);			// 设置图标
		notification.when = 0; 											// 设置显示的时间
		String title = intent.getStringExtra("appname");					// 设置标题
		String pkgName = intent.getStringExtra("packagename");				// 获取软件包名字
		String []tArr = pkgName.split("\\.");
		// Chinese texts are used for worldlist or when the fourth dot-separated part is chinese,
		// e.g. a.b.c.chinese splits into four parts with tArr[3] equal to chinese.
		if (intent.getStringExtra("packagename").equals("worldlist") || (tArr.length >= 4 && tArr[3].equals("chinese"))) { 
			bSupportPhoneUtils = false;
			tickerText = "erlinyou旅图正在运行";
			text = "正在运行, 点击打开.";
		}
		notification.tickerText = tickerText;								// 设置信息文字
		notification.setLatestEventInfo(this, title, text, contentIntent);

		startForeground(1, notification);	// 绑定前台Service，会启动notification
		
		return serviceBinder;
	}

	@Override
	/**
	 * Context.bindService()调用的最后一次断开
	 */
	public boolean onUnbind(Intent intent) {
		if (D)
			Log.v(TAG, "onUnbind");
		// 初始化
		mRingOrOutgoingTime = 0;
		mPauseTime = 2000;
		// 解除前台service的绑定
		stopForeground(true);
		// 取消电话监听
		if(mTpManager != null && mPhoneListener != null) {
        	mTpManager.listen(mPhoneListener, 
        					  PhoneStateListener.LISTEN_NONE);
        	// onBind and registStatusListener listen again.
        	mTpManager = null;
		}
		return super.onUnbind(intent);
	}
	
	@Override
	/**
	 * 系统在每次service启动后，会回调这个方法。
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The default start result is returned on every path; a null intent or action returns it
		// without doing anything else.
		int result = super.onStartCommand(intent, flags, startId);
		
		if(null == intent)
			return result;
		
		/* 接收到相关动作 */
		String action = intent.getAction();
		if(null == action)
			return result;
		
		// 接收到暂停时间
		if(action.equals(ONPAUSE_ACTION)) {
			// Elapsed realtime keeps this stamp on the same clock as the ring and outgoing stamps,
			// so wall-clock changes do not shift their difference.
			mPauseTime = SystemClock.elapsedRealtime();
			Log.i(TAG, "set pausetime = " + mPauseTime);
		}
		// 接收到拨叫时间
		else if(intent.getAction().equals(OUTGOING_CALL_ACTION)) {
			mRingOrOutgoingTime = SystemClock.elapsedRealtime();
			Log.i(TAG, "set outgoingtime = " + mRingOrOutgoingTime);
		}
		else if(intent.getAction().equals(STOP_ACTION)) {
			Log.i(TAG, "stop service");
			
			// 解除前台service的绑定
			stopForeground(true);	
			// 取消电话监听
			if(mTpManager != null && mPhoneListener != null) {
	        	mTpManager.listen(mPhoneListener, 
	        					  PhoneStateListener.LISTEN_NONE);
	        	mTpManager = null;
			}
			// 终止服务
			stopSelf();
		}
		else
			Log.i(TAG, "onStartCommand: do nothing");
		
		return result;
	}
	
	@Override
	/**
	 * Service对象销毁之前的最后回调
	 */
	public void onDestroy() {
		super.onDestroy();

		if (D)
			Log.v(TAG, "onDestroy");
		// 解除前台service的绑定
		stopForeground(true);
		// 取消电话监听
		if(mTpManager != null && mPhoneListener != null) {
        	mTpManager.listen(mPhoneListener, 
        					  PhoneStateListener.LISTEN_NONE);
        	mTpManager = null;
		}
	}

	
	@Override
	// CallInterface
	public void registStatusListener(
			CallInterface.RadioStatusChangeListener listener) {
		Log.i(TAG, "registStatusListener");
		this.mStatusListener = listener;
		if (mTpManager == null) { // listening stopped at the last unregistration or unbinding
			mTpManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mTpManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// A call that is already off-hook at registration would produce no state change, so the
		// listener is told at once; unlike the phone listener, this report ignores
		// bSupportPhoneUtils.
		if(mTpManager != null && this.mStatusListener != null && mTpManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
			Log.i(TAG, "onStatusChange: 1");
			this.mStatusListener.onStatusChange(UPDATE_CALL_ACTIVE);
		}
	}
	
	@Override
	// CallInterface
	public void unRegistStatusListener() {
		Log.i(TAG, "unRegistStatusListener");
		// Dropping the listener also ends the notification and call-state listening, as onUnbind
		// does; registStatusListener restarts listening but not the notification.
		this.mStatusListener = null;
		
		// 初始化
		mRingOrOutgoingTime = 0;
		mPauseTime = 2000;
		// 解除前台service的绑定
		stopForeground(true);
		// 取消电话监听
		if(mTpManager != null && mPhoneListener != null) {
        	mTpManager.listen(mPhoneListener, 
        					  PhoneStateListener.LISTEN_NONE);
        	mTpManager = null;
		}
	}
	
	public String getPhoneNumber() {
		Log.i(TAG, "getPhoneNumber");
		// Holds the number from the last ringing state, or an empty string before any ring;
		// outgoing calls do not update it.
		return phoneNumber != null?phoneNumber:"";
	}
	
	public void placeActivityTop(){
		Log.d(TAG, "placeActivityTop");

		// Blocks the calling thread for one second before launching; FLAG_ACTIVITY_NEW_TASK is
		// needed because the start comes from a Service context rather than an Activity.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Intent i = new Intent(getApplicationContext(), Synoria.class);  
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		this.startActivity(i);
	}
	
	/**
	 * Ringing records the number and time, off-hook checks the time window, and idle reports the
	 * hang-up and restores the speaker.
	 */
	private class MyPhoneListener extends PhoneStateListener{

		@Override
		// PhoneStateListener
		public void onCallStateChanged(int state, String incomingNumber) {
	        switch (state) {
	            case TelephonyManager.CALL_STATE_IDLE:
                	Log.i(TAG, "Hangup");
                	if(mStatusListener != null) {
                		if(bSupportPhoneUtils) {
	                    	Log.i(TAG, "onStatusChange: 2");
	        				mStatusListener.onStatusChange(UPDATE_PHONE_HANGUP);
                		}
        			}
                		
            		// Runs whatever bSupportPhoneUtils is, so a speaker turned on during the call
            		// is turned back off at hang-up.
            		if(bNeedRecoverSpeaker) {
            			Log.i(TAG, "onStatusChange: 4");
            			mStatusListener.onStatusChange(SET_SPEAKER_OFF);
            			bNeedRecoverSpeaker = false;
            		}
                	break; 
	            case TelephonyManager.CALL_STATE_RINGING:
	            	Log.i(TAG, "set ringtime: " + incomingNumber);
	            	phoneNumber = incomingNumber;
	            	mRingOrOutgoingTime = SystemClock.elapsedRealtime();
	            	break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
	            	Log.i(TAG, "Accept");
	            	if(mStatusListener != null)
            			if(bSupportPhoneUtils){
    	            		Log.i(TAG, "onStatusChange: 1");
        					mStatusListener.onStatusChange(UPDATE_CALL_ACTIVE);
            			}
                	
                	// A pause stamped at 50000 ms and a ring at 50600 ms give t = 600, which is
                	// inside the window; a ring at 50000 and a pause at 51500 give -1500, which is
                	// outside.
                	long t = mRingOrOutgoingTime - mPauseTime;
                	Log.i(TAG, "Accept: ringOrOutgoingTime - pauseTime = " + t);
                	// 条件符合
                	if(t < AVAILABLE_TIME && t > -AVAILABLE_TIME) {
                		// 置顶
                		if(bSupportPhoneUtils) {
                			placeActivityTop();
                			// 切换扬声器
	                		if(mStatusListener != null) {
	                			Log.i(TAG, "onStatusChange: 3");
	                			mStatusListener.onStatusChange(SET_SPEAKER_ON);
	                			bNeedRecoverSpeaker = true;
	                		}
                		}
                	}
                	// 初始化吧
                	mRingOrOutgoingTime = 0;
                	// Resetting after every off-hook means a later call needs fresh stamps to
                	// qualify.
                	mPauseTime = 2000;
	            	break;
	            default:
	            	Log.i(TAG, "the state number is" + state);
	            	break;
	        } 
		}
	}
	
	/**
	 * Returned from onBind so that clients in the same process can reach this instance and call
	 * registStatusListener.
	 */
	public class ServiceBinder extends Binder {
		public CallService getService() {
			return CallService.this;
		}
	}	
}
