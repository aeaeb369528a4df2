/*
 * Starts the navigation app by choosing a startup path from the variant flags in AppVersionInfo.
 * Before showing the map it makes sure the offline map data is present, either by downloading it
 * or by unzipping a saved archive on the splash layout. It then replaces the layout with a CTopWnd
 * view and feeds that view positions, compass angles, satellite lists, call state and purchase
 * results. Downloads, unzipping, expiry refreshes and GPS extrapolation run on helper classes or
 * threads that report back through Handlers, so views are only touched inside handleMessage.
 * mAppVerInfo is set first in startProject, and m_wTopWnd stays null until startNavigator.
 * onDestroy releases every listener and service and then ends the process.
 */
package com.synoria;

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
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.synoria.billing.AlipayBilling;
import com.synoria.billing.GooglePlayBilling;
import com.synoria.billing.IBilling;
import com.synoria.billing.UnionpayBilling;
import com.synoria.call.CallInterface;
import com.synoria.call.CallService;
import com.synoria.my.chinese.R;
import com.synoria.update.FileDownloader;
import com.synoria.update.UpdateManager;
import com.synoria.update.UpdateService;
import com.synoria.update.UpdateThread;
import com.synoria.worldlist.MainActivity;
import com.iflytek.asr.AsrService.CAsrManager;
import com.iflytek.tts.TtsService.Tts;
import com.tencent.stat.StatService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements GpsStatus.Listener so that onGpsStatusChanged receives satellite events once
 * startNavigator registers this activity with the LocationManager.
 */
public class Synoria extends Activity implements GpsStatus.Listener
{
	public static int enable = -1;
	public static int nFreq = 0;
	public static int nRssi = 0;
    //for set orientation manually
    public static boolean ROTATION=true;

    static
    {
        // Runs once when the class is loaded, so the library is in place before onCreate or any
        // CTopWnd call.
        System.loadLibrary("zorrogps");
    }

    /**
     * Package of the separate world-list app. onCreate checks whether it is installed, and
     * OpenAppStore asks a store for its details page.
     */
    private final String pgName="com.synoria.worldlist";
    private final static String TAG = "zorro";
    /**
     * Ten minutes, written as 10 × 60 × 1000 ms: the wait between failed expiry refreshes in the
     * checkExpires thread.
     */
    private static final long SLEEP_TIME = 10 * 60 * 1000l;
    /**
     * Posted to mDownloadHandler alongside the FileDownloader codes 1 to 5; 203 and 204 keep them
     * apart from those.
     */
    private final static int ACTION_START_DOWNLOAD = 203;
    private final static int ACTION_SHOW_ERRORDLG = 204;
    /**
     * Speech-recognition commands handled by mHandler on the UI thread: init takes a "path" bundle
     * string, start takes arg1.
     */
    public static final int MSG_ON_IFLYTEKASR_INIT = 210;
    public static final int MSG_ON_IFLYTEKASR_UNINIT = 211;
    public static final int MSG_ON_IFLYTEKASR_START = 212;
    public static final int MSG_ON_IFLYTEKASR_STOP = 213;
    /**
     * Trial lengths in days; onLocationChanged turns them into milliseconds past the first GPS
     * time.
     */
    public static final int TRIAL_DAYS_NAV = 30;
    public static final int TRIAL_DAYS_TRFCINFO = 30;

	private static String city = "";
	private static int CountryCode = 0;
	
	/**
	 * Handled only by mUnzipHandler. 200 and 201 are reused by MSG_UPDATE_CHECK_FINISH and
	 * MSG_UPDATE_RETURN_ERROR, which go to updateHandler instead, so the two handlers keep the
	 * meanings apart.
	 */
	private static final int MSG_ON_UNZIP_PROCESS = 200;
	private static final int MSG_ON_UNZIP_COMPLETED = 201;
	private static final int MSG_ON_UNZIP_FAILED = 202;
	
	/**
	 * Static, so the values survive activity re-creation, until System.exit in onDestroy ends the
	 * process. -1 in mFirstOrientationWhenStart means onResume has not captured it yet.
	 */
	private static int mLastOrientationWhenPause = -1;
	private static int mFirstOrientationWhenStart = -1;

    /**
     * Main map view. It is null until startNavigator and again after onDestroy; the expiry thread
     * loops only while it is non-null.
     */
    public CTopWnd m_wTopWnd = null;
    private LocationManager m_locationManager = null;
    private LocationClient mLocationClient = null;
    /**
     * Receives fixes from the LocationClient created by message 103. Only network-type fixes are
     * forwarded to CTopWnd, and only when there is no GPS fix.
     */
    private BDLocationListener myListener = new MyLocationListener();
    private SensorManager mSensorManager = null;
    private MySensorEventListener mySensorEventListener = new MySensorEventListener();

    /**
     * Created with the activity but started only by setState(true) in startNavigator. It is fed by
     * locationListener.onLocationChanged.
     */
    private GPSForecast mGpsForecast = new GPSForecast();
    /**
     * Set by every GPS (non-network) fix. It is cleared when a provider goes out of service or is
     * disabled, or when three seconds pass without a fix. While true, network fixes are ignored.
     */
    private boolean bGPSValid = false;

    /**
     * Last accepted heading in degrees, 0 up to below 360, adjusted for display rotation. Network
     * fixes carry it as their bearing because they have none of their own.
     */
    private float fCompassAngle = 0.0f;

    /**
     * Set first in startProject; almost every later step reads variant flags and data paths from
     * it. After startWorldSplash it stays null until the second button calls startProject.
     */
    private AppVersionInfo mAppVerInfo = null;
    
    private RelativeLayout mSplash = null;
    private TextView mTextViewInfo = null;
	private TextView mTextViewProcess = null;
	
    private ProgressBar mProgressBar = null;
    private ImageView mBtnDownload = null;
    private View mDownloadBtnView = null;
    private TextView promptTextView = null;

    private View mBackgroundView = null;
    /**
     * -1 also blocks repeated taps while a connect or pause is in progress. mDownloadHandler sets
     * it back to 0 or 1 when the downloader reports.
     */
    private int mDownloadButtonState = 0; //0 start, 1 pause, -1 none
    /**
     * Megabytes unpacked so far. UnzipThread writes it and mUnzipHandler reads it when
     * MSG_ON_UNZIP_PROCESS arrives.
     */
    private int mUnzipProcess = 0;
    /**
     * Total download size as "whole.tenth" megabyte text, built on MSG_DOWNLOAD_START and shown
     * after the running size.
     */
    private String mMaxSizeMB = "0";

    /**
     * Set when the user taps download before update info has arrived. updateListener clears it and
     * starts the download once the info comes in.
     */
    private boolean mIsDelayDownload = false;
    private boolean mHasGetedUpdateInfo = false;
    private boolean mIsDownloadUI = false; // whether the download UI is shown

    /**
     * Created anew by each startDownload. It is also used to pause from the splash tap and to stop
     * from the Back-key dialog and the disk-space check.
     */
    private FileDownloader mFileDownloader = null;

    private static final int UNZIP_BUFFER_SIZE = 1024;

    /**
     * True while a download or unzip runs, so onKeyDown asks before leaving. The finish,
     * unzip-complete and unzip-failed paths clear it.
     */
    private boolean mDoExitTip = false; // along with activity's onKeyDown

    /**
     * Alias of this, so that anonymous listeners and threads can reach the activity without
     * Synoria.this.
     */
    private Activity mActivity = this;
    /**
     * Current payment channel. GooglePlayBilling is made in startNavigator and the others in
     * message 700. The Chinese variants release it after each result, so the next purchase builds
     * a fresh helper.
     */
    private IBilling mBillingHelper = null;
	private final static int MAX_PRODUCTS_COUNT = 10;
    /**
     * Indexed by product ID, 0 to 9. An entry is set when billing result 3 reports that ID, and
     * messages 701 and 702 consume only IDs flagged here.
     */
    private boolean[] mConsumableProducts = new boolean[MAX_PRODUCTS_COUNT];
    /**
     * Driven only from mHandler messages 210 to 213, so init, start, stop and uninit all run on
     * the UI thread in the order they were posted.
     */
    private CAsrManager mIflytekAsr = new CAsrManager();
    
    /**
     * Receives the first update-info request made in startChineseVer. Failure becomes a blocking
     * error dialog. Success records that info is ready and fires a download the user already asked
     * for.
     */
    private UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener()
    {
        @Override
        public void onRefreshFinished(boolean success)
        {
            if (!success)
            {
                 // Routed through mDownloadHandler so that the dialog is built inside
                 // handleMessage rather than in the listener callback.
                 Message msg = mDownloadHandler.obtainMessage(ACTION_SHOW_ERRORDLG) ;
                 msg.obj = "连接服务器失败, 请检查网络连接!";
                 mDownloadHandler.sendMessage(msg);
            }
            else
            {
                mHasGetedUpdateInfo = true;
                if (mIsDelayDownload)
                {
                    mIsDelayDownload = false;
                    mDownloadHandler.sendEmptyMessage(ACTION_START_DOWNLOAD);
                }
            }
        }  
    };
	
	/**
	 * Given to CTopWnd by SetSynoriaHandler in startNavigator. It turns its messages into toasts,
	 * dialogs, a network-location start, update checks, speech-recognition calls and purchases on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg){
          final Activity act = mActivity;
          String content = null;
          String title = null;
          boolean hasCancel = false;
          int option = 0;
              switch(msg.what){

              //show toast message
              case 101:
                  Bundle bundle = msg.getData();
                  if(bundle != null){
                      content = bundle.getString("toasttext");
                      Toast.makeText(act, content, Toast.LENGTH_SHORT).show();
                  }
              
                  break;
                  
               //show dialog
              case 102:
                  bundle = msg.getData();
                  if(bundle != null){
                      title = bundle.getString("title");
                      content = bundle.getString("message");
                      hasCancel = bundle.getBoolean("hasCancel");
                      option = bundle.getInt("option");

                      Utils.showDialog(act, title,content,hasCancel,option);
                  }
              
                  break;
               // Starts the network-location sources: the platform network provider at 5 s, then
               // the LocationClient. Exceptions from requestLocationUpdates are swallowed so that
               // the second source still starts.
               case 103:
                  if (m_locationManager != null)
                  {
                      try
                      {
                          m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                           5000, 0, locationListener);
                      }
                      catch (Exception e)
                      {
                      }
                  }
                  // The client's GPS, address and POI results are switched off and its cache is
                  // disabled. A 5000 ms scan span makes it report periodically, matching the 5 s
                  // of the platform request.
                  mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
                  mLocationClient.registerLocationListener( myListener );    //注册监听函数
                  LocationClientOption clientOption = new LocationClientOption();
                  clientOption.setOpenGps(false);//是否打开GPS
                  clientOption.setAddrType("no");//不返回地址信息
                  clientOption.setCoorType("gcj02");
                  clientOption.setScanSpan(5000);//设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
                  clientOption.disableCache(true);
                  clientOption.setPoiNumber(0);//最多返回POI个数
                  clientOption.setPoiDistance(0f);//poi查询距离
                  clientOption.setPoiExtraInfo(false);//是否需要POI的电话和地址等详细信息
                  mLocationClient.setLocOption(clientOption);
                  mLocationClient.start();
                  break;
                // Runs checkNewVersion, which ignores the request while a check dialog or an
                // update download is already active.
                case MSG_CHECK_UPDATE:
                {
        			checkNewVersion();
                	break;
                }
                
                // Loads the engine from the path in the bundle and clears CTopWnd's loading flag.
                // The engine is resumed only when a dictionary type other than -1 is set.
                case MSG_ON_IFLYTEKASR_INIT:
                {
                     bundle = msg.getData();                 
                     String path = bundle.getString("path");
                           
                     mIflytekAsr.InitASR(path);
                     m_wTopWnd.setIsASRLoading(false);
                     if (m_wTopWnd.getAsrDicType() == -1)
                         break;
                     
                     m_wTopWnd.ResumeAsr();
                     
                     break;
                }
                
                 case MSG_ON_IFLYTEKASR_UNINIT:
                 {
                     mIflytekAsr.UninitASR();
                     break;
                 }
                case MSG_ON_IFLYTEKASR_START:
                {
                     mIflytekAsr.StartASR(msg.arg1);
                     break;
                }
                 case MSG_ON_IFLYTEKASR_STOP:
                 {
                      mIflytekAsr.StopASR();
                      break;
                 }
                // With arg2 of 0 the existing helper is reused, normally GooglePlayBilling from
                // startNavigator. With 1 a new AlipayBilling is always built and given the fee
                // string from msg.obj before buy.
                case 700: // buy a product; arg2 selects the billing channel
                {
                    if (msg.arg2 == 0)
                    {
                        if (mBillingHelper != null)
                            mBillingHelper.buy(msg.arg1);
                    }
                    else if (msg.arg2 == 1)
                    {
                        mBillingHelper = new AlipayBilling();
                        mBillingHelper.init(mActivity, mBillingResult);
                        Intent data = new Intent();
                        data.putExtra("product_totalfee", (String) msg.obj);
                        mBillingHelper.onMessage(data);
                        mBillingHelper.buy(msg.arg1);
                    }
                    else if (msg.arg2 == 2)
                    {
                        // With arg2 of 2 a UnionpayBilling is built and handed the device ID only
                        // when no helper exists. If a helper is still held, the message does
                        // nothing.
                        if (mBillingHelper == null)
                        {
                            mBillingHelper = new UnionpayBilling();
                            mBillingHelper.init(mActivity, mBillingResult);
                            Intent data = new Intent();
                            data.putExtra("deviceid", CTopWnd.getDeviceIDOrSdCardID(mActivity,mAppVerInfo.isCnSdCardVer()));
                            mBillingHelper.onMessage(data);
                            mBillingHelper.buy(msg.arg1);
                        }
                    }
                    break;
                }
                // Only IDs flagged in mConsumableProducts are consumed, so a consume follows a
                // result-3 message for that product within this run.
                case 701: // consume purchased items 1 and 2
                {
                    if (mBillingHelper != null)
                    {
                        if (mConsumableProducts[1])
                            mBillingHelper.consume(1);
                        if (mConsumableProducts[2])
                            mBillingHelper.consume(2);
                    }
                    break;
                }
                case 702: // consume purchased item 4
                {
                    if (mBillingHelper != null && mConsumableProducts[4])
                        mBillingHelper.consume(4);
                    break;
                }    
              default:

                   break;
              }
      }
    };



	/**
	 * elapsedRealtime of the last GPS fix. onGpsStatusChanged treats a gap of more than 3000 ms as
	 * a lost fix.
	 */
	private long mLastGPSUpdateTime = 0;

