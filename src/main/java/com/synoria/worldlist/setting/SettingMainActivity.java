/*
 * Builds a settings screen whose list rows open an about page, a share chooser, an app-store
 * rating picker, a recommendation page, feedback, an attendance lookup and an update check. The
 * attendance lookup runs a server request on a background thread and reports failure through
 * handler as a toast. The update check goes through UpdateManager, whose listener posts its
 * outcome to updateHandler; accepting the new-version dialog binds UpdateService, which is given
 * updateHandler and then started. Its download messages drive a notification and finally unbind,
 * stop the service and install the APK. pName is filled in onCreate and must be loaded before the
 * store checks can tell which stores are installed.
 */
package com.synoria.worldlist.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.Utils;
import com.synoria.my.chinese.R;
import com.synoria.update.UpdateManager;
import com.synoria.update.UpdateService;
import com.synoria.update.UpdateThread;
import com.synoria.worldlist.MainActivity;
import com.synoria.worldlist.ServerConnection;
import com.synoria.worldlist.vo.WorldActivityVo;
import com.synoria.WebpageActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingMainActivity extends Activity {
    private Activity mActivity = this;

	/**
	 * Snapshot of installed package names, refilled by loadPackagename on each onCreate; it is
	 * static so the static isAvilible can read it.
	 */
	static List<String> pName=new ArrayList<String>();
	/**
	 * StoreName, StoreId and StoreUrl are parallel arrays indexed by the picker choice, so all
	 * three must keep the same length and order.
	 */
	public static String StoreName[]={"360手机助手","百度手机助手","豌豆荚","应用宝"};
	public static String StoreId[]={"com.qihoo.appstore","com.baidu.appsearch","com.wandoujia.phoenix2","com.tencent.android.qqdownloader"};
	public static String StoreUrl[]={"http://mapp.360.cn/d","http://m.baidu.com/app","http://m.wandoujia.com/","http://a.app.qq.com/o/simple.jsp?pkgname=com.tencent.android.qqdownloader"};
    /**
     * Tracks whether serviceConnection is bound; it is set in startUpdate and cleared on download
     * finish or error, so unbindService is called at most once per bind.
     */
    static private boolean isServiceRun = false;
	/**
	 * These codes share updateHandler's switch with UpdateThread's download codes, so their values
	 * must not collide with those.
	 */
	private static final int MSG_UPDATE_CHECK_FINISH = 200;
    private static final int MSG_UPDATE_RETURN_ERROR = 201;
	static private final String TAG = "SettingMainActivity";
	private UpdateService myService = null;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	/**
	 * fileAddr and fileName are set by the update listener before MSG_UPDATE_CHECK_FINISH is sent,
	 * and are read when the service connects and when the finished file is installed.
	 */
	private String fileAddr = null;
	private String fileName = null;
    private String fileDescription;
	/**
	 * Non-null doubles as a busy flag: checkNewVersion refuses to start while it is set, and every
	 * finishing path resets it to null.
	 */
	ProgressDialog mProgressDialogApk = null;
	
	ProgressDialog mLoadingDialog;
	PackageManager  pm;
	ListView lv;
	SimpleAdapter adapter; 
	ArrayList<HashMap<String, Object>> items=new ArrayList<HashMap<String,Object>>();
	int num=0x43;
	/**
	 * Receives only failure messages from runnable and shows the "failtips" bundle text as a toast
	 * on the main thread.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data=msg.getData();
			String failtips=data.getString("failtips");
			showtoast(failtips);
		}
	};
	/**
	 * Runs off the UI thread; the literal "fail" is the failure marker returned by
	 * ServerConnection.connect, and any other response goes unparsed to attendActivity.
	 */
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			String uri=Utils.serverHost + "worldActivity!isAttend";
			WorldActivityVo vo = new WorldActivityVo();
			vo.setDeviceid(Utils.getDeviceID(SettingMainActivity.this));
			String result=ServerConnection.connect(uri, vo);
			if (result.equals("fail")) {
				Message msg=new Message();
				Bundle data=new Bundle();
				data.putString("failtips", "连接失败，请检查您的网络！");
				msg.setData(data);
				mLoadingDialog.cancel();
				handler.sendMessage(msg);
			}else {
			   attendActivity(result);
			   mLoadingDialog.cancel();
			}
			
		}
	};
	/**
	 * Handles both UpdateThread download messages, which reach it through myService.setHandler,
	 * and the two check results posted by the update listener; it runs on the main thread, so it
	 * can touch dialogs and notifications.
	 */
	private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UpdateThread.MSG_DOWNLOAD_START:
                {
                		// A fresh notification is posted under id 101; every later case updates or
                		// cancels the same id, so the ids must stay in step.
                		updateNotification = new Notification();
    					updateIntent = new Intent(mActivity, MainActivity.class);
    					updateIntent.setAction(Intent.ACTION_MAIN);
    					updateIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    					updatePendingIntent = PendingIntent.getActivity(mActivity, 0, updateIntent, 0);
    					updateNotification.icon = R.drawable.icon;
    					updateNotification.tickerText = "开始下载";
    					updateNotification.setLatestEventInfo(mActivity, "正在下载", "下载进度- 0%", updatePendingIntent);
    					updateNotificationManager.notify(101, updateNotification);
                }
                    break;
                case UpdateThread.MSG_DOWNLOAD_FINISH:
                {
                		Log.d(TAG, "receive_MSG_DOWNLOAD_FINISH");
                		mProgressDialogApk = null;
                		updateNotificationManager.cancel(101);
                		// unbindService throws IllegalArgumentException for a connection that is
                		// not bound, so the flag guards the call.
                		if (isServiceRun) {
                			unbindService(serviceConnection);
	    					isServiceRun = false;
	    				}
	    				stopService(new Intent(mActivity, UpdateService.class));
                		// The path is built the same way as DESTFILE in onServiceConnected, so the
                		// installer finds the file where the service wrote it.
                		Utils.installApk(mActivity, Utils.getAppFolder(mActivity, mActivity.getPackageName()) + File.separator + fileName);
                }
                    break;
                case UpdateThread.MSG_DOWNLOAD_ERROR:
                {
                    	mProgressDialogApk = null;
                    	updateNotificationManager.cancel(101);
                    	if (isServiceRun) {
                			unbindService(serviceConnection);
	    					isServiceRun = false;
	    				}
                    	stopService(new Intent(mActivity, UpdateService.class));
                }
                	break;
                case UpdateThread.MSG_DOWNLOAD_UPDATE:
                {
                	Log.d(TAG, "receive_MSG_DOWNLOAD_UPDATE");
                	// arg1 and arg2 are shown as "first/second" sizes; for example 3072 and
                	// 3145728 give "3K/3.0M".
                	updateNotification.setLatestEventInfo(mActivity, "正在下载", "下载进度- " + formatSize(msg.arg1) + "/" + formatSize(msg.arg2), updatePendingIntent);
                	updateNotificationManager.notify(101, updateNotification);
                }
                	break;
                case MSG_UPDATE_CHECK_FINISH:
                {
                	Log.d(TAG, "MSG_CHECK_FINISH");
                	mProgressDialogApk.dismiss();
                	// arg1 0 means a newer version was found, and its description's '|' separators
                	// become line breaks; arg1 1 means the installed version is current.
                	if (msg.arg1 == 0) {
                        popDialog(fileDescription.replace("|", "\n"));
                    } else if (msg.arg1 == 1) {
                        mProgressDialogApk = null;
                        messageBox("您目前的版本已经是最新版!");
                    }
                }
                	break;
                case MSG_UPDATE_RETURN_ERROR:
                {
                	Log.d(TAG, "message_error");
                	mProgressDialogApk.dismiss();
                	mProgressDialogApk = null;
                	messageBox("无法连接到网络，请检查网络配置!");
                }
                	break;
                default:
                    break;
            }
        }
    };
	/**
	 * On connect, updateHandler is registered before startService, so the first download message
	 * has a handler to reach; the start intent carries the link and the same destination path used
	 * at install time.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myService = ((UpdateService.ServiceBinder) service).getService();
            myService.setHandler(updateHandler);
            Intent bindIntent = new Intent(mActivity, UpdateService.class);
            bindIntent.setAction(UpdateService.ACTION_START_UPDATE);
            bindIntent.putExtra(UpdateService.FILEADDR, fileAddr);
            bindIntent.putExtra(UpdateService.DESTFILE, Utils.getAppFolder(mActivity, mActivity.getPackageName()) + File.separator + fileName);
            startService(bindIntent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	Log.d(TAG, "MainActivity_onServiceDisconnected");
            myService = null;
        }
    };
	/**
	 * Non-cancelable spinner shown while runnable runs; runnable cancels it on both outcomes,
	 * which keeps further taps out until the lookup ends.
	 */
	public void showLoadingDialog(){
		mLoadingDialog = new ProgressDialog(SettingMainActivity.this);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setMessage("加载中...");
		mLoadingDialog.setIndeterminate(false);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show();
		mLoadingDialog.setCanceledOnTouchOutside(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main_activity);
		loadPackagename(this);
		lv = (ListView) findViewById(R.id.setting_main_listview);
		lv.setBackgroundColor(Color.WHITE);
		TextView tv = (TextView)findViewById(R.id.settingHeadTitle);
		tv.setText("更多");	
		// Row order must match the case numbers in onItemClick, because position 0 is "关于",
		// position 6 is the update check, and so on; reordering titles requires updating the
		// switch.
		String [] titles={"关于","分享","给个好评", "应用推荐","反馈","Activity","检查更新"};
		for (int j=0;j<titles.length;j++) {
			HashMap<String, Object>  map=new HashMap<String, Object>();	
			map.put("title",titles[j]);
			items.add(map);
		}	
		
		adapter=new SimpleAdapter(this, items, R.layout.setting_list_item, new String[]{"title"}, new int[]{R.id.SettingMainTextView});
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				switch (position) {
				case 0:
					intent.putExtra("url", "http://service.example/appAbout/about.jsp");
					intent.putExtra("headTitle", "关于");
					intent.setClass(SettingMainActivity.this, WebpageActivity.class);
					startActivity(intent);
					break;
				case 1:
					Intent shareIntent = new Intent(Intent.ACTION_SEND);            
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "【精彩旅图世界旅游导航地图】境外出游必备工具。零流量离线中文导航，更为小伙伴提供当地地铁线路图、旅游攻略、著名景点详细信息。马上下载：http://service.example/share/share.jsp");
					startActivity(Intent.createChooser(shareIntent,getTitle()));
					break;
				case 2:
					// Rating passes a fixed package name to the store picker rather than
					// getPackageName().
					ChoosePlatform("com.synoria.worldlist");
					break;
				case 3:
					intent.setData(Uri.parse("http://service.example/AppRecommend/recommend.jsp"));
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					break;
				case 4:
					intent.setClass(SettingMainActivity.this, FeedbackActivity.class);
					startActivity(intent);
					break;
				case 5:
					showLoadingDialog();  
					// A new thread is started per tap; the non-cancelable loading dialog stops a
					// second tap from starting another one.
					new Thread(runnable).start();
					break;
				case 6:
					checkNewVersion();
					break;
				default:
					break;
				}
			}

		});
		
		final ImageButton returnButton = (ImageButton) findViewById(R.id.setting_main_head_return_Button);
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only swaps the background colour on press, release and move, and returns false so the
		// click listener still receives the event and calls finish.
		returnButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					returnButton.setBackgroundResource(R.color.dark_blue);
					break;
				case MotionEvent.ACTION_UP:
					returnButton.setBackgroundResource(R.color.blue);
					break;
				case MotionEvent.ACTION_MOVE:
					returnButton.setBackgroundResource(R.color.blue);
					break;
				default:
					break;
				}
				return false;
			}
		});
		
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
   	// The menu key closes this screen, and the event is still passed on to super.
   	if (keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
		}
    	
		return super.onKeyDown(keyCode, event);
	}
    /**
     * An "itype" of "alreadyattend" opens MyAttendInfoActivity with the username, recommendeduser
     * and location fields; any other value opens SynoriaActivity with the device id. A missing key
     * or malformed JSON throws JSONException, which is swallowed, so nothing opens.
     */
    public void attendActivity(String result){
    	try {
			JSONObject jo=new JSONObject(result);
			String attend=jo.getString("itype");
			if (attend.equals("alreadyattend")) {
				Intent intent=new Intent();
				intent.putExtra("username",jo.getString("username"));
				intent.putExtra("recommendeduser", jo.getString("recommendeduser"));
				intent.putExtra("location",jo.getString("location"));
				intent.setClass(SettingMainActivity.this,MyAttendInfoActivity.class);
				startActivity(intent);
			}else {
				Intent intent=new Intent();
				intent.putExtra("deviceid", Utils.getDeviceID(SettingMainActivity.this));
	    		intent.setClass(SettingMainActivity.this,SynoriaActivity.class);
	    		startActivity(intent);
			}
		} catch (JSONException e) {
		}
    	
    }
    public void showtoast(String result){
    	Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }
    /**
     * c is the picker index. If that store's package is in the pName snapshot, a market details
     * URI is opened and restricted to that package with setPackage; otherwise a toast is shown and
     * the store's web page is opened. Exceptions, such as no matching activity, are printed and
     * ignored.
     */
    public void OpenAppStore(int c, String packageName)
	{
		if (isAvilible(StoreId[c]))
		{
			try
			{
				String url = "market://details?id=" + packageName;
				Intent intent = new Intent(
						Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent
						.setPackage(StoreId[c]);
				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Toast.makeText(SettingMainActivity.this, "您尚未安装"+StoreName[c]+"，请点击下载安装"+StoreName[c], Toast.LENGTH_LONG).show();
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUrl[c]));
				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
    public void ChoosePlatform(final String packagename)
	{
		// The items come from StoreName, so which is directly an index into the three parallel
		// store arrays.
		new AlertDialog.Builder(this)
				.setTitle("请选择平台")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(StoreName, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						OpenAppStore(which, packagename);
						dialog.cancel();
					}
				}).setNegativeButton("取消", null).show();
	}
    
    /**
     * Clears and refills pName with every installed package name; flag 0 requests no extra package
     * detail.
     */
    public void loadPackagename(Context context) {
		pName.clear();
		pm = context.getPackageManager();
		List<PackageInfo> list = pm.getInstalledPackages(0);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				String pkgName = list.get(i).packageName;
				Log.i("packageName-->>", pkgName);
				pName.add(pkgName);
			}
		}
	}

	/**
	 * A membership check against the last snapshot; it returns false before loadPackagename has
	 * run, and for stores installed since then.
	 */
	public static boolean isAvilible(String packageName) {
		return pName.contains(packageName);

	}

	/**
	 * The listener turns the refresh outcome into one message: a failed refresh or an unusable
	 * file name gives MSG_UPDATE_RETURN_ERROR, an available update gives MSG_UPDATE_CHECK_FINISH
	 * with arg1 0, and no update gives arg1 1.
	 */
	public void checkNewVersion() {
		// an update download is already running
		if (UpdateThread.getCurState() == UpdateThread.STATE_START || null != mProgressDialogApk) {
			Toast.makeText(mActivity, "正在下载更新", Toast.LENGTH_LONG).show();
			return ;
		}
		Log.d(TAG, "checkNewVersion");
		// The notification manager is obtained only here, so the download cases in updateHandler
		// depend on this method having run first.
		updateNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mProgressDialogApk = new ProgressDialog(mActivity);
		mProgressDialogApk.setProgress(0);
		mProgressDialogApk.setMessage("加载中...");
		mProgressDialogApk.setIndeterminate(false);
		mProgressDialogApk.setCancelable(true);
		mProgressDialogApk.show();
	
		UpdateManager.UpdateListener listener = new UpdateManager.UpdateListener() {

            @Override
            public void onRefreshFinished(boolean isUpdate) {
                Log.d(TAG, "onRefreshFinished: " + isUpdate);
                if (!isUpdate) {
                    updateHandler.sendMessage(updateHandler.obtainMessage(MSG_UPDATE_RETURN_ERROR));
                } else if (UpdateManager.isUpdateApp()) {
                    Log.d(TAG, "isUpdateApp is true");
                    fileAddr = UpdateManager.getDownloadLink();
                    fileName = UpdateManager.getDownloadFileName();
                    // fileName is later joined to the app folder, so names with directory parts
                    // are refused; for example "../x.apk" is reported with the same network-error
                    // toast.
                    if (!isPlainFileName(fileName)) {
                        updateHandler.sendMessage(updateHandler.obtainMessage(MSG_UPDATE_RETURN_ERROR));
                        return;
                    }
                    fileDescription = UpdateManager.getDescription();
                    Message msg = updateHandler.obtainMessage(MSG_UPDATE_CHECK_FINISH);
                    msg.arg1 = 0;
                    updateHandler.sendMessage(msg);
                } else {
                	Message msg = updateHandler.obtainMessage(MSG_UPDATE_CHECK_FINISH);
                	msg.arg1 = 1;
                	updateHandler.sendMessage(msg);
                }
            }
        };
        UpdateManager.refrushUpdateInfo("0", 0, 0, mActivity.getPackageName(), Utils.getDeviceID(mActivity),
                Utils.getVersionCode(mActivity), 0, mActivity, listener);
	}
	
	/**
	 * Non-cancelable dialog. Upgrade calls startUpdate and leaves mProgressDialogApk set until the
	 * download finishes or fails, which blocks new checks meanwhile. Cancel clears it so a later
	 * check is allowed.
	 */
	private void popDialog(String msg) {
		new AlertDialog.Builder(mActivity).setTitle("发现新版本").
		setIcon(R.drawable.icon).
		setMessage(msg).
		setCancelable(false).
		setPositiveButton("升级", new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int whichButton)
            {
                startUpdate();
                dialog.dismiss();
            }
        	}).
        setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
				mProgressDialogApk = null;
			}
		}).show();
	}
	
    /**
     * Binds only when no download thread is running and no bind is active; the flag is set at the
     * bind call rather than in the connection callback.
     */
    private void startUpdate() {
    	Log.d(TAG, "startUpdate");
		if(UpdateThread.getCurState() != UpdateThread.STATE_START && !isServiceRun) {
            bindService(new Intent(this, UpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            isServiceRun = true;
        } 
    }
    /**
     * For example, "app.apk" equals its own getName() and passes, while "dir/app.apk" yields
     * "app.apk" and fails; "." and ".." are rejected explicitly because getName returns them
     * unchanged.
     */
    private static boolean isPlainFileName(String name) {
    	return name != null && !name.equals(".") && !name.equals("..")
    			&& name.equals(new File(name).getName());
    }
    private void messageBox(String str)
	{
		Log.d(TAG, "toast");
		Toast.makeText(mActivity, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The thresholds are 2^10, 2^20 and 2^30. Bytes below 1024 are shown raw with "B", kilobytes
	 * with no decimals, and megabytes or gigabytes with one decimal. For example, 5242880 gives
	 * "5.0M". If the format call throws, a fixed unknown-size text is returned.
	 */
	private static String formatSize(long size) {
    	String result;
    	try
        {
	        DecimalFormat decimalformat = new DecimalFormat();
	        if (size < 1024)
	            result = String.valueOf(size) + "B";
	        else if (size < 1048576) {
	            decimalformat.applyPattern("0");
	            result = decimalformat.format(size / 1024.0) + "K";
	        } else if (size < 1073741824) {
	            decimalformat.applyPattern("0.0");
	            result = decimalformat.format(size / 1048576.0) + "M";
	        } else {
	            decimalformat.applyPattern("0.0");
	            result = decimalformat.format(size / 1073741824.0) + "G";
	        }
        } catch(IllegalArgumentException e) {
        	e.printStackTrace();
			result = "未知大小";
		}
        
        return result; 
    }
}