    /**
     * Cleared after the first GPS fix with a non-zero time, so that trial expiry dates are derived
     * at most once per process.
     */
    private boolean mIsFirstTime = true;

    /**
     * "package.version" holds the map version as decimal text. "delete.list" is an archive entry
     * listing paths to remove before extraction. Lines in it that start with "[keep]" name paths
     * to spare.
     */
    public static final String packgeVersionFile = "package.version";
    public static final String deleteListFile = "delete.list";
    public static final String keepfileHeader = "[keep]";
    
	/**
	 * A non-null packageName means a world-list start. That path skips the call service and goes
	 * straight to startNavigator. Storage and device-ID failures show a blocking dialog before any
	 * layout is set.
	 */
	void startProject(String packageName)
	{
		mAppVerInfo = new AppVersionInfo(mActivity, packageName);
		if (mAppVerInfo.getDiskList().length <= 0)
		{
			ShowErrMsg(mAppVerInfo.isGooglePlayVer() ? 
					"Please insert SD card or disable USB mass storage." :
					"请插入SD卡或关闭USB大容量存储.");
			return;
		}
		
        // An empty device ID ends startup because billing, update requests and expiry refreshes
        // all send it.
        if (CTopWnd.getDeviceIDOrSdCardID(mActivity, mAppVerInfo.isCnSdCardVer()).length() == 0)
        {
            ShowErrMsg(mAppVerInfo.isGooglePlayVer() ? 
                    "Failed to get device ID, please check the permission settings." : 
                        "获取设备ID失败, 请检查权限设置.");
            return;
        }
		// Applied before every branch, so the splash, download and map screens all keep the screen
		// on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		if(packageName != null){
			//worldlist
			startNavigator();
			return;
		}	
		// Each variant starts the call service before its own path, so status changes can reach
		// CTopWnd once the map view exists.
		if (mAppVerInfo.isCnSdCardVer())
		{
		     startCallService();
		     startNavigator();
		}
		else if (mAppVerInfo.isCnTravellerVer())
		{
            startCallService();
            startChineseVer();
		}
		else//GoogleVersion
		{
            startCallService();
            startGooglePlayStoreVer();
		}
	}

    /**
     * First resumes an interrupted unzip. If the saved storage root, archive name and app version
     * are all present, the version equals the running version code, and the archive still exists,
     * unzipping restarts. A saved name whose file is gone is cleared instead. Otherwise the map
     * version decides between downloading and going straight to the map.
     */
    private void startChineseVer()
    {
        String diskPath = "";
        String unzipFileName = "";
        String appVer = "";
        
        diskPath = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT);
        unzipFileName = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_UNZIP_FILENAME);
        appVer = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_APP_VER);
        
        // Example: a saved version "12" with a running versionCode of 13 skips the resume and
        // falls through to the map-version check.
        if (diskPath.length() != 0 && unzipFileName.length() != 0 && appVer.length() != 0 && 
                Integer.valueOf(appVer).intValue() == mAppVerInfo.getAppVersionCode())
        {
            File unzipFile = new File(Utils.getAppFolder(diskPath, mAppVerInfo.getPackageName()) +
                    File.separator + unzipFileName);
            if (unzipFile.exists())
            {
                mAppVerInfo.setDataPathRoot(diskPath);
                setContentView(R.layout.splash);
                setupUI(); 
               startUnzipFile(unzipFile, mAppVerInfo.getDataPath());                             
               return;
            }
            else
                Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_UNZIP_FILENAME, "");
        }
        
        // GetMapVersion gives 0 when the "/0" folder is missing and 1 when the folder has no
        // version file. So data is updated whenever the stored version differs from the app's
        // version code.
        int mapVersion = GetMapVersion(mAppVerInfo.getDataPath() + "/0");
        if (!mAppVerInfo.getDataState() || mAppVerInfo.getAppVersionCode() != mapVersion)
        {
            setContentView(R.layout.splash);
            setupUI();
            // Update info is requested before the storage choice. updateListener keeps the result,
            // or a pending tap, until the user presses download.
            UpdateManager.refrushUpdateInfo("0", 0, 0, mAppVerInfo.getPackageName(), 
                    CTopWnd.getDeviceIDOrSdCardID(mActivity, mAppVerInfo.isCnSdCardVer()), 
                    mAppVerInfo.getAppVersionCode(), mapVersion, mActivity, updateListener);

            String[] diskList = mAppVerInfo.getDiskList();
            // Order of choice: a saved storage root whose app folder still exists, then the only
            // disk when there is exactly one (saved for next time), else a chooser dialog.
            if (diskPath.length() != 0 && 
                    new File(Utils.getAppFolder(diskPath, mAppVerInfo.getPackageName())).exists())
            {
                mAppVerInfo.setDataPathRoot(diskPath);             
                prepareDownload();
            }
            else if (diskList.length == 1)
            {
                mAppVerInfo.setDataPathRoot(diskList[0]);
                Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT, diskList[0]);
                prepareDownload();
            }
            else
            {
                showStorageOption(0); // next step: download
            }
        }
        else
        {
            startNavigator();
        }
    }
    
    /**
     * Two slots from Utils.getGooglePlayStoreObb, main at 0 and patch at 1. A slot set to null
     * means that file is already in use. mUnzipIndexOfObb is the slot to unpack first.
     */
    private File[] mObbFiles = null;
    private int mUnzipIndexOfObb = 0;
    
    /**
     * Compares each archive's name with the name saved after the last unzip, then unpacks or goes
     * to the map. With a single disk the data root is saved and used directly. Otherwise a saved
     * root with an existing app folder is reused, or the chooser asks.
     */
    private void startGooglePlayStoreVer()
    {
        mObbFiles = Utils.getGooglePlayStoreObb(mAppVerInfo.getPackageName());
        if (mObbFiles != null && mObbFiles.length == 2)
        {            
            if (mObbFiles[0] != null)
            {
                // A matching main name nulls slot 0 and moves the index to 1.
                if (mObbFiles[0].getName().equals(
                        Utils.getConfig(mActivity, Utils.KEY_USING_OBB_MAIN_FILE)))
                {
                    mObbFiles[0] = null;
                    mUnzipIndexOfObb = 1;
                }
            }
            
            if (mObbFiles[1] != null)
            {
                if (mObbFiles[1].getName().equals(
                        Utils.getConfig(mActivity, Utils.KEY_USING_OBB_PATCH_FILE)))
                {
                    mObbFiles[1] = null;
                    // A matching patch name turns an index of 1 back into 0. Traces: main matches
                    // and patch differs gives 1 and unzips the patch. Both match gives 0. A main
                    // that differs leaves 0. Every 0 goes straight to startNavigator.
                    mUnzipIndexOfObb = mUnzipIndexOfObb == 1 ? 0 : mUnzipIndexOfObb;
                }
            }
            
            // Index 1 is the only value that reaches here. startUnzipFile then sizes the space
            // check from whichever slots are still non-null.
            if (mUnzipIndexOfObb != 0)
            {
                setContentView(R.layout.splash);
                setupUI();                
                String[] diskList = mAppVerInfo.getDiskList();
               
                if (diskList.length == 1)
                {
                    mAppVerInfo.setDataPathRoot(diskList[0]);
                    Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT, diskList[0]);
                    startUnzipFile(mObbFiles[mUnzipIndexOfObb], mAppVerInfo.getDataPath());
                }
                else
                {
                    String diskPath = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT);
                    if (diskPath.length() != 0 && 
                            new File(Utils.getAppFolder(diskPath, mAppVerInfo.getPackageName())).exists())
                    {
                        mAppVerInfo.setDataPathRoot(diskPath);             
                        startUnzipFile(mObbFiles[mUnzipIndexOfObb], mAppVerInfo.getDataPath());
                    }
                    else
                        showStorageOption(1); // next step: unzip
                }
            }
            else
            {
                //if the same obb file is using
                startNavigator();
            }            
        }
        else
        {
            startNavigator();
        }
    }

    /**
     * Can run more than once: after billing result 1, after unzipping and from startDownload. Each
     * call removes a leftover delete list and builds a fresh CTopWnd as the content view. When the
     * data is present it initialises that view and registers GPS, GPS status and orientation
     * sensor listeners; otherwise it shows the expected data path and exits.
     */
    private void startNavigator()
    {
        //delete delete.list file
        File file = new File(mAppVerInfo.getDataPath() + File.separator + deleteListFile);
        // The list was copied out of the archive by UnzipThread and has been applied by now.
        if (file.exists())
            file.delete();
        
        // The consumable flags are reset before a new GooglePlayBilling is made, so only purchases
        // reported after this point can be consumed.
        if (mAppVerInfo.isGooglePlayVer())
        {
            //install googleplay billing
            for (int i = 0; i < MAX_PRODUCTS_COUNT; ++i)
                mConsumableProducts[i] = false;
            
            mBillingHelper = new GooglePlayBilling();        
            mBillingHelper.init(mActivity, mBillingResult);
        }
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The handler and AppVersionInfo are handed over right after construction. mHandler
        // messages and later calls rely on both.
        m_wTopWnd = new CTopWnd(getApplication(), this);
        this.setContentView(m_wTopWnd);
        
        m_wTopWnd.SetSynoriaHandler(mHandler);
        m_wTopWnd.SetAppVerInfo(mAppVerInfo);
        m_wTopWnd.requestFocus();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_wTopWnd.SetScreenSize(dm.widthPixels, dm.heightPixels);
        
        // Must follow the CTopWnd construction, because checkExpires reads the stored expiry
        // values from it.
        if (mAppVerInfo.isTrialVer())
        	checkExpires();

        // getDataState is true when the data was found, or when mUnzipHandler set it after a
        // successful unzip.
        if (mAppVerInfo.getDataState())
        {
            if (m_wTopWnd.JavaIsChinesePayment())
                m_wTopWnd.JavaPlaySound(mAppVerInfo.getDataPath() + "/Personal/TTS/welcome.wav");
            m_wTopWnd.InitVolume();
            m_wTopWnd.HandleInit(mAppVerInfo.getDataPath(), mAppVerInfo.getConfigPath());
            m_locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (m_locationManager != null)
            {
                try
                {
                    // 200 ms minimum interval and 0 m minimum distance, so every GPS update
                    // reaches locationListener.
                    m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            200, 0, locationListener);
                    m_locationManager.addGpsStatusListener(this);
                }
                catch (Exception e)
                {
                	
                }
                // The forecast thread starts even if registration threw; it then waits for fixes
                // that never arrive.
                mGpsForecast.setState(true);
            }
            // Also registered in every onResume. onPause unregisters the listener whether or not
            // the map view exists.
            mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
            {
                final Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

                // register a listener and specify the rate to acquire data
                // here, the rate is specified by one of the predefined constants
               mSensorManager.registerListener(mySensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        else
        {
            // The message ends with the data path where the files were expected, so the user knows
            // where to copy them.
            ShowErrMsg((mAppVerInfo.isGooglePlayVer() ? 
                    "synoria not installed correctly or your storage card is not accessable.\r\n\r\n" +
                    "You must copy synoria data to this directory: " :
                    "erlinyou未正常安装或无法访问磁盘.\r\n\r\n" +
                    "需要拷贝erlinyou数据到: ") + mAppVerInfo.getDataPath() +
                    "\r\n\r\n\r\n");
        }
    }
    
    /**
     * Refreshes trial expiry values from the server on a background thread. It starts only when
     * either stored value is 0 or when "expiresfromserver" is "true", which onLocationChanged sets
     * after deriving dates locally.
     */
    void checkExpires()
    {
    	long localServerExpire = m_wTopWnd.JavaGetExpireValue(0);
    	long localMotoExpire = m_wTopWnd.JavaGetExpireValue(1);
        if (localServerExpire == 0 || localMotoExpire == 0 || Utils.getConfig(mActivity, "expiresfromserver").equals("true"))
        {
        	ArrayList<String> items = new ArrayList<String>();
            // Each item is "index:expiry:days"; for example, an unset navigation expiry gives
            // "0:0:30".
            items.add(String.valueOf(0) + ":" + String.valueOf(localServerExpire) + ":" + String.valueOf(TRIAL_DAYS_NAV));
            items.add(String.valueOf(1) + ":" + String.valueOf(localMotoExpire) + ":" + String.valueOf(TRIAL_DAYS_TRFCINFO));
            
            new Thread()
            {
               public void run()
               {
            	   // Retries every SLEEP_TIME until Utils.updateLocalExpires returns a non-empty
            	   // string. onDestroy nulling m_wTopWnd ends the loop, but only after the current
            	   // sleep finishes.
            	   while (m_wTopWnd != null)
            	   {
            		   String expires = Utils.updateLocalExpires(mActivity, m_wTopWnd, CTopWnd.getDeviceIDOrSdCardID(
                               mActivity, mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getPackageName(), Utils.getVersionCode(mActivity), items, -1);
            		   if (expires.length() != 0)
            			   break;
            		   else
            		   {
                           try
                           {
                               Thread.sleep(SLEEP_TIME);
                           }
                           catch (InterruptedException e)
                           {
                               e.printStackTrace();
                           }  
            		   }
            	   }               
               }
            }.start(); 
        }
    }
    
    /**
     * Used for conditions the app cannot continue from. The dialog cannot be cancelled, and its
     * only button finishes the activity.
     */
    public void ShowErrMsg(String strMsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMsg);
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener (){
              public void onClick(DialogInterface dialog, int which)
              {
                                Synoria.this.finish();
              }
        });
        builder.show();
    }
    
    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Ignores any requested value and derives the answer from the current display size. For
     * example, 1920×1080 gives landscape. As a side effect it pushes the size to CTopWnd when it
     * exists, which onResume relies on when capturing the first orientation.
     */
    @Override
    public int getRequestedOrientation()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if ( m_wTopWnd != null )
        {
            m_wTopWnd.SetScreenSize(dm.widthPixels, dm.heightPixels);
        }
        return (dm.widthPixels > dm.heightPixels) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Only portrait and landscape changes are handled; anything else leaves the superclass
     * uncalled.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            int curRotateValue = 0;
            try
            {
                // A missing setting leaves curRotateValue at 0 and is treated as auto-rotate off.
                curRotateValue = Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
            }
          // With auto-rotate on, the new orientation is recorded and later redrawn. With it off,
          // portrait is forced.
          if(ROTATION)
          {
             if (1 == curRotateValue)
             {
                  mLastOrientationWhenPause = newConfig.orientation;
              }
             else
                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                 
             super.onConfigurationChanged(newConfig);

            // After the superclass call the view gets the new size and redraws in its own orient
            // mode. With auto-rotate off, this still happens unless the value last recorded (or
            // -1) equals the portrait constant.
            if (curRotateValue == 1 || mLastOrientationWhenPause != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                if (m_wTopWnd != null)
                {
                    DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                    m_wTopWnd.SetScreenSize(dm.widthPixels, dm.heightPixels);
                       
                        m_wTopWnd.RoateScreen(m_wTopWnd.JavaGetScreenOrientMode());
                }
            }
          }
          else
          {
              // With ROTATION off, the change is recorded but the captured first orientation is
              // requested again and written into newConfig before the superclass sees it.
              mLastOrientationWhenPause = newConfig.orientation;
              setRequestedOrientation(mFirstOrientationWhenStart);
              newConfig.orientation=mFirstOrientationWhenStart;
              super.onConfigurationChanged(newConfig);
          }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StatService.trackCustomEvent(this, "onCreate", "");
        Intent intent = getIntent();
        String packageName;
        // The "startMode" extra of "worldlist" comes with the package to run. A ".chinese" package
        // whose world-list app is not installed shows the world splash instead of starting.
        if(intent.getStringExtra("startMode")!=null&&intent.getStringExtra("startMode").equals("worldlist")){
            //for worldlist start
            packageName = intent.getStringExtra("packageName");
            startProject(packageName);
        }
        else{
            if (mActivity.getPackageName().endsWith(".chinese")
                    && !Utils.isInstalled(mActivity, pgName, false))
            {
                startWorldSplash();
            }
            else
            {
                startProject(null);
            }
        }
    }

    @Override
    public void onDestroy() {
    	// The map view is released first; nulling it also ends the checkExpires loop. Location,
    	// sensor, billing, call and speech resources follow.
    	synoriaLog.Close();
    	if (m_wTopWnd != null)
        {
            m_wTopWnd.HandleUnInit();
            m_wTopWnd = null;
        }
        
        if (m_locationManager != null)
        {            
            m_locationManager.removeUpdates(locationListener);
            m_locationManager.removeGpsStatusListener(this);
        }
        if (mLocationClient!=null) {
            mLocationClient.stop();
        }

        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(mySensorEventListener);
        }
        
        if (mBillingHelper != null)
        {
            mBillingHelper.uninit();
            mBillingHelper = null;
        }
        
        stopCallService();
        
        Tts.UnInitTTS();
        
        // myService is non-null only after startUpdate bound UpdateService, which needs
        // checkNewVersion to have created updateNotificationManager first. The service is told to
        // stop, notification 0 is cleared, and the service is unbound and stopped.
        if (myService != null)
        {
            Intent intent = new Intent(Synoria.this, UpdateService.class);
            intent.setAction(UpdateService.ACTION_STOP_UPDATE);
            startService(intent);
            updateNotificationManager.cancel(0);
            if (isServiceRun)
            {
                unbindService(serviceConnection);
                isServiceRun = false;
            }
            stopService(new Intent(this, UpdateService.class));
        }
        
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Ends the process, which also resets the static fields such as isServiceRun and the
        // orientation values before the next launch.
        System.exit(0);
    }
    
 //begin call
    
    private CallService mCallService = null;
    /**
     * The status listener is registered as soon as the bound CallService connects, and removed
     * when it disconnects.
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            Log.i(TAG, "onServiceConnected");
            mCallService = ((CallService.ServiceBinder) iservice).getService();
            if (mCallService != null)
            {
                mCallService.registStatusListener(mRadioStatusListener);
            }
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
            Log.i(TAG, "onServiceDisconnected");
            if ( mCallService != null )
            {
                mCallService.unRegistStatusListener();
                mCallService = null;
            }
        }
    };
    
    /**
     * Maps CallService status codes onto CTopWnd: 1 and 2 set call state and phone state, and 3
     * and 4 switch the speaker flag. Other codes are ignored.
     */
    private CallInterface.RadioStatusChangeListener mRadioStatusListener = new CallInterface.RadioStatusChangeListener()
    {
        public void onStatusChange(int status)
        {
            if ( status == 1 ) // call in
            {
                m_wTopWnd.SetCallState(true);
                m_wTopWnd.OnPhoneStateChange(1);
            }
            else if ( status == 2 ) // off hook
            {
                m_wTopWnd.SetCallState(false);
                m_wTopWnd.OnPhoneStateChange(2);
            }
            else if ( status == 3 ) // speaker on
            {
                m_wTopWnd.JavaSetSpeakerState(true);
            }
            else if ( status == 4 ) // speaker off
            {
                m_wTopWnd.JavaSetSpeakerState(false);
            }
        }
    };
    
    /**
     * Binding with BIND_AUTO_CREATE creates the service when it is not running. The intent carries
     * the status-bar icon, the package name and the app label. The label falls back to "synoria"
     * when the package lookup fails.
     */
    private void startCallService()
    {
        Intent it = new Intent(this, CallService.class);
        it.setAction("com.synoria.foreground");
        it.putExtra("statusbaricon", R.drawable.statusbaricon);
        it.putExtra("packagename", mAppVerInfo.getPackageName());
        
        String appName = "synoria" ;
        PackageManager pm = this.getPackageManager();
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(mAppVerInfo.getPackageName(), 0);
            appName = (String) pm.getApplicationLabel(ai) ;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            
        }
        
        it.putExtra("appname", appName);
        // The service reference only arrives later in onServiceConnected, so mCallService stays
        // null until then.
        bindService(it, connection, BIND_AUTO_CREATE);
    }
   
    
    /**
     * Does nothing to the service when it never connected. It always finishes the world-list
     * MainActivity if one is recorded.
     */
    public void stopCallService()
    {
    	Log.i(TAG, "stopCallService");
        if (mCallService != null)
        {
            mCallService.unRegistStatusListener();
            this.unbindService(connection);
            stopService(new Intent(this, CallService.class));
            mCallService = null;
        }
        
        if(MainActivity.mActivity != null)
        {
        	MainActivity.mActivity.finish();
        }
    }
    
//end call

    private class GPSForecast extends Thread
    {
    	/**
    	 * GPSForecast publishes two positions extrapolated along the bearing after each GPS fix,
    	 * one at 333 ms and one at 666 ms. This fills the gap between real fixes.
    	 */
    	private static final long INTERVAL = 333;
        /**
         * Equatorial radius in metres, used for the flat offset in getLocation.
         */
        private static final double EARTH_RADIUS = 6378137.0;
        private boolean mRunning = false;
        private Object mObject = new Object();
        private Location mLocation = null;
        
        /**
         * Stores the fix and wakes run(). Object.notify does not queue, so a fix that arrives
         * while run() is sleeping only replaces mLocation, and the next wait blocks until a later
         * fix.
         */
        public void onLocationChanged(Location location)
        {
            mLocation = location;
            synchronized (mObject)
            {
                mObject.notify();
            }
        }
        
        /**
         * Starting is one-shot: a second setState(true) while running does nothing.
         */
        public void setState(boolean running)
        {
            if (running)
            {
                if (!mRunning)
                {
                    mRunning = running;
                    start();
                }
            }            
            else 
            {
                mRunning = false;
                mObject.notify();
                mLocation = null;
            }
        }
        
        /**
         * Treats a short move as a flat offset. Example: at latitude 0, deltaX = 5 m gives 5 /
         * 6378137 ≈ 7.84e-7 rad ≈ 4.49e-5° of longitude. Dividing by cos(lat) widens the longitude
         * step toward the poles.
         */
        public LocationParam getLocation( double lat, double lon, double deltaX, double deltaY)
        {
            LocationParam locParam = new LocationParam();
        
            double dLongitude = deltaX / ( EARTH_RADIUS*Math.cos( rad( lat ) ) );  
            double newLongitude = ang( dLongitude ) + lon;  
              
            double dLatitude = deltaY / EARTH_RADIUS;  
            double newLatitude = ang( dLatitude ) + lat;  
            
            locParam.longitude = newLongitude;
            locParam.latitude = newLatitude;
            
            return locParam;
        }
        
        @Override
        public void run()
        {
            // Loops until mRunning is cleared. Each pass waits for one notify, then publishes two
            // points from whatever mLocation holds.
            while (mRunning)
            {
                try
                {
                    synchronized (mObject)
                    {
                        mObject.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                
                if (mLocation != null)
                {
                    LocationParam locParam;
                    double fAlt = mLocation.getAltitude();
                    float fSpeed = mLocation.getSpeed();
                    float fAngle = mLocation.getBearing();
                    float fHorizAccuracy = mLocation.getAccuracy();
                    // Speed is in m/s, so a third of it is the distance covered in about 333 ms.
                    // Example: 15 m/s at bearing 90° gives 5 m, split as dx = 5 and dy ≈ 0.
                    double dForwardMeter = fSpeed / 3;
                    
                    double dDeltaX = dForwardMeter*Math.sin( rad( fAngle ) );
                    double dDeltaY = dForwardMeter*Math.cos( rad( fAngle ) );
                    
                    try
                    {
                        Thread.sleep(INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // The fix time is advanced by one interval, matching the sleep, so CTopWnd
                    // sees timestamps 333 ms and 666 ms past the fix.
                    long time = mLocation.getTime() + INTERVAL;
                    locParam = getLocation( mLocation.getLatitude(), 
                    		mLocation.getLongitude(), dDeltaX, dDeltaY);
                    m_wTopWnd.SetGPSData(true, time, fAlt,
                            fSpeed, fAngle, 0.0f,  // vertical speed is not used
                            locParam.latitude, locParam.longitude, false, false, (int)fHorizAccuracy);
                    
                    try
                    {
                        Thread.sleep(INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    
                    time += INTERVAL;
                    locParam = getLocation( mLocation.getLatitude(), 
                    		mLocation.getLongitude(), dDeltaX * 2, dDeltaY * 2);
                    // The second point, at twice the offset, becomes the reference that
                    // locationListener uses to reject fixes behind it.
                    mLastLatitude = locParam.latitude;
                    mLastLongitude = locParam.longitude;
                    mLastBearing = fAngle;
                    m_wTopWnd.SetGPSData(true, time, fAlt,
                        fSpeed, fAngle, 0.0f,
                        locParam.latitude, locParam.longitude, false, false, (int)fHorizAccuracy);
                }
            }
        }
    }
    
    /**
     * ang converts radians to degrees and rad converts degrees to radians; both are used by the
     * forecast and by the backwards-move test.
     */
    private double ang(double d) {
        return 180 * d / Math.PI;
    }

    private double rad(double d) {
        return Math.PI / 180.0 * d;
    }
    
    /**
     * Written by the forecast thread. mLastBearing stays at -1 until the first forecast completes,
     * and until then locationListener drops every GPS fix after feeding the forecast.
     */
    private double mLastLatitude = 0f;
    private double mLastLongitude = 0f;
    private float  mLastBearing = -1.0f;
    /**
     * Shared by the GPS request in startNavigator and the network request in message 103, so all
     * its callbacks see both providers.
     */
    LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // On loss of service the last known GPS location is sent with the valid flag false, or
            // zeros when none exists.
            if (status==LocationProvider.OUT_OF_SERVICE || 
                    status==LocationProvider.TEMPORARILY_UNAVAILABLE)
            {
                bGPSValid = false;
                Location location = m_locationManager.getLastKnownLocation(
                        LocationManager.GPS_PROVIDER);
                if (location != null)
                {
                    m_wTopWnd.SetGPSData(
                            false, location.getTime(), location.getAltitude(), location.getSpeed(),
                            location.getBearing(), 0.0f  , // vertical speed is not used
                            location.getLatitude(), location.getLongitude(), false, false, 0);
                }
                else
                { 
                    m_wTopWnd.SetGPSData(false, 0, 0.0, 0.0f, 0.0f, 0.0f,
                          0.0, 0.0, false, false, 0);
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        // Runs for either provider, so disabling the network provider also clears bGPSValid and
        // resends the last GPS location as invalid.
        @Override
        public void onProviderDisabled(String provider)
        {
            bGPSValid = false;
            Location location = m_locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
            if (location != null)
            {
                m_wTopWnd.SetGPSData(
                        false, location.getTime(), location.getAltitude(), location.getSpeed(),
                        location.getBearing(), 0.0f  ,
                        location.getLatitude(), location.getLongitude(), false, false, 0);
            }
            else
            {
                m_wTopWnd.SetGPSData(false, 0, 0.0, 0.0f, 0.0f, 0.0f,
                      0.0, 0.0, false, false, 0);
            }
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // Provider names are compared ignoring case; anything that is not the network provider
            // is treated as GPS.
            boolean bNetwork = (location.getProvider().compareToIgnoreCase(LocationManager.NETWORK_PROVIDER) == 0);
            if (bNetwork == false)
            {
                bGPSValid = true;
                mLastGPSUpdateTime = SystemClock.elapsedRealtime();
                // The forecast is fed before the backwards check, so even a rejected fix drives
                // the two extrapolated points.
                mGpsForecast.onLocationChanged(location);
                boolean isSameDirection = Math.abs(location.getBearing()-mLastBearing) < 45f;
                double deltaLatitude = location.getLatitude() - mLastLatitude;
                double deltaLongitude = location.getLongitude() - mLastLongitude;
                double deltaAlongBearing = deltaLatitude*Math.cos( rad( mLastBearing ) )+deltaLongitude*Math.sin( rad( mLastBearing ) );
                boolean isMoveBackwards = deltaAlongBearing < 0;
                // A fix is dropped when no forecast exists yet, or when the bearing is within 45°
                // of the last one and the fix lies behind the last forecast point. Example: last
                // bearing 0° (north) and a latitude 0.00001 lower gives a negative projection, so
                // the fix is dropped.
                if(mLastBearing < 0 || (isSameDirection && isMoveBackwards))
                {
                    Log.d("GPS", "NO retreat!");
                   
                
                    return;
                }
            }
            // a network location is used only without a valid GPS fix and with an internet connection
            if (!bNetwork || (!bGPSValid && IsConnOk()))
            {
                m_wTopWnd.SetGPSData(
                        true, location.getTime(), location.getAltitude(), location.getSpeed(),
                        bNetwork ? fCompassAngle : location.getBearing(), 
                        0.0f,   // vertical speed is not used
                        location.getLatitude(), location.getLongitude(), bNetwork, false, (int)location.getAccuracy());
            }
            // Runs for every fix that was not rejected, including network fixes that were not
            // forwarded.
            m_wTopWnd.SetCurrentGPSTime(location.getTime());
            // Trial expiry is set from the first GPS time only for trial builds, and only for
            // slots without a stored date.
            if (mIsFirstTime && !bNetwork && mAppVerInfo.isTrialVer())
            {
                mTime = location.getTime();
                if(mTime != 0)
                {
                    mIsFirstTime = false;
                    if (!m_wTopWnd.JavaHasExpireDate(0))
                    {
                        // The L on the last factor makes the final multiply long: 2,592,000 × 1000
                        // = 2,592,000,000 ms would overflow int. The config flag makes
                        // checkExpires sync with the server on the next start.
                        m_wTopWnd.JavaStoreExpireDate(0, mTime + TRIAL_DAYS_NAV * 24 * 3600 * 1000L);
                        Utils.setConfig(mActivity, "expiresfromserver", "true");
                    }
                    
                    if (!m_wTopWnd.JavaHasExpireDate(1))
                    {
                        m_wTopWnd.JavaStoreExpireDate(1, mTime + TRIAL_DAYS_NAV * 24 * 3600 * 1000L);
                        Utils.setConfig(mActivity, "expiresfromserver", "true");
                    }
                }
            }
        }
    };


    /**
     * Every event first runs the fix-timeout check. Only a stop event, a null status or a
     * satellite-status event then sends satellite data to CTopWnd.
     */
    @Override
    public void onGpsStatusChanged(int event)
    {
        // 2   Event sent when the GPS system has stopped.
        // 1  Event sent when the GPS system has started.
        // 3    Event sent when the GPS system has first fixed the current location 
        // 4  Event sent periodically to report GPS satellite status.

        final int interval = 3000;
        long now = SystemClock.elapsedRealtime();
        // More than 3000 ms since the last GPS fix counts as lost. The last known GPS location, or
        // zeros, is then sent with the valid flag false.
        if (now - mLastGPSUpdateTime > interval)
        {
            bGPSValid = false;
            Location location = m_locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
            if (location != null)
            {
                m_wTopWnd.SetGPSData(
                        false, location.getTime(), location.getAltitude(), location.getSpeed(),
                        location.getBearing(), 0.0f  , // vertical speed is not used
                        location.getLatitude(), location.getLongitude(), false, false, 0);
            }
            else
            { 
                m_wTopWnd.SetGPSData(false, 0, 0.0, 0.0f, 0.0f, 0.0f,
                      0.0, 0.0, false, false, 0);
            }
        }
        
        GpsStatus status = m_locationManager.getGpsStatus(null);
        // A stopped receiver or a missing status sends a count of 0 with a one-element array.
        if (null == status || event == GpsStatus.GPS_EVENT_STOPPED)
        {
            int iMaxSatellites = 1;
            int[] iSatelliteList = new int[iMaxSatellites];
            m_wTopWnd.SetGPSInfo(0, iSatelliteList, bGPSValid);
        }
        else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        {
            // Packs four ints per satellite: PRN, azimuth, elevation and SNR, with the fractions
            // dropped. For example, 7 satellites give a 28-element array. An empty list sends
            // nothing.
            Iterator<GpsSatellite> gpsSatellites = status.getSatellites().iterator();
            int iNumSatellites = 0;
            ArrayList<Integer> lstSatellites = new ArrayList<Integer>();
            
            while (gpsSatellites.hasNext())
            {
                iNumSatellites++;
                GpsSatellite satellite = gpsSatellites.next();
                lstSatellites.add(satellite.getPrn());
                lstSatellites.add((int) satellite.getAzimuth());
                lstSatellites.add((int) satellite.getElevation());
                lstSatellites.add((int) satellite.getSnr());
                 
            }
            
            if (iNumSatellites > 0)
            {
                int iMaxSatellites = iNumSatellites * 4;
                int[] iSatelliteList = new int[iMaxSatellites];
                for (int i=0; i<lstSatellites.size(); ++i)
                {
                    iSatelliteList[i] = lstSatellites.get(i);
                }
                
                m_wTopWnd.SetGPSInfo(iNumSatellites, iSatelliteList, bGPSValid);
            }

        }
    }
 /**
  * True when Wi-Fi or mobile data is connected. getNetworkInfo returns null on devices without
  * that network type, and the resulting exception counts as not connected.
  */
 private boolean IsConnOk(){
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean WifiOk = false;
        try {
            WifiOk = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        } catch (Exception e) {
        }
        boolean MobileOk = false;
        try {
            MobileOk = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    .isConnected();
        } catch (Exception e) {
        }  
        return WifiOk || MobileOk;
    }


    /**
     * Converts the orientation sensor's azimuth into a screen-relative heading and passes it to
     * CTopWnd only on real changes.
     */
    private final class MySensorEventListener implements SensorEventListener
    {
        @Override
        public void onSensorChanged(SensorEvent sensorevent)
        {
            if (sensorevent.sensor.getType() == Sensor.TYPE_ORIENTATION)
            {
                if( m_wTopWnd != null )
                {
                    float fNewAngle = sensorevent.values[0];

                    // The display rotation is added to the azimuth. Example: azimuth 300 with
                    // ROTATION_90 gives (300 + 90) % 360 = 30.
                    switch (getWindowManager().getDefaultDisplay().getRotation())
                    {
                    case Surface.ROTATION_90:
                        fNewAngle = (fNewAngle + 90) % 360;
                        break;
                    case Surface.ROTATION_180:
                        fNewAngle = (fNewAngle + 180) % 360;
                        break;
                    case Surface.ROTATION_270:
                        fNewAngle = (fNewAngle + 270) % 360;
                        break;
                    default:
                        break;
                    }
                    // Changes of 3° or less are ignored as jitter. The upper bound of 357 treats a
                    // wrap such as 359 to 1 (difference 358) as small too.
                    if (3 < Math.abs(fCompassAngle - fNewAngle)
                            && Math.abs(fCompassAngle - fNewAngle) < 357) 
                    {
                        fCompassAngle = fNewAngle; 
                        m_wTopWnd.SetCompassAngle((int)fCompassAngle);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

    }
    /**
     * Restores visibility, speech recognition and the orientation policy only when the map view
     * exists. The sensor is registered in every case, including on the splash screen.
     */
    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();
       
        if (m_wTopWnd != null)
        {
            m_wTopWnd.HandleVisible(1);
            m_wTopWnd.ResumeAsr(); 
            m_wTopWnd.OnJavaResume();
           
            int curRotateValue = 0;
            try
            {
                curRotateValue = Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
            }
           
            // With ROTATION on, auto-rotate on follows the sensor, and auto-rotate off locks
            // portrait.
            if(ROTATION)
            {
             if (1==curRotateValue)
             {
                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
             }
             else
             {
                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
             }
            }
            else
            {
                // The orientation is captured once per process from the current display size
                // through the overridden getRequestedOrientation.
                if (mFirstOrientationWhenStart == -1)
                    mFirstOrientationWhenStart = getRequestedOrientation();

                setRequestedOrientation(mFirstOrientationWhenStart);
            }
        }
        {
            // mSensorManager may still be null before startNavigator, so it is fetched here.
            if (mSensorManager == null)
                mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
            {
                final Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                // register a listener and specify the rate to acquire data
                // here, the rate is specified by one of the predefined constants
               mSensorManager.registerListener(mySensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * The reverse of onResume: the map view is hidden and paused, the sensor listener is removed,
     * then the superclass runs.
     */
    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");
        if( m_wTopWnd != null)
        {
            m_wTopWnd.HandleVisible(0);
            m_wTopWnd.JavaPauseAsr();
            m_wTopWnd.OnJavaPause();
       
            // Tells CallService that the activity went to the background, through the
            // ONPAUSE_ACTION intent.
            Intent it = new Intent(this, CallService.class);
            it.setAction(CallService.ONPAUSE_ACTION);
            startService(it);
        }
             // registered by onResume, with or without the map view
             if (mSensorManager == null)
                 mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
             if (mSensorManager != null)
             {
                 mSensorManager.unregisterListener(mySensorEventListener);
             }
        
        super.onPause();
    }
 
   
    /**
     * Every new intent is handed to the current billing helper's onMessage, the same entry point
     * message 700 uses for its extras.
     */
    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);
        if (intent != null && mBillingHelper != null)
        {
            mBillingHelper.onMessage(intent);
        }

    }

    /**
     * Result channel passed to every billing helper's init. what gives the outcome and arg1 the
     * product ID.
     */
    private Handler mBillingResult = new Handler()
    {
        @Override 
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Log.i("zorro", "mBillingResult: " + msg.what);
            switch (msg.what)
            {
                
                // Result 1 reruns startNavigator, which builds a new map view.
                case 1: // launch app
                {
                    startNavigator();
                    break;
                }
                case 2: // billing error
                {
                    Bundle bundle = msg.getData();
                    String errMessage = bundle.getString("key_string");

                    ShowErrMsg(errMessage);
                    break;
                }
                 // Result 3 flags the product as consumable and credits it to CTopWnd: products 3
                 // and 5 become perpetual, and others add days to their category.
                 case 3: // after buy
                {
                    final int productID = msg.arg1;

                    mConsumableProducts[productID] = true;
                    if (productID == 3 ||// perpetual items
                            productID == 5  )
                    {
                        m_wTopWnd.SetIsPerpetualPaid(getProductCategory(productID), true);
                    }
                    else
                    {
                        // Example: product 1 maps to category 0 and adds 90 days, so 10 remaining
                        // days become 100. Product 4 adds 365 days to category 1.
                        m_wTopWnd.SetBrokenSaleDays(getProductCategory(productID), 
                                m_wTopWnd.JavaGetBrokenSaleDays(getProductCategory(productID)) + 
                                getProductDays(productID));
                       
                    }
                    break;
                }

                // Result 4 reports success with code 0, then a background thread marks perpetual
                // products and sends category and days to the server.
                case 4: // billing successful
                {
                    // The Chinese variants drop the helper after each result, so the next message
                    // 700 with arg2 of 2 can build a new one.
                    if (mAppVerInfo.isCnTravellerVer() || mAppVerInfo.isCnSdCardVer())
                    {
                        if(mBillingHelper != null)
                        {
                            mBillingHelper.uninit();
                            mBillingHelper = null;
                        }
                    }
                    
                    m_wTopWnd.OnBuyPremiumResult(0, msg.arg1);
                    
                    final int nID = msg.arg1;
                    
                    new Thread()
                    {
                        public void run()
                        {
                            if (nID == 3 ||// perpetual items
                                    nID == 5 )
                            {
                                m_wTopWnd.SetIsPerpetualPaid(getProductCategory(nID), true);
                            }
                            
                            Utils.updateServerExpires(mActivity, m_wTopWnd, CTopWnd.getDeviceIDOrSdCardID(
                                    mActivity, mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getPackageName(), getProductCategory(nID), getProductDays(nID));
                        }
                    }.start();  
                    
                    break;
                }

                // Failure is reported to CTopWnd with code 4 after the same helper release.
                case 5: // billing failed
                {
                    if (mAppVerInfo.isCnTravellerVer() || mAppVerInfo.isCnSdCardVer())
                    {
                        if(mBillingHelper != null)
                        {
                            mBillingHelper.uninit();
                            mBillingHelper = null;
                        }
                    }
                    
                    m_wTopWnd.OnBuyPremiumResult(4, msg.arg1);
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Products 1 to 3 belong to category 0 and 4 to 5 to category 1. Unknown IDs fall back to 0.
     */
    private int getProductCategory(int productID)
    {
        int category = 0;
        switch (productID)
        {
            case 1:
            case 2:
            case 3:
                category = 0;
                break;
                
            case 4:
            case 5:
                category = 1;
                break;
            default:
                break;
        }
        
        return category;
    }
    
    /**
     * Product 1 gives 90 days and products 2 and 4 give 365. The perpetual products 3 and 5 use
     * 30000, roughly 82 years. Unknown IDs give 0.
     */
    private int getProductDays(int productID)
    {
        int days = 0;
        switch (productID)
        {
            case 1:
                days = 90;
                break;
            case 2:
            case 4:
                days = 365;
                break;    
            case 3:
            case 5:
                days = 30000;
                break;
            default:
                break;
        }
        
        return days;
    }

    /**
     * Looks up the splash views; call it only after setContentView(R.layout.splash), or
     * findViewById returns null.
     */
    private void setupUI()
    {
        mSplash = (RelativeLayout)findViewById(R.id.splashscreen);
        mTextViewInfo = (TextView)findViewById(R.id.info);
		mTextViewProcess = (TextView)findViewById(R.id.infoprocess); 
        mDownloadBtnView = findViewById(R.id.image);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int h = wm.getDefaultDisplay().getHeight();
        int w = wm.getDefaultDisplay().getWidth();
        int maxData = Math.max(h, w);
        int minData = Math.min(h, w);
        // Button size follows the screen. Example: 1920×1080 gives a minimum height of 1920/7 =
        // 274 px and a minimum width of 1080/6 = 180 px.
        int dh = (int)(maxData * 1. / 7);
        int dw = (int)(minData * 1. / 6);
        mDownloadBtnView.setMinimumHeight(dh);
        mDownloadBtnView.setMinimumWidth(dw);// 按屏幕尺寸比例设置按钮大小
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
        mBtnDownload = (ImageView)findViewById(R.id.button1);
        promptTextView=(TextView)findViewById(R.id.dl_prompt);
        promptTextView.setPadding(dw,0,0,0);
        mBackgroundView = findViewById(R.id.bg);
        mBackgroundView.setMinimumHeight(dh);
        
        // Taps act only after prepareDownload has shown the download controls.
        mBackgroundView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsDownloadUI )
                {
                    // State 0 starts the download. When update info has not arrived yet, the start
                    // is deferred to updateListener through mIsDelayDownload.
                    if (mDownloadButtonState == 0)
                    {
                        mDownloadButtonState = -1; // To disable clicking the button
                        mTextViewInfo.setText("正在连接...");
                        if (mHasGetedUpdateInfo)
                            mDownloadHandler.sendEmptyMessage(
                                    ACTION_START_DOWNLOAD);
                        else
                            mIsDelayDownload = true;
                    }
                    else if (mDownloadButtonState == 1)
                    {
                        // State 1 pauses. The downloader's pause message later sets the state back
                        // to 0.
                        mDownloadButtonState = -1;
                        mTextViewInfo.setText("正在操作...");
                        mFileDownloader.pause();
                    }
                }
            }
        }); 
    }
    
    /**
     * Index picked in the storage dialog. It starts at 0, matching the preselected first item.
     */
    private int mWhich = 0;

    // nNextStep: 0 prepares the download, 1 starts unzipping the obb file
    private void showStorageOption(final int nNextStep)
    {
        // Lists every disk's label, path and free space. The choice indexes
        // mAppVerInfo.getDiskList(), so StorageManager must list the same disks in the same order.
        String[] items = new String[StorageManager.count];
        
        String availableStr = null;
        String title = null;
        String btnText = null;
        
        if (!mAppVerInfo.isGooglePlayVer())
        {
            availableStr = "剩余空间" ;
            title = "请选择离线地图存储位置";
            btnText = "确定";
        }
        else
        {
            availableStr = " Available";
            title = "Data path";
            btnText = "OK";
        }

        for (int i=0; i < StorageManager.count; ++i)
        {
            items[i] = StorageManager.labels[i] + "\r\n" +
                StorageManager.paths[i] +
                "\r\n" + availableStr + StorageManager.sizes[i];
        }
        
        new AlertDialog.Builder(this).setCancelable(false).setTitle(
                  title).setIcon(R.drawable.statusbaricon)
                .setSingleChoiceItems(items, 0,
                      new DialogInterface.OnClickListener(){
                               public void onClick(DialogInterface dialog, int which) {
                                          mWhich = which;
                                }
                  })
                .setPositiveButton(btnText,
                      new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                  // The chosen root is both applied and saved, so startChineseVer
                                  // and startGooglePlayStoreVer reuse it on the next start.
                                  mAppVerInfo.setDataPathRoot(
                                          mAppVerInfo.getDiskList()[mWhich]);
                                  
                                  Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT, mAppVerInfo.getDiskList()[mWhich]);
                                  if (nNextStep == 0)
                                      prepareDownload();
                                  else if(nNextStep == 1)
                                      startUnzipFile(mObbFiles[mUnzipIndexOfObb], mAppVerInfo.getDataPath());
                          }
                }).show();        
    }
    
    /**
     * Resets and shows the download controls, then sets mIsDownloadUI so that a tap on the
     * background starts the download.
     */
    private void prepareDownload()
    {
        mTextViewInfo.setText("点击开始下载离线地图数据");
        mTextViewProcess.setText("");
        mProgressBar.setProgress(0);
        mTextViewInfo.setVisibility(View.VISIBLE);
        mTextViewProcess.setVisibility( View.VISIBLE );
        mProgressBar.setVisibility(View.VISIBLE);
        mBtnDownload.setVisibility(View.VISIBLE);
        promptTextView.setVisibility(View.VISIBLE);
        mIsDownloadUI = true;
    }

    /**
     * True until the user accepts the mobile-data warning. Cancelling sets it back, so the warning
     * returns on the next attempt.
     */
    private boolean mRemindGPRS = true;

    /**
     * Byte counts from the last downloader message. They are sent with every status report to the
     * update server.
     */
    private int mDownloadFileSize = 0;
    private int mDownloadSize = 0;
    private final int MSG_DOWNLOAD_START = 1;
    private final int MSG_DOWNLOAD_PAUSE = 2;
    private final int MSG_DOWNLOAD_FINISH = 3;
    private final int MSG_DOWNLOAD_ON_ERROR = 4;
    private final int MSG_DOWNLOAD_PROGRESS = 5;

    /**
     * Receives FileDownloader events (the downloader was started with this handler) plus
     * ACTION_START_DOWNLOAD and ACTION_SHOW_ERRORDLG.
     */
    private Handler mDownloadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_DOWNLOAD_START:
                {
                	Log.i(TAG, "MSG_DOWNLOAD_START, length: " + msg.arg1);
                    mDownloadFileSize = msg.arg1;
                    mDownloadSize = msg.arg2;
                    mProgressBar.setMax(msg.arg1);
                    mProgressBar.setProgress(msg.arg2);
                    // arg1 is the total size in bytes and arg2 the bytes already present. The text
                    // is the whole megabytes, a point, then (KB / 102) mod 10.
                    mMaxSizeMB = (msg.arg1 / (1024 * 1024)) + "." + 
                         (((msg.arg1 / 1024) / 102) % 10);
                    mTextViewProcess.setText("");
                    mDownloadButtonState = 1;
                    mBtnDownload.setImageDrawable(getResources().getDrawable(R.drawable.dl_pause));
                    //check sdcard space
                    if (Utils.getAvailableSpaceMb(mAppVerInfo.getDataPath()) < 
                            ((msg.arg1 - msg.arg2) / (1024 * 1024)))
                    {
                        // Free space is compared with the remaining bytes in whole megabytes. On a
                        // shortage the download stops and a blocking dialog asks for one megabyte
                        // more than the truncated figure.
                        mFileDownloader.stop();
                        String strErr = "您的磁盘空间少于" +
                        (((msg.arg1 - msg.arg2) / (1024 * 1024)) + 1) +
                        "M, 请清理磁盘后重启erlinyou.";
                        
                        ShowErrMsg(strErr);
                    }
                    else
                    {
                        mTextViewInfo.setText("正在准备下载, 请稍候...");
                    }
                    
                    // Each download event reports its own status string to the update server: "0"
                    // start, "2" pause, "1" finish and "4" error; onKeyDown sends "3".
                    UpdateManager.refrushUpdateInfo("0", mDownloadSize, mDownloadFileSize,
                    		mAppVerInfo.getPackageName(), CTopWnd.getDeviceIDOrSdCardID(
                            mActivity, mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getAppVersionCode(),
                            GetMapVersion(mAppVerInfo.getDataPath() + "/0"), mActivity, null);

                    break;
                }
                    
                // arg1 holds the bytes saved so far. The button returns to its start image and
                // state 0.
                case MSG_DOWNLOAD_PAUSE:
                {

                    mDownloadSize = msg.arg1;
                    mDownloadButtonState = 0;
                    mTextViewInfo.setText( "已暂停" );
                    mBtnDownload.setImageDrawable(getResources().getDrawable(R.drawable.dl_start));
                    UpdateManager.refrushUpdateInfo("2", mDownloadSize, mDownloadFileSize, 
                    		UpdateManager.getDownloadLink(),CTopWnd.getDeviceIDOrSdCardID(mActivity, 
                    		mAppVerInfo.isCnSdCardVer()),mAppVerInfo.getAppVersionCode(), GetMapVersion(
                            mAppVerInfo.getDataPath() + "/0"), mActivity, null);
                    
                    break;
                }
       
                // Hides the download controls; msg.obj is the path of the finished file.
                case MSG_DOWNLOAD_FINISH:
                {
                    Log.i(TAG, "MSG_DOWNLOAD_FINISH");
                    mDownloadSize = msg.arg1;
                    mTextViewInfo.setVisibility(View.INVISIBLE);
                    mTextViewProcess.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mBtnDownload.setVisibility(View.INVISIBLE);
                    promptTextView.setVisibility(View.INVISIBLE);
                    mIsDownloadUI = false;

                    // An app update installs the APK, and a map update unzips the archive into the
                    // data path.
                    if (UpdateManager.isUpdateApp())
                    Utils.installApk(mActivity,(String)msg.obj);
                    else if (UpdateManager.isUpdateMap())
                    	startUnzipFile(new File((String)msg.obj), mAppVerInfo.getDataPath());
                    UpdateManager.refrushUpdateInfo("1", mDownloadSize, mDownloadFileSize,
                    		UpdateManager.getDownloadLink(), CTopWnd.getDeviceIDOrSdCardID(
                    		mActivity, mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getAppVersionCode(),
                    		GetMapVersion(mAppVerInfo.getDataPath() + "/0"),mActivity, null);

                    mDoExitTip = false;
                    
                    break;
                }
                // A failed transfer resets the button to start and shows a dismissable dialog, so
                // the user can try again.
                case MSG_DOWNLOAD_ON_ERROR:
                {
                     mDownloadSize = msg.arg1;
                     mDownloadButtonState=0;
                     mTextViewInfo.setText("已停止");
                     mBtnDownload.setImageDrawable(getResources().getDrawable(R.drawable.dl_start));
                     AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                     builder.setTitle("错误提示");
                     builder.setMessage("网络连接异常, 请稍候重试!");
                     builder.setCancelable(false);
                     builder.setNegativeButton("确定", new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                         }
                     });
                     builder.create().show();
                     UpdateManager.refrushUpdateInfo("4", mDownloadSize, mDownloadFileSize, 
                    		 UpdateManager.getDownloadLink(),CTopWnd.getDeviceIDOrSdCardID(mActivity, 
                    		 mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getAppVersionCode(), 
                    		 GetMapVersion(mAppVerInfo.getDataPath() + "/0"), mActivity, null);
                          
                     break;            
                  
                }
                // Zero or negative byte counts update mDownloadSize only.
                case MSG_DOWNLOAD_PROGRESS:
                {
                    Log.i(TAG, "MSG_DOWNLOAD_PROCESS_BAR: " + msg.arg1);
                    mDownloadSize = msg.arg1;
                    if (msg.arg1 > 0)
                    {
                        if (UpdateManager.isUpdateMap()) {
                            mTextViewInfo.setText( "正在下载地图..." );
                        } else {
                            mTextViewInfo.setText( "正在下载最新版应用程序..." );
                        }
                        mProgressBar.setProgress( msg.arg1 );
                        mTextViewProcess.setText( (msg.arg1 / (1024 * 1024)) + "." + 
                              ((msg.arg1 / 1024 / 102) % 10) + "M/" + mMaxSizeMB + "M");
                    }
                    break;
                }
               
                case ACTION_START_DOWNLOAD:
                {
                    startDownload();
                    break;
                }
                
                case ACTION_SHOW_ERRORDLG:
                {
                     if (msg.obj != null)
                     {
                         ShowErrMsg((String)msg.obj);
                     }
                     break;
                }
            }
        }
    };
    /**
     * Downloads only when update info reports an app or map update. Without Wi-Fi it needs mobile
     * data plus a one-time confirmation. Otherwise it records the app version as the map version
     * and opens the map.
     */
    private void startDownload()
    {
        if (UpdateManager.isUpdateApp() || UpdateManager.isUpdateMap())
        {          
            // With no network at all the state goes back to 0 and the text to paused, so the next
            // tap retries.
            if (!Utils.isWifiOk(mActivity))
            {
                 if(!Utils.isMobileNetOk(mActivity))
                 {
                     AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                     builder.setTitle("错误提示");
                     builder.setMessage("无法连接网络, 请检查网络连接!");
                     builder.setCancelable(false);
                     builder.setNegativeButton("确定", new DialogInterface.OnClickListener()
                     {
                      public void onClick(DialogInterface dialog, int which)
                      {
                          dialog.dismiss();
                      }
                               
                   });
                      builder.create().show();
                      mDownloadButtonState = 0;
                      mTextViewInfo.setText("已暂停");
                      return;
                  }
                  // On confirmation the flag is cleared and startDownload runs again, this time
                  // past the warning.
                  if(mRemindGPRS)
                  {
                      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                      builder.setTitle("提示");
                      builder.setMessage("当前不是Wi-Fi网络, 下载离线地图包将产生流量费用(具体资费情况请咨询当地运营商), 确定继续下载吗?");
                      builder.setCancelable(false);
                      builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                      {
                         public void onClick(DialogInterface dialog, int which)
                         {
                             dialog.dismiss();
                             mRemindGPRS = false;
                             startDownload();
                         }
                               
                   });
                      builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                      {
                         public void onClick(DialogInterface dialog, int which)
                         {
                             dialog.dismiss();
                             mRemindGPRS = true;
                             mDownloadButtonState = 0;
                             mTextViewInfo.setText("点击开始下载离线地图数据");
                         }
                      });
                          
                      builder.create().show();
                      return;
                  }
                  
              } 
              
              mTextViewInfo.setText("正在连接...");   
                
              // The data folder is created before the downloader writes into it.
              File file = new File( mAppVerInfo.getDataPath() );
              if( !file.exists() )
              {
                  if (!file.mkdirs())
                  {
                      // the data folder could not be created
                      if (Build.VERSION.SDK_INT >= 19)
                      {
                          // getExternalCacheDirs is available from API 19
                          try
                          {
                              // Found through getMethod on the runtime class, which includes
                              // public methods the activity inherits. The returned array is not
                              // used.
                              Method m = this.getClass().getMethod("getExternalCacheDirs");
                              m.invoke(mActivity);
                              
                          }
                          catch (Exception e)
                          {
                              e.printStackTrace();
                          }
                      }
                      
                  }                           
              }             

              String dstFileName = null;
              URL url = null;
              try
              {
                  // The target file name and link come from the last update info. A malformed link
                  // returns without creating a downloader.
                  dstFileName = mAppVerInfo.getDataPath() + File.separator
                          + UpdateManager.getDownloadFileName();
                  url = new URL(UpdateManager.getDownloadLink());  
              }
              catch (MalformedURLException e)
              {
                  return;
              } 
              
                 // The device ID, package name, version code and the timing values from
                 // UpdateManager go to the downloader, which reports back through
                 // mDownloadHandler.
                 mFileDownloader = new FileDownloader(mActivity, url, 
                		 dstFileName, 1, CTopWnd.getDeviceIDOrSdCardID(mActivity, 
                		 mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getPackageName(), 
                		 mAppVerInfo.getAppVersionCode(),UpdateManager.getTimeLess(),
                		 UpdateManager.getInterval());
              mFileDownloader.start(mDownloadHandler);  
              mDoExitTip = true;
        }
        else // has the newest version
        {
        	// With no update available, writing the version file makes GetMapVersion match the app
        	// version on the next start.
        	SetMapVersion(mAppVerInfo.getDataPath() + "/0", mAppVerInfo.getAppVersionCode());
            startNavigator();
              
        }
    }
    
    /**
     * Checks free space, shows the progress bar and records the archive name and app version,
     * which lets startChineseVer resume after an interruption. It then starts UnzipThread. On a
     * shortage it shows a blocking dialog instead.
     */
    private void startUnzipFile(File zipfile, String destFolderPath)
    {
    	Log.d(TAG, "startUnzipFile");
        File dirFile = new File(destFolderPath);
        if (!dirFile.exists())
        {
          dirFile.mkdirs();
        }
   
        long requiredMb = 0;
        
        // The Google Play variant sums both non-null archive slots, because the patch is unpacked
        // right after the main file.
        if (mAppVerInfo.isGooglePlayVer())
        {
            if (mObbFiles[0] != null)
            {
                requiredMb += mObbFiles[0].length() / 1024 / 1024 / 8 * 10 ;
            }
            
            if (mObbFiles[1] != null)
            {
                requiredMb += mObbFiles[1].length() / 1024 / 1024 / 8 * 10 ;
            }
        }
        else
        {
             // Space is estimated as 10/8 of the archive size in whole megabytes. Example: 805 MB
             // gives 805/8 = 100, times 10 = 1000 MB.
             requiredMb = zipfile.length() / 1024 / 1024 / 8 * 10 ;
        }
             
        if (Utils.getAvailableSpaceMb(destFolderPath) < requiredMb)
        {
        	ShowErrMsg(mAppVerInfo.isGooglePlayVer() ? 
                    "Your disk space is less than " + 
                    (requiredMb + 1) + "M, please clean the disk and restart synoria." :
                        "您的磁盘空间少于" + (requiredMb + 1) + 
                        "M, 请清理磁盘后重启erlinyou.");
        }
        else
        {
            if (!mAppVerInfo.isGooglePlayVer())
            {
                mTextViewInfo.setText("正在准备离线地图数据, 请稍候...");
            }
            else
            {
                mTextViewInfo.setText("Preparing map data...");
            }
            // The bar's maximum is the estimate. It starts at 2, and mUnzipHandler adds the same 2
            // to every update.
            mProgressBar.setMax((int)requiredMb); 
            mProgressBar.setProgress(2);
            mTextViewInfo.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mBackgroundView.setBackgroundResource(R.drawable.bg_normal);
            Log.d(TAG, "start UnzipThread");
            Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_UNZIP_FILENAME, zipfile.getName());                
            
            Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_APP_VER, String.valueOf(mAppVerInfo.getAppVersionCode()));
            UnzipThread unzipThread = new UnzipThread(zipfile, destFolderPath);
            unzipThread.start();
            mDoExitTip = true;
        }  
    
    }
    
    /**
     * Extracts one archive into the destination folder off the UI thread. It reports progress,
     * completion (carrying the archive File) or failure to mUnzipHandler.
     */
    private class UnzipThread extends Thread
    {
        private File mZipFile = null;
        private String mDestFolderPath = null;
        public UnzipThread(File fileSource, String strDestPath)
        {
             mZipFile = fileSource;
             mDestFolderPath = strDestPath;
        }
        
        public void run()
        {
       	    // Missing inputs are reported as a failure so that the dialog still appears.
       	    if (mZipFile == null || mDestFolderPath == null)
        	{
        	   mUnzipHandler.sendEmptyMessage(MSG_ON_UNZIP_FAILED);
        	   return;
        	}
       	    
        	try
        	{
        	    long lRead = 0;
        	    
                ZipEntry zipEntry;
                String szName = "";
                //find delete.list first
                try
                {
                    // First pass: finds the delete list, copies it out and applies it before
                    // anything is extracted. Errors in this pass are only printed, and extraction
                    // still proceeds.
                    ZipInputStream inZip =  new ZipInputStream(new FileInputStream(mZipFile));
                    if(inZip != null)
                    {
                        while ((zipEntry = inZip.getNextEntry()) != null && mUnzipRunning)
                        {
                            szName = zipEntry.getName();
                            if (szName.equals(deleteListFile))
                            {
                                File deleteFile = new File(mDestFolderPath + File.separator + szName);
                                if (deleteFile.exists())
                                    deleteFile.delete();
                                
                                FileOutputStream out = new FileOutputStream(deleteFile);
                                byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
                                int len;
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this copies exactly the delete list.
                                while ((len = inZip.read(buffer)) != -1)
                                {
                                    out.write(buffer, 0, len);
                                }
                                
                                out.flush();
                                out.close();
                                
                                Log.d(TAG, "DeleteFileInList");
                                // Deletion runs before the second pass, so files that the archive
                                // brings back are written after the old ones are removed.
                                DeleteFileInList(mDestFolderPath);
                                break;
                            }
                        }     
                        inZip.close();
                    }
                }
                catch (FileNotFoundException fe)
                {
                    fe.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                

                // extract all entries
                ZipInputStream inZip =  new ZipInputStream(new FileInputStream(mZipFile));

                // Second pass: every entry is written, and existing files are replaced. Clearing
                // mUnzipRunning stops both the entry loop and the copy loop.
                long lastTime = 0;
                while ((zipEntry = inZip.getNextEntry()) != null && mUnzipRunning)
                {              
                    szName = zipEntry.getName();
                    
                    // Directory entry names end with "/", which is cut off before mkdirs.
                    if (zipEntry.isDirectory())
                    {
                        szName = szName.substring(0, szName.length() - 1);
                        File folder = new File(mDestFolderPath + File.separator + szName);
                        // Entries whose canonical path falls outside the destination are skipped.
                        if (!isInsideFolder(folder, mDestFolderPath))
                            continue;
                        folder.mkdirs();
                    }
                    else
                    {
                        File file;
                            file = new File(mDestFolderPath + File.separator + szName);

                        if (!isInsideFolder(file, mDestFolderPath))
                            continue;

                        if (file.exists())
                            file.delete();

                        FileOutputStream out = new FileOutputStream(file);
                        byte[] buffer = new byte[UNZIP_BUFFER_SIZE * 5];
                        int len;
                        while ((len = inZip.read(buffer)) != -1 && mUnzipRunning)
                        {
                            out.write(buffer, 0, len);
                            lRead += len;
                            long now = SystemClock.elapsedRealtime();
                            // Progress is posted at most every 2000 ms, followed by a 300 ms
                            // pause. lRead counts uncompressed bytes, so the bar can pass the
                            // estimated maximum.
                            if (now - lastTime > 2000L)
                            {
                                mUnzipProcess = (int) (lRead / (1024 * 1024));
                                mUnzipHandler.sendEmptyMessage(MSG_ON_UNZIP_PROCESS);
                                
                                lastTime = now;
                                Thread.sleep(300);
                            }
                        }
                        out.flush();
                        out.close();
                    }                
                }

                inZip.close();
                // An aborted run leaves the archive and the saved name in place, so the next start
                // resumes from the beginning.
                if (!mUnzipRunning) // aborted: the zip stays for the next start
                    return;
                
                // Downloaded archives are deleted once unpacked. Archives of the Google Play
                // variant are kept so their names can be compared on later starts.
                if (!mAppVerInfo.isGooglePlayVer())
                {
                    mZipFile.delete();
                }
                // The archive File goes with the message so that the handler can tell the main
                // archive from the patch.
                mUnzipHandler.sendMessage(mUnzipHandler.obtainMessage(MSG_ON_UNZIP_COMPLETED, mZipFile));
        	}
        	catch (FileNotFoundException fe)
        	{
        		fe.printStackTrace();
        		mUnzipHandler.sendEmptyMessage(MSG_ON_UNZIP_FAILED);
        	}
        	catch (IOException e) 
        	{
        		e.printStackTrace();
        		mUnzipHandler.sendEmptyMessage(MSG_ON_UNZIP_FAILED);
        	}
        	catch(Exception e)
        	{
        	    e.printStackTrace();
                mUnzipHandler.sendEmptyMessage(MSG_ON_UNZIP_FAILED);
        	}
        }
    }
  
    /**
     * Runs on the UI thread and owns every view change for the unzip, including the hand-over to
     * the map.
     */
    private Handler mUnzipHandler = new Handler()
    {
    	@Override 
        public void handleMessage(Message msg)
        {
    	    super.handleMessage(msg);
    	    switch (msg.what)
        	{
    	        case MSG_ON_UNZIP_PROCESS:
    	        {
    	            // The 2 matches the starting progress set in startUnzipFile.
    	            mProgressBar.setProgress(mUnzipProcess + 2);
    	            break;
    	        }
        		case MSG_ON_UNZIP_COMPLETED:
        		{
        		    Log.d(TAG, "MSG_ON_UNZIP_COMPLETED");
        		    // after the main obb file, unzip the patch obb file too
        		    if (mAppVerInfo.isGooglePlayVer() && mObbFiles != null && 
        		            mObbFiles.length == 2)
        		    {
        		        // After the main archive, the patch is unpacked in a second thread if
        		        // present, and the hand-over waits for that run's completion.
        		        if (mObbFiles[0] != null && mObbFiles[0].equals(msg.obj))
        		        {
        		            if (mObbFiles[1] != null)
        		            {
        		                Thread thread = new UnzipThread(mObbFiles[1], mAppVerInfo.getDataPath());
        		                thread.start();
        		                break;
        		            }
        		        }
        		    }
        		    
        		    // The Google Play variant saves the names it used, so startGooglePlayStoreVer
        		    // skips them next time. Other variants clear the saved archive name, which
        		    // ends the resume check.
        		    if (mAppVerInfo.isGooglePlayVer())
        		    {
        		        if (mObbFiles[0] != null)
        		            Utils.setConfig(mActivity, Utils.KEY_USING_OBB_MAIN_FILE, mObbFiles[0].getName());
        		        if (mObbFiles[1] != null)
        		            Utils.setConfig(mActivity, Utils.KEY_USING_OBB_PATCH_FILE, mObbFiles[1].getName());  
        		    }
        		    else
        		        Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_UNZIP_FILENAME, "");
        		    
        		    // The data is marked present so that startNavigator initialises the map
        		    // instead of showing the missing-data error.
        		    mAppVerInfo.setDataState(true);        		    
        		    mSplash.setVisibility( View.GONE );
        		    startNavigator();
        		    mDoExitTip = false;
        		    
        			break;
        		}
        		case MSG_ON_UNZIP_FAILED:
        		{
        		    Log.d(TAG, "MSG_ON_UNZIP_FAILED");
        		    String errMessage = mAppVerInfo.isGooglePlayVer() ? 
        		            "An error occurred while preparation, please restart synoria.":
                            "解压地图数据出错, 请重新启动erlinyou.";
        			ShowErrMsg(errMessage);
        		    mDoExitTip = false;
        			break;
        		}
        	}
        }
    };
    
    /**
     * Cleared only by the Back-key abort, and never set again within the process.
     */
    private boolean mUnzipRunning = true;

    /**
     * Compares canonical paths, so ".." and links are resolved first. Example: with destination
     * /sd/app, the entry "../x" resolves to /sd/x and is rejected.
     */
    private static boolean isInsideFolder(File file, String folderPath) throws IOException
    {
        String base = new File(folderPath + File.separator).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator appended to the base keeps a sibling such as /sd/appdata from passing as a
        // prefix of /sd/app.
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Only a first Back press during a download or unzip is intercepted; returning true keeps
        // the activity open while the dialog asks.
        if ( keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 && mDoExitTip)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("是否终止当前操作?");
            builder.setCancelable(false);
            builder.setPositiveButton("是", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Confirming reports status "3", stops the downloader and the unzip loop, then
                    // finishes the activity.
                    UpdateManager.refrushUpdateInfo("3", mDownloadSize, mDownloadFileSize, 
                    		UpdateManager.getDownloadLink(), CTopWnd.getDeviceIDOrSdCardID(
                    		mActivity, mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getAppVersionCode(), 
                    		GetMapVersion(mAppVerInfo.getDataPath() + "/0"), mActivity, null);
                    if (mFileDownloader != null)
                        mFileDownloader.stop();
                    mUnzipRunning = false;
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setNegativeButton("否", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            builder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Overwrites the version file with the decimal code. Write errors are ignored, which leaves
     * the old value or no file.
     */
    public void SetMapVersion(String dataPath, int versionCode)
    {
        File versionFile = new File(dataPath, packgeVersionFile);
        try
        {
            String strCode = Integer.toString(versionCode);
            
            FileOutputStream fos = new FileOutputStream(versionFile, false);
            fos.write(strCode.getBytes());
            fos.close();          
        }
        catch(Exception e)
        {
         
        }
    }

    /**
     * Reads the map version stored in a data folder. Example: a file whose first line is "25"
     * gives 25.
     */
    public int GetMapVersion(String dataPath)
    {
        int ret = 0;
        File filePath = new File(dataPath);
        
        // A missing folder gives 0.
        if (!filePath.exists())
            return ret;

        File versionFile = new File(dataPath, packgeVersionFile);
        // A folder without a version file gives 1.
        if(!versionFile.exists())
            return 1;

        BufferedReader fin = null;
        try {
            fin = new BufferedReader(new FileReader(versionFile));
            String strCode = fin.readLine();
            fin.close();
            return Integer.valueOf(strCode.trim());
        } catch (IOException | RuntimeException e) { // unreadable, empty or not a number
            e.printStackTrace();
        }
        finally
        {
            if (fin != null)
            {
                try {
                    fin.close();
                }  catch (IOException e) {
                }
            }
        }
        return 0;
    }
    
    /**
     * Exact path match ignoring case; prefixes do not count, so keeping a folder does not keep the
     * files under it.
     */
    public boolean keepFile(String filePath,ArrayList<String> keepList)
    {
        boolean bKeep=false;
        for(int i=0;i<keepList.size();i++)
        {
            if(filePath.compareToIgnoreCase(keepList.get(i))==0)
            {
                bKeep=true;
                break;
            }
        }
        return bKeep;
    }
    
    /**
     * Deletes a file, or a folder tree, while sparing files in keepList. Any path that is not a
     * directory, including one that does not exist, is handed to File.delete. It always returns
     * true.
     */
    public boolean deletefile(String delpath,ArrayList<String> keepList) throws Exception
    {
        try {

            File file = new File(delpath);

            if (!file.isDirectory())
            {
                if(!keepFile(file.getPath(), keepList))
                {
                      file.delete();
                }
            }
            else if (file.isDirectory())
            {

                // Children are handled first: files are deleted unless kept, and sub-folders are
                // handled the same way.
                String[] filelist = file.list();
                for (int i = 0; i < filelist.length; i++) {
                    File delfile = new File(delpath + "/" + filelist[i]);
                    if (!delfile.isDirectory())
                    {
                        if(!keepFile(delfile.getPath(), keepList))
                        {
                            delfile.delete();
                        }
                       
                    }
                    else if (delfile.isDirectory())
                    {
                        deletefile(delpath + "/" + filelist[i],keepList);
                    }
                }
                // File.delete fails on a non-empty directory, so a folder that still holds a kept
                // file survives.
                file.delete();
            }

        }
        catch (FileNotFoundException e) {        
            System.out.println("deletefile() Exception:" + e.getMessage());
        }
        return true;
    }
    
    /**
     * Applies delete.list from the destination folder. It returns false only when the list is
     * missing, and true even after a read error.
     */
    public boolean DeleteFileInList(String mDestFolderPath)
    {
        boolean bSucc = false;
        File file = new File(mDestFolderPath + File.separator + deleteListFile);
        if (!file.exists())
            return bSucc;
        
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
    
            ArrayList<String> keepList=new ArrayList<String>();
            
            String fileName;
            // read every line
            while ((tempString = reader.readLine()) != null)
            {
                // Keep lines are collected as they are read, so a keep entry protects only against
                // delete lines below it. Example: "[keep]maps/a.dat" then "maps" removes all of
                // maps except a.dat.
                if (tempString.startsWith(keepfileHeader))
                {
                    keepList.add(mDestFolderPath + File.separator+tempString.substring(keepfileHeader.length()));
                }
                else
                {
                    fileName = mDestFolderPath + File.separator + tempString;
                    // Listed paths that resolve outside the destination folder are skipped.
                    if (!isInsideFolder(new File(fileName), mDestFolderPath))
                        continue;
                    try
                    {
                        deletefile(fileName,keepList);
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, "Failed to delete file");
                    }
                }
            }

            reader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e1)
                {
                }
            }
        }
        // Per-file failures were logged above and do not change the result.
        bSucc = true;
        return bSucc;
    }
    
    /**
     * Mutable pair returned by GPSForecast.getLocation.
     */
    private class LocationParam
    {
        public double longitude = 0.0;
        public double latitude = 0.0;
    }

    /**
     * Builds a log line for every fix from the LocationClient. Only network-type fixes can reach
     * CTopWnd, and only when there is no valid GPS fix and a connection exists.
     */
    public class MyLocationListener implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return ;
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(location.getLocType());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append("\nlontitude : ");
            sb.append(location.getLongitude());
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            // GPS-type fixes are only logged, because GPS positions arrive through
            // locationListener.
            if (location.getLocType() == BDLocation.TypeGpsLocation){
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                // The fix time string is parsed as "yyyy-MM-dd HH:mm:ss". If parsing fails, the
                // current time set just before is used.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date=new Date(System.currentTimeMillis());
                try {
                    date = format.parse(location.getTime());
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Heading comes from the compass, as for platform network fixes.
                if (!bGPSValid)
                {
                    if(IsConnOk())
                         m_wTopWnd.SetGPSData(
                                true, date.getTime(), location.getAltitude(), location.getSpeed(),
                                fCompassAngle,
                                0.0f,
                                location.getLatitude(), location.getLongitude(), true, true, (int)location.getRadius());

                }
            }
            Log.d("LocSDK3", sb.toString());
          
        }



        @Override
        public void onReceivePoi(BDLocation location) {
        }
    }

	private long mTime = 0;
	 /**
	  * Starts a manual update check, then reports the outcome through updateHandler. It ignores
	  * calls while an update download is starting or a check dialog is still open.
	  */
	 public void checkNewVersion()
	    {
	    	// mProgressDialog stays non-null until the result arrives, even if the user cancels
	    	// the dialog, so checks stay blocked until then.
	    	if(UpdateThread.getCurState() == UpdateThread.STATE_START || mProgressDialog != null)
	    		return;
	    	Log.d(TAG, "checkNewVersion");
	    	//get the notification manager
	        updateNotificationManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			     
			//Dialog
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMessage("Please wait...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			// Runs when the server answers. An app update stores the link, file name and
			// description for serviceConnection and popDialog. The result then goes to
			// updateHandler with arg1 0 for an update or 1 for up to date.
			UpdateManager.UpdateListener listener = new UpdateManager.UpdateListener()
	        {
	            @Override
	            public void onRefreshFinished(boolean success)
	            {
	            	Log.d(TAG, "onRefreshFinished: " + success);
	                if (!success)
	                {
	                    updateHandler.sendMessage(updateHandler.obtainMessage(MSG_UPDATE_RETURN_ERROR));
	                }
	                else
	                {
	                	if(UpdateManager.isUpdateApp())
	                	{
	                		Log.d(TAG, "isUpdateApp is true");
	                		// These fields are read later, once UpdateService connects, so they
	                		// must be set before startUpdate runs.
	                		fileAddr = UpdateManager.getDownloadLink();
	                        fileName = UpdateManager.getDownloadFileName();
	                        fileDescription = UpdateManager.getDescription();
	                        Message msg = updateHandler.obtainMessage(MSG_UPDATE_CHECK_FINISH) ;
	                        msg.arg1 = 0;
	                        updateHandler.sendMessage(msg);
	                	}
	                        
	                	else
	                	{
	                		Message msg = updateHandler.obtainMessage(MSG_UPDATE_CHECK_FINISH) ;
	                		msg.arg1 = 1;
	                		updateHandler.sendMessage(msg);
	                	}
	                }
	            }
	        };
			UpdateManager.refrushUpdateInfo("0", 0, 0, mAppVerInfo.getPackageName(), CTopWnd.getDeviceIDOrSdCardID(
	                mActivity, mAppVerInfo.isCnSdCardVer()), mAppVerInfo.getAppVersionCode(), 
	                GetMapVersion(mAppVerInfo.getDataPath() + "/0"), mActivity, listener);
	       
	    }
	 
	 /**
	  * Details of the last app update found by checkNewVersion: fileAddr is the source, and
	  * fileName is the target under the data path.
	  */
	 private String fileAddr = null;
	 private String fileName = null;
	 private String fileDescription = null;
	 /**
	  * Codes for updateHandler. MSG_CHECK_UPDATE is public and reaches mHandler, which calls
	  * checkNewVersion.
	  */
	 private static final int MSG_UPDATE_CHECK_FINISH = 200;
	 private static final int MSG_UPDATE_RETURN_ERROR = 201;
	 public static final int MSG_CHECK_UPDATE = 205;
	 
	 /**
	  * Receives check results from the listener and download progress from UpdateService after
	  * setHandler, and drives notification 0.
	  */
	 private Handler updateHandler = new Handler()
	    {
	        public void handleMessage(Message msg)
	        {
	            switch (msg.what)
	            {
	                case MSG_UPDATE_CHECK_FINISH:
	                {
	                	Log.d(TAG, "MSG_CHECK_FINISH");
	                	// Both result cases dismiss and clear the dialog; that clearing re-enables
	                	// checkNewVersion.
	                	mProgressDialog.dismiss();
	                	mProgressDialog = null;
	                	int result = msg.arg1;
	                	if(result == 0)
	                		popDialog(fileDescription);
	                	else if(result == 1)
	                		messageBox("您目前的版本已经是最新版!");
	                    break;
	                }
	                case MSG_UPDATE_RETURN_ERROR:
	                {
	                	Log.d(TAG, "message_error");
	                	mProgressDialog.dismiss();
	                	mProgressDialog = null;
	                	messageBox("无法连接到网络，请检查网络配置!");
	                    break;
	                }
	                case UpdateThread.MSG_DOWNLOAD_START:
	                {
	                    // A fresh notification opens this activity when tapped. Progress updates
	                    // reuse it under id 0.
	                    updateNotification = new Notification();
	                    updateIntent = new Intent(mActivity, Synoria.class);
	                    updatePendingIntent = PendingIntent.getActivity(mActivity, 0, updateIntent, 0);
	                    updateNotification.icon = R.drawable.icon;
	                    updateNotification.tickerText = "开始下载";
	                    updateNotification.setLatestEventInfo(mActivity, fileName, "下载进度- 0%", updatePendingIntent);
	                    updateNotificationManager.notify(0, updateNotification);
	                    break;
	                }
	                case UpdateThread.MSG_DOWNLOAD_UPDATE:
	                {
	                    Log.d(TAG, "receive_MSG_DOWNLOAD_UPDATE");
	                    updateNotification.setLatestEventInfo(mActivity, "正在下载", "下载进度- " + formatSize(msg.arg1) + "/" + formatSize(msg.arg2), updatePendingIntent); 
	                	updateNotificationManager.notify(0, updateNotification); 
	                	break;
	                }
	                // On finish the notification is cleared, the service is unbound and stopped,
	                // and the APK is installed from the data path.
	                case UpdateThread.MSG_DOWNLOAD_FINISH:
	                {
	                	Log.d(TAG, "receive_MSG_DOWNLOAD_FINISH");
	                	updateNotificationManager.cancel(0);
	                	
						if (isServiceRun)
	        	        {
	        	            unbindService(serviceConnection);
	        	            isServiceRun = false;
	        	        }
	        	        stopService(new Intent(mActivity, UpdateService.class)); 
	        	        Utils.installApk(mActivity, mAppVerInfo.getDataPath() + File.separator + fileName);
	                	break;
	                }
	            }
	        }
	    };
	    
		/**
		 * Formats a byte count. Examples: 500 gives "500B" and 1,572,864 gives "1.5M". Below 1 MiB
		 * whole kilobytes are used, and gigabytes get one decimal.
		 */
		private static String formatSize(long size)
		{
			String strSize = "";
			try 
			{
				DecimalFormat df = new DecimalFormat();
	            // The thresholds are int products; 1024 × 1024 × 1024 = 1,073,741,824 still fits
	            // in int.
	            if (size < 1024) {
	                strSize =  size + "B";
	            } else if (size < 1024 * 1024)
	            {
	            	df.applyPattern("0");
	                strSize = df.format((double) size / 1024) + "K";
	            } else if (size < 1024 * 1024 * 1024)
	            {
	            	df.applyPattern("0.0");
	                strSize = df.format((double) size / (1024 * 1024)) + "M";
	            } else {
	            	df.applyPattern("0.0");
	                strSize = df.format((double) size / (1024 * 1024* 1024)) + "G";
	            }
	        } catch (IllegalArgumentException e)
	        {
	            e.printStackTrace();
	            strSize = "未知大小";
	        }

	        return strSize;
	    }
		
	    /**
	     * The upgrade button starts the download service, and cancel only closes the dialog.
	     */
	    private void popDialog(String message)
	    {
	    	new AlertDialog.Builder(mActivity).setTitle("发现新版本").setIcon(R.drawable.icon)  
	         .setMessage(message).setPositiveButton("升级", new DialogInterface.OnClickListener(){  
	             
	      @Override  
	      public void onClick(DialogInterface dialog, int whichButton)  
	      {  
	    	  startUpdate();
	    	  dialog.dismiss();  
	       }}).setNegativeButton("取消", new DialogInterface.OnClickListener(){  
	  
	      @Override  
	      public void onClick(DialogInterface dialog, int whichButton)  
	      {
	         dialog.dismiss();   
	       }}).show();  
	    }
	    
	    /**
	     * Created in checkNewVersion and used by updateHandler and onDestroy, which both run only
	     * after a check.
	     */
	    private NotificationManager updateNotificationManager = null;    
	    private Notification updateNotification = null;
	    private Intent updateIntent = null;
	    private PendingIntent updatePendingIntent = null; 
	    /**
	     * Set when UpdateService connects; onDestroy uses it to decide whether the service must be
	     * stopped.
	     */
	    private UpdateService myService = null;
	    /**
	     * True from the bind request until the unbind. As a static it survives activity
	     * re-creation within one process.
	     */
	    private static boolean isServiceRun = false;
	    
	    /**
	     * Binds UpdateService, which starts the download in onServiceConnected. A second call
	     * while bound or while a download is starting does nothing.
	     */
	    private void startUpdate()
	    {
	    	Log.d(TAG, "startUpdate");
	    	if(UpdateThread.getCurState() == UpdateThread.STATE_START || isServiceRun)
	    		return;
	    	Intent bindIntent = new Intent(this, UpdateService.class);
	        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
	        isServiceRun = true;
	    }

	    private void messageBox(String message)
	    {
	        Log.d(TAG, "toast");
	        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
	    }
	    
	    /**
	     * Non-null while a check is waiting; checkNewVersion and the two result cases use it as
	     * the in-progress marker.
	     */
	    ProgressDialog mProgressDialog = null;
	   
	    /**
	     * On connection the service gets updateHandler and an ACTION_START_UPDATE intent with the
	     * source address and destination path.
	     */
	    private ServiceConnection serviceConnection = new ServiceConnection()
	    {

	        @Override
	        public void onServiceConnected(ComponentName name, IBinder iservice)
	        {
	            myService = ((UpdateService.ServiceBinder) iservice).getService();
	            myService.setHandler(updateHandler);
	            Intent intent = new Intent(mActivity, UpdateService.class);
	            intent.setAction(UpdateService.ACTION_START_UPDATE);                   
	            intent.putExtra(UpdateService.FILEADDR, fileAddr);
	            intent.putExtra(UpdateService.DESTFILE, mAppVerInfo.getDataPath() + File.separator + fileName);
	            startService(intent);
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName name)
	        {
	        		Log.d(TAG, "MainActivity_onServiceDisconnected");
	                myService = null;
	        }
	    };  
	    
	    /**
	     * The two world-splash buttons, set up by startWorldSplash.
	     */
	    Button btn1 = null;
	    Button btn2 = null;	  
	    /**
	     * Shows a portrait splash offering the world-list app. The first button opens the store
	     * chooser, and the second continues into this app.
	     */
	    private void startWorldSplash(){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.world_splash);
            btn1 = (Button)findViewById(R.id.button1);
            btn1.setTextColor(0xffffffff);          
            btn2 = (Button)findViewById(R.id.button2);
            btn2.setTextColor(0xffffffff);
            btn1.setBackgroundResource(R.color.buttonOn_color_blue);
            btn2.setBackgroundResource(R.color.buttonOn_color_blue);
            btn1.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setBackgroundResource(R.color.buttonDown_color_blue);
                    }else if(event.getAction() == MotionEvent.ACTION_UP){
                        v.setBackgroundResource(R.color.buttonOn_color_blue);
                    }
                    // Returning false lets the click listeners still fire after the pressed-colour
                    // change.
                    return false;
                }
            });
            btn2.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setBackgroundResource(R.color.buttonDown_color_blue);
                    }else if(event.getAction() == MotionEvent.ACTION_UP){
                        v.setBackgroundResource(R.color.buttonOn_color_blue);
                    }
                    return false;
                }
            });
            btn1.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ChoosePlatform();
                }
            });
            btn2.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Hides the splash, releases the portrait lock and runs the normal start
                    // without a package name.
                    RelativeLayout worldSplash=(RelativeLayout)findViewById(R.id.worldsplash);
                    worldSplash.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    startProject(null);
                }
            });
        }
    /**
     * Parallel arrays: the same index gives a store's display name, package and fallback web
     * address.
     */
    public static String[] StoreName={"360手机助手","百度手机助手","豌豆荚","应用宝"};
    public static String[] StoreId={"com.qihoo.appstore","com.baidu.appsearch","com.wandoujia.phoenix2","com.tencent.android.qqdownloader"};
    public static String[] StoreUrl={"http://mapp.360.cn/d","http://m.baidu.com/app","http://m.wandoujia.com/","http://a.app.qq.com/o/simple.jsp?pkgname=com.tencent.android.qqdownloader"};
    /**
     * The position picked in the list is passed straight to OpenAppStore as the index into the
     * store arrays.
     */
    public void ChoosePlatform()
    {
        new AlertDialog.Builder(this).setTitle("请选择下载平台").setIcon(android.R.drawable.ic_dialog_info).setItems(StoreName, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                OpenAppStore(which);    
            }
        }).setNegativeButton("取消", null).show();   
    }
    
    /**
     * If the store app is installed, its details page for the world-list package opens in that
     * store. Otherwise a toast names the store and the fallback address opens. Launch failures are
     * only printed.
     */
    public void OpenAppStore(int nIndex)
    {
        if(Utils.isInstalled(this, StoreId[nIndex], false))
        {
            try {
                // setPackage limits the market intent to the chosen store, so another store app
                // cannot take it.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + pgName));
                intent.setPackage(StoreId[nIndex]);
                this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // The toast names the missing store twice: once as not installed, and once as the app
            // to install.
            Toast.makeText(this, "您尚未安装"+StoreName[nIndex]+"，请点击下载安装"+StoreName[nIndex], Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(StoreUrl[nIndex])));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
