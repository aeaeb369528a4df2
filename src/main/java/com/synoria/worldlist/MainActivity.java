/*
 * Presents a list of offline map packages and drives their download, pause, cancel, unzip and
 * deletion from one main-thread Handler. Taps, dialogs, the download queue and the unzip worker
 * all post messages whose what is a CityItemInfo state and whose arg1 is a city ID; the handler
 * finds that row, changes its state, moves it between the downloaded and not-downloaded sections
 * and refreshes the list and a status-bar notification. The list always starts with three fixed
 * header rows: the downloaded title, an optional "no map" tip, and the not-downloaded title,
 * followed by rows sorted by city ID within each section. A second queue and handler download a
 * newer app package when a map needs it. onCreate registers a Wi-Fi receiver and binds
 * CallService, and stopDownloadActivity undoes both exactly once.
 */
package com.synoria.worldlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.synoria.Synoria;
import com.synoria.StorageManager;
import com.synoria.Utils;
import com.synoria.call.CallService;
import com.synoria.my.chinese.R;
import com.synoria.worldlist.cityinfo.CityItemInfo;
import com.synoria.worldlist.cityinfo.CityListInfo;
import com.synoria.worldlist.cityinfo.ReadXMLInfo;
import com.synoria.worldlist.download.DownloadQueue;
import com.synoria.worldlist.download.UnzipThread;
import com.synoria.worldlist.setting.SettingMainActivity;
import com.synoria.worldlist.vo.OpenRecordInputVo;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
{   // 常量
    private final static String TAG = MainActivity.class.getSimpleName();
    /**打开记录上报地址*/
    private static final String OPEN_RECORD_URL = "http://webservice.mapdl.example/appdownload!recordOpenOperation";

    // 用于区分应用在后台下载ID号
    private final static int NOTIFICATION_ID_DOWNLOAD = 100;
    //已下载实例
    private final static CityItemInfo ITEM_DOWNLOADEDTITLE = new CityItemInfo(-1,"已下载","", 0, "点击打开，长按删除","", CityItemInfo.TYPE_DOWNLOADED_TITLE,0,0);
    //未下载地图实例
    private final static CityItemInfo ITEM_NOMAPTIP = new CityItemInfo(-2, "尚未下载任何地图","", 0, "","",CityItemInfo.TYPE_NOMAP_TIP,0,0);
    //未下载实例
    private final static CityItemInfo ITEM_NODOWNLOADTITLE = new CityItemInfo(-3,"未下载","", 0, "点击开始下载或暂停","",CityItemInfo.TYPE_NODOWNLOAD_TITLE,0,0);
    //文件保存地址
    private static String mDownloadPath = null;
    //解析xml后的结构链表
    private List<CityItemInfo> mCityItemInfos = null;
    //listview的适配器
    private CityListViewAdapter mCityListViewAdapter = null;
    //下载同步队列
    private DownloadQueue mDownloadQueue = null;
    //下载apk同步队列
    private DownloadQueue mDownloadApk = null;
    //更新对话框
    private ProgressDialog mProgressDialog = null;
    /**
     * True while the list is being scrolled or flung; the state handler then skips
     * notifyDataSetChanged, and the row changes it made show up on the next refresh after
     * scrolling stops.
     */
    private boolean mIsScrolling=false;

    /**标记是否开始标志 */
    private boolean mStarted = false;
    /**临时存储下载的地图信息 */
    private CityItemInfo mTmpInfo = null;
    //标示线程
    private UnzipThread mUnzipThread = null;
    //下载重试计数
    private int mRetryCount = 0;
    /**
     * Placeholder row (city ID -4, carrying this app's package name) handed to mDownloadApk when a
     * newer app package is downloaded; it never appears in mCityItemInfos.
     */
    private CityItemInfo mDownloadApkInfo = null;
    /**
     * While true, starting a download without Wi-Fi shows a mobile-data confirmation first.
     * Confirming sets it false and re-sends the start message, which passes the check and sets it
     * back to true, so every later download asks again.
     */
    private boolean mPromptGPRS = true;

    /**
     * Static reference to the running instance, used as the Context by the handlers, dialogs and
     * Utils calls; it is set at the start of onCreate.
     */
    public static Activity mActivity = null ;

    /**
     * 处理地图下载、解压过程中的状态消息
     */
    private Handler mUpdateLVHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            // Linear search for the row whose city ID equals msg.arg1. If none matches, index ends
            // at size and the whole message is ignored, so stale messages for removed rows do
            // nothing.
            int size = mCityItemInfos.size();
            int index;
            for(index = 0; index < size; index++)
            {
                if(mCityItemInfos.get(index).getCityID() == msg.arg1)
                    break;
            }

            if(index != size)
            {
                final CityItemInfo info = mCityItemInfos.get(index);
                switch(msg.what)
                {
                    case CityItemInfo.STATE_DOWNLOAD: // 开始下载
                        // Wi-Fi lets the download start at once, and so does a start message
                        // re-sent after the user accepted mobile data (mPromptGPRS false).
                        if(Utils.isWifiOk(mActivity) || !mPromptGPRS)
                        {
                            mPromptGPRS = true;
                            // The storage root is cached in the static mDownloadPath. When it is
                            // still null, it is read from config, then probed via StorageManager,
                            // before the row is queued.
                            if(mDownloadPath != null)
                            {
                                info.setState(CityItemInfo.STATE_DOWNLOAD);
                                moveToNoDownload(info.getCityID());
                                mDownloadQueue.addTask(info);
                            }
                            else
                            {
                                mDownloadPath = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT);
                                // A non-empty saved root is used as is, so the storage question is
                                // only asked until a root has been stored.
                                if(mDownloadPath.length() != 0)
                                {
                                    info.setState(CityItemInfo.STATE_DOWNLOAD);
                                    moveToNoDownload(info.getCityID());
                                    mDownloadQueue.addTask(info);
                                }
                                else
                                {
                                    // Storage choice depends on the number of usable volumes
                                    // found. With none, an error is shown and the path stays null.
                                    // With one, that path is saved and used without asking. With
                                    // several, a chooser dialog opens, and its confirm button
                                    // re-sends this start message once the path is set.
                                    StorageManager.determineStorageOptions(mActivity);
                                    if(StorageManager.count == 0)
                                    {
                                        mDownloadPath = null;
                                        Utils.ShowErrMsg(mActivity, "请插入SD卡或关闭USB大容量存储.");
                                    }
                                    else if(StorageManager.count == 1)
                                    {
                                        mDownloadPath = StorageManager.paths[0];
                                        Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT, mDownloadPath);

                                        // Every successful start marks the row STATE_DOWNLOAD and
                                        // moves it into the not-downloaded section before queuing
                                        // it. A STATE_NEEDUPDATEMAP row therefore leaves the
                                        // downloaded section while it is fetched again.
                                        info.setState(CityItemInfo.STATE_DOWNLOAD);
                                        moveToNoDownload(info.getCityID());
                                        mDownloadQueue.addTask(info);
                                    }
                                    else
                                    {
                                        mDownloadPath = null;
                                        showStorageOption(info.getCityID());
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Without Wi-Fi but with mobile data, the user must confirm. The city
                            // ID is copied into a final local because the button callback runs
                            // later, after this message has been recycled.
                            if(Utils.isMobileNetOk(mActivity))
                            {
                                final int cityID = info.getCityID();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle("提示");
                                builder.setMessage("当前不是Wi-Fi网络, 下载离线地图包将产生流量费用(具体资费情况请咨询当地运营商), 确定继续下载吗?");
                                builder.setCancelable(false);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        mPromptGPRS = false;
                                        // Re-posts the start message for the same city. It now
                                        // reaches the branch above because mPromptGPRS was just
                                        // cleared.
                                        mUpdateLVHandler.sendMessage(mUpdateLVHandler.obtainMessage(CityItemInfo.STATE_DOWNLOAD, cityID, 0));
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();
                            }
                            else
                            {
                                Toast.makeText(mActivity,"连接网络失败",Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // First progress report for a task. It also creates the status-bar
                    // notification on first use, so the notification updates in the other cases
                    // are skipped until one connecting message has arrived.
                    case CityItemInfo.STATE_DOWNLOADCONNECTING: // 下载中
                        info.setState(CityItemInfo.STATE_DOWNLOADCONNECTING);

                        startDownloadNotification();
                        if(mNotificationManager != null)
                        {
                            // Sizes are byte counts divided by 1024 and then by 1000 with integer
                            // division, so 5,242,880 bytes shows as 5120 / 1000 = 5 "MB", and
                            // anything under about 1 MB shows as 0.
                            mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                    info.getTitle() + "地图下载中: " + info.getProgress() / 1024 / 1000 + "MB/" +
                                            info.getMapSize() / 1024 / 1000 + "MB");


                            mDownloadNotification.contentView.setProgressBar(R.id.content_view_progress, info
                                    .getMapSize(), info.getProgress(), false);
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                        }
                        break;
                    // arg2 carries the total size in bytes, which replaces the size estimated from
                    // the list data.
                    case CityItemInfo.STATE_DOWNLOADSTARTED: // 下载开始, arg2 为地图大小
                    {
                        info.setState(CityItemInfo.STATE_DOWNLOADING);
                        info.setMapSize(msg.arg2);

                        // The "download started" toast only appears for a fresh start; after an
                        // automatic retry, mRetryCount is non-zero and the toast is suppressed.
                        if(mRetryCount == 0)
                            Toast.makeText(mActivity,info.getTitle() + "地图开始下载",Toast.LENGTH_LONG).show();

                        if(mNotificationManager != null)
                        {
                            mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                    info.getTitle() + "地图下载中: " + info.getProgress() / 1024 / 1000 + "MB/" +
                                            info.getMapSize() / 1024 / 1000 + "MB");


                            mDownloadNotification.contentView.setProgressBar(R.id.content_view_progress, info
                                    .getMapSize(), info.getProgress(), false);
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                        }
                        break;
                    }
                    // A progress report proves the connection works again, so the retry counter is
                    // cleared and a later failure gets a full set of retries.
                    case CityItemInfo.STATE_DOWNLOADING: // 下载进度变化
                        info.setState(CityItemInfo.STATE_DOWNLOADING);
                        info.setProgress(msg.arg2);
                        mRetryCount = 0;


                        if(mNotificationManager != null)
                        {
                            mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                    info.getTitle() + "地图下载中: " + info.getProgress() / 1024 / 1000 + "MB/" +
                                            info.getMapSize() / 1024 / 1000 + "MB");


                            mDownloadNotification.contentView.setProgressBar(R.id.content_view_progress, info
                                    .getMapSize(), info.getProgress(), false);
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                        }
                        break;
                    // User-requested pause: the row is marked paused and its task removed from the
                    // queue without the second-argument behaviour used for cancellation.
                    case CityItemInfo.STATE_DOWNLOADPAUSE: // 暂停下载
                        info.setState(CityItemInfo.STATE_DOWNLOADPAUSED);
                        mDownloadQueue.removeTask(info, false);

                        if(mNotificationManager != null)
                        {
                            mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                    info.getTitle() + "地图下载已暂停");
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                        }
                        break;
                    // A STATE_DOWNLOADPAUSED message with this meaning is a notice that the
                    // running task has ended, so the queue is only told it has finished; the row's
                    // own state is not changed here.
                    case CityItemInfo.STATE_DOWNLOADPAUSED: // 一个任务结束
                        mDownloadQueue.onFinished();
                        break;
                    case CityItemInfo.STATE_DOWNLOADCANCEL: // 删除地图或取消下载
                        // The row is stored in a field because the dialog buttons run after this
                        // handler returns. The wording depends on whether a finished map is being
                        // deleted or a download is being cancelled.
                        mTmpInfo = info;
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        if(mTmpInfo.getState() == CityItemInfo.STATE_READYTOOPEN)
                            builder.setMessage("确定删除" + info.getTitle() + "地图？(注意：离线地图删除后将无法恢复，如需使用可重新下载)");
                        else
                            builder.setMessage("确定取消下载" + info.getTitle() + "地图？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // On confirm: the task is removed, the map folder is deleted on a
                                // background thread so the main thread is not blocked by file I/O,
                                // and the saved _progress, _version and _size keys are cleared so
                                // the next launch does not restore a paused state for this map.
                                mDownloadQueue.removeTask(mTmpInfo, true);
                                final File file = new File(Utils.getAppFolder(mActivity, mTmpInfo.getPackageName()));
                                if(file != null && file.exists())
                                {
                                    new Thread(){
                                        public void run(){
                                            Utils.deleteFile(file);
                                        }
                                    }.start();
                                }

                                Utils.removeConfig(mActivity, mTmpInfo.getPackageName() + "_progress");
                                Utils.removeConfig(mActivity, mTmpInfo.getPackageName() + "_version");
                                Utils.removeConfig(mActivity, mTmpInfo.getPackageName() + "_size");


                                // The row is reset to not-downloaded with zero progress and moved
                                // back below the not-downloaded title. The list is refreshed here
                                // directly, because this callback runs outside the handler's final
                                // refresh.
                                mTmpInfo.setState(CityItemInfo.STATE_NODOWNLOAD);
                                mTmpInfo.setProgress(0);
                                moveToNoDownload(mTmpInfo.getCityID());
                                mCityListViewAdapter.notifyDataSetChanged();

                                if(mNotificationManager != null)
                                {
                                    mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                            mTmpInfo.getTitle() + "地图: " + "已取消下载");
                                    mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                mTmpInfo = null;
                            }
                        });
                        builder.create().show();
                        break;
                    case CityItemInfo.STATE_DOWNLOADFAILED: // 下载超时
                        // Failures are retried by telling the queue the task finished while
                        // keeping mRetryCount. From 0 the count climbs to 6 over six failures; the
                        // seventh consecutive failure (6 > 5) marks the row failed, drops the task
                        // and resets the count.
                        if(mRetryCount > 5)
                        {
                            mRetryCount = 0;
                            info.setState(CityItemInfo.STATE_DOWNLOADFAILED);
                            mDownloadQueue.removeTask(info, false);
                            mDownloadQueue.onFinished();

                            if(mNotificationManager != null)
                            {
                                mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                        info.getTitle() + "地图: " + "地图下载出错,已暂停");
                                mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                            }

                            Toast.makeText(mActivity,info.getTitle() + "地图下载出错,已暂停",Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            mRetryCount += 1;
                            mDownloadQueue.onFinished();
                        }
                        break;
                    // A finished download starts an UnzipThread that is given this same handler;
                    // the unzip cases below then update the row.
                    case CityItemInfo.STATE_DOWNLOADED: // 开始解压
                        mUnzipThread = new UnzipThread(info, mUpdateLVHandler, mActivity);
                        mUnzipThread.start();

                        break;
                    case CityItemInfo.STATE_UNZIPPING: // 解压中
                        info.setState(CityItemInfo.STATE_UNZIPPING);
                        // Unzip progress is scaled with integer division before multiplying, so
                        // arg2 = 55 gives 55 / 10 * 8 = 40, and arg2 = 9 gives 0. The notification
                        // bar uses mapSize as its maximum.
                        info.setProgress(msg.arg2 / 10 * 8);

                        if(mNotificationManager != null)
                        {
                            mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                    info.getTitle() + "地图: " + "解压中");


                            mDownloadNotification.contentView.setProgressBar(R.id.content_view_progress, info
                                    .getMapSize(), info.getProgress(), false);
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                        }
                        break;
                    // Unzip failure resets the row to not-downloaded, ends its task in the queue
                    // and deletes the partly extracted folder on a background thread. The row is
                    // not moved, since it already sits in the not-downloaded section from when its
                    // download started.
                    case CityItemInfo.STATE_UNZIPFAILED: // 解压出错
                        info.setState(CityItemInfo.STATE_NODOWNLOAD);
                        mUnzipThread = null;
                        mDownloadQueue.removeTask(info, false);
                        mDownloadQueue.onFinished();
                        Toast.makeText(mActivity,"解压" + info.getTitle() + "地图出错!",Toast.LENGTH_LONG).show();

                        File tmpFile = new File(Utils.getAppFolder(mActivity, info.getPackageName()));
                        if(tmpFile != null && tmpFile.exists())
                        {
                            new Thread(){
                                public void run(){
                                    Utils.deleteFile(tmpFile);
                                }
                            }.start();
                        }

                        if(mNotificationManager != null)
                        {
                            mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                    info.getTitle() + "地图: " + "解压出错");
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                        }

                        break;
                    // Unzip success moves the row into the downloaded section in city-ID order,
                    // ends its task and fills the notification bar by passing mapSize as both
                    // maximum and progress.
                    case CityItemInfo.STATE_READYTOOPEN: // 解压完成
                        info.setState(CityItemInfo.STATE_READYTOOPEN);
                        mUnzipThread = null;
                        moveToDownloaded(info.getCityID());
                        mDownloadQueue.removeTask(info, false);
                        mDownloadQueue.onFinished();
                        Toast.makeText(mActivity,info.getTitle() + "地图下载完成",Toast.LENGTH_LONG).show();


                        if(mNotificationManager != null)
                        {
                            mDownloadNotification.contentView.setTextViewText(R.id.content_view_tip,
                                    info.getTitle() + "地图: " + "解压完成");


                            mDownloadNotification.contentView.setProgressBar(R.id.content_view_progress, info
                                    .getMapSize(), info.getMapSize(), false);
                            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
                        }

                        break;
                    // The map needs a newer app: all queued map downloads are dropped and the row
                    // reset. If the user confirms, a modal progress dialog opens and a separate
                    // DownloadQueue, reporting to mDownloadApkHandler, downloads the package keyed
                    // by this app's own package name.
                    case CityItemInfo.STATE_NEEDUPDATEAPK: // 需要新版程序
                        mDownloadQueue.removeAll();
                        info.setState(CityItemInfo.STATE_NODOWNLOAD);

                        builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("提示");
                        builder.setMessage("需要最新版本程序才能下载该地图, 确定下载最新程序吗?(注意：安装新版程序后，已下载的地图需要进行更新)");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                setupProgressDialog();

                                mDownloadApk = new DownloadQueue(mActivity, mDownloadApkHandler);
                                mDownloadApkInfo = new CityItemInfo(-4,"","", 0, "",
                                        mActivity.getPackageName(),0,0,0);
                                mDownloadApk.addTask(mDownloadApkInfo);

                                if(mNotificationManager != null)
                                    mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                        break;
                }
                // A single refresh at the end covers every case above, but it is deferred while
                // the list scrolls (see mIsScrolling).
                if(!mIsScrolling){
                    mCityListViewAdapter.notifyDataSetChanged();
                }
            }
        }
    };


    /**
     * Created lazily by startDownloadNotification; every notification update checks it for null
     * and is skipped until then.
     */
    private NotificationManager mNotificationManager=null;
    //后台下载的Notification
    private Notification mDownloadNotification = null;
    /**
     * Index of the volume last picked in the storage chooser; 0 matches the item the chooser
     * preselects.
     */
    private int mWhich = 0;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // 检测是否要提示新手引导
        String lastGuideVersion = Utils.getConfig(mActivity, Utils.KEY_GUIDE_VERSION);
        String curGuideVersion = String.valueOf(Utils.getVersionCode(mActivity));
        // When the stored guide version differs from the current version code (including on first
        // launch), the new version is saved, the guide screen opens and this activity finishes at
        // once. Nothing below runs, so mStarted stays false and onDestroy's cleanup does nothing.
        if(!lastGuideVersion.equals(curGuideVersion)){
            Utils.setConfig(mActivity, Utils.KEY_GUIDE_VERSION, String.valueOf(Utils.getVersionCode(mActivity)));

            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);

            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        // Keeps the screen on while this list is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binds CallService with foreground-notification extras; stopForegroundService later
        // unbinds it.
        startForegroundService();

        // Records a custom "onCreate" event with the statistics service.
        StatService.trackCustomEvent(this, "onCreate", "");

        //上报本次打开记录
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The open record (device ID, type "0") is sent on a new thread so the network
                // call never blocks the main thread.
                String device_id = Utils.getDeviceID(MainActivity.this);
                OpenRecordInputVo openRecord = new OpenRecordInputVo();
                openRecord.setDeviceid(device_id);
                openRecord.setType("0");
                ServerConnection.connect(OPEN_RECORD_URL,openRecord);
            }
        }).start();

        // The map queue reports every state change to mUpdateLVHandler. The list starts with the
        // three fixed header rows at indexes 0, 1 and 2, which the move methods rely on.
        mDownloadQueue = new DownloadQueue(mActivity, mUpdateLVHandler);
        mCityItemInfos = new ArrayList<CityItemInfo>();
        //加入已下载类型
        mCityItemInfos.add(0, ITEM_DOWNLOADEDTITLE);
        //无地图提示
        mCityItemInfos.add(1, ITEM_NOMAPTIP);
        //加入未下载类型
        mCityItemInfos.add(2, ITEM_NODOWNLOADTITLE);

        try {
            List<CityListInfo> cityInfos = ReadXMLInfo.compareXMLFileWithServer(this);
            int size = cityInfos.size();
            // Saved download states are only restored when a storage root has been chosen;
            // otherwise every map starts as not-downloaded with its estimated size.
            boolean bDisk = (Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT).length() > 0);
            for(int i = 0; i < size; i++)
            {
                CityListInfo listInfo = cityInfos.get(i);
                int mapSize = 0;
                int state = CityItemInfo.STATE_NODOWNLOAD;
                int progress = 0;
                // Estimated size in bytes from a size in megabytes, e.g. 30 gives 30 * 1024 * 1024
                // = 31,457,280. It is replaced by the real total once a download starts.
                mapSize = listInfo.getFileInitSize() * 1024 * 1024;
                if(bDisk)
                {
                    int appVersion = Utils.getVersionCode(mActivity);
                    int mapVersion = Utils.GetMapVersion(mActivity, listInfo.getPackageName());
                    // A non-zero installed map version equal to the app's version code means the
                    // map is ready to open.
                    if(mapVersion != 0 && appVersion == mapVersion)
                    {
                        state = CityItemInfo.STATE_READYTOOPEN;
                    }
                    else
                    {
                        // Otherwise, partial-download keys saved under the same app version mean a
                        // paused download with stored progress and size. If either value is
                        // missing or not a number, the map falls back to a fresh not-downloaded
                        // state.
                        String strVerCode = Utils.getConfig(mActivity,listInfo.getPackageName()+"_version");
                        if(strVerCode.equals(String.valueOf(appVersion)))
                        {
                            try{
                                progress = Integer.valueOf(Utils.getConfig(mActivity, listInfo.getPackageName()+"_progress"));
                                mapSize = Integer.valueOf(Utils.getConfig(mActivity, listInfo.getPackageName()+"_size"));
                                state = CityItemInfo.STATE_DOWNLOADPAUSED;
                            } catch(Exception e) {
                                progress = 0;
                                mapSize = listInfo.getFileInitSize() * 1024 * 1024;
                                state = CityItemInfo.STATE_NODOWNLOAD;
                            }
                        }
                        else
                        {
                            // A stored map version that differs from the app version in either
                            // direction marks the map as needing an update. With no map version
                            // and no matching saved keys, it stays not-downloaded.
                            if(mapVersion != 0){
                                if(appVersion > mapVersion){
                                    state = CityItemInfo.STATE_NEEDUPDATEMAP;
                                }  else if(appVersion < mapVersion) {
                                    state = CityItemInfo.STATE_NEEDUPDATEMAP;
                                }
                            }
                        }

                    }
                }

                // Rows whose image name is "0" become subject rows; all others are country rows,
                // and only country rows react to taps.
                mCityItemInfos.add(new CityItemInfo(listInfo.getCityid(), listInfo.getTitle(), mActivity.getExternalFilesDir
                        (null).getAbsolutePath() + "/listcontent/images/" + listInfo.getImage(), mapSize,
                        listInfo.getDescription(), listInfo.getPackageName(), listInfo.getImage().equals("0") ? CityItemInfo.TYPE_DOWNLOAD_SUBJECT : CityItemInfo.TYPE_DOWNLOAD_COUNTRY, state, progress));

                // Finished or outdated maps are moved straight into the downloaded section as they
                // are added, so the list is sorted from the start.
                if(state == CityItemInfo.STATE_READYTOOPEN || state == CityItemInfo.STATE_NEEDUPDATEMAP){
                    moveToDownloaded(listInfo.getCityid());
                }
            }
        } catch (Exception e) {
            // Any failure while loading the list is only logged; the rows added so far, at least
            // the three headers, are still shown.
            Log.i(TAG, e.toString());
        }


        final ListView lv = (ListView)findViewById(R.id.worldMapListView);
        // The adapter shares mCityItemInfos and the state handler, so the handler's in-place
        // changes appear on the next notifyDataSetChanged.
        mCityListViewAdapter = new CityListViewAdapter(mActivity, R.id.worldMapListView, mCityItemInfos, mUpdateLVHandler);
        lv.setAdapter(mCityListViewAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                CityItemInfo info = mCityItemInfos.get(position);

                // Header rows, the tip row and subject rows ignore taps.
                if(info.getType() != CityItemInfo.TYPE_DOWNLOAD_COUNTRY)
                    return;

                // A tap toggles by state: idle, paused or failed rows start downloading; queued or
                // downloading rows pause; ready rows open the map; outdated maps are downloaded
                // again. Each case posts to the state handler instead of changing the row
                // directly.
                if(info.getState() == CityItemInfo.STATE_NODOWNLOAD ||
                        info.getState() == CityItemInfo.STATE_DOWNLOADPAUSED ||
                        info.getState() == CityItemInfo.STATE_DOWNLOADFAILED)
                {
                    view.setBackgroundColor(Color.argb(255, 135, 230, 255));
                    mUpdateLVHandler.sendMessage(mUpdateLVHandler.obtainMessage(CityItemInfo.STATE_DOWNLOAD, info.getCityID(), 0));
                }
                else if (info.getState() == CityItemInfo.STATE_DOWNLOADING || info.getState() == CityItemInfo.STATE_DOWNLOAD)
                {
                    view.setBackgroundColor(Color.argb(255, 135, 230, 255));
                    mUpdateLVHandler.sendMessage(mUpdateLVHandler.obtainMessage(CityItemInfo.STATE_DOWNLOADPAUSE, info.getCityID(), 0));
                }
                else if (info.getState() == CityItemInfo.STATE_READYTOOPEN)
                {
                    // Opening a map starts the map screen in "worldlist" mode with the map's
                    // package name, then drops all queued downloads and removes the download
                    // notification.
                    Intent intent = new Intent(MainActivity.mActivity, Synoria.class);
                    intent.putExtra("startMode", "worldlist");
                    intent.putExtra("packageName", info.getPackageName());
                    startActivity(intent);

                    view.setBackgroundColor(Color.argb(255, 135, 230, 255));
                    // Posts a message with code 0 for this city; after the row lookup it reaches
                    // the handler's trailing list refresh.
                    mUpdateLVHandler.sendMessage(mUpdateLVHandler.obtainMessage(0, info.getCityID(), 0));
                    mDownloadQueue.removeAll();


                    if(mNotificationManager != null)
                        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD);
                }
                else if (info.getState() == CityItemInfo.STATE_NEEDUPDATEMAP)
                {
                    view.setBackgroundColor(Color.argb(255, 135, 230, 255));
                    mUpdateLVHandler.sendMessage(mUpdateLVHandler.obtainMessage(CityItemInfo.STATE_DOWNLOAD, info.getCityID(), 0));
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id)
            {
                CityItemInfo info = mCityItemInfos.get(position);
                if(info.getType() != CityItemInfo.TYPE_DOWNLOAD_COUNTRY)
                    return false;

                // Long press only offers deletion for downloaded or outdated maps. It returns
                // false, so the event is never reported as consumed.
                if(info.getState() == CityItemInfo.STATE_READYTOOPEN || info.getState() == CityItemInfo.STATE_NEEDUPDATEMAP)
                {
                    mUpdateLVHandler.sendMessage(mUpdateLVHandler.obtainMessage(CityItemInfo.STATE_DOWNLOADCANCEL, info.getCityID(), 0));
                }

                return false;
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Only idle counts as not scrolling; touch scrolling and flinging both hold back list
            // refreshes.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //在静止的时候才去加载数据
                mIsScrolling = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        //设置按钮
        final ImageButton settingButton = (ImageButton) findViewById(R.id.Setting_Button);
        // The touch listener only recolours the button while pressed and returns false, so the
        // click listener below still gets the click.
        settingButton.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        settingButton.setBackgroundResource(R.color.dark_blue);
                        break;
                    case MotionEvent.ACTION_UP:
                        settingButton.setBackgroundResource(R.color.blue);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        settingButton.setBackgroundResource(R.color.blue);
                        break;
                }

                return false;
            }});
        settingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SettingMainActivity.class);
                startActivity(intent);
            }
        });

        //添加网络监听，如果是wifi，从当前状态切换到非Wifi状态，取消下载
        IntentFilter filter = new IntentFilter();
        // Watches Wi-Fi network state so that queued downloads are stopped when Wi-Fi disconnects.
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNetworkConnectChangedReceiver, filter);

        // Marks that the receiver and service binding exist, so stopDownloadActivity may undo
        // them.
        mStarted = true;

    }
    /**
     * 将下载好的地图信息放到前面正确位置
     * @param cityID
     */
    private void moveToDownloaded(int cityID)
    {
        // Removes the row, drops the "no map" tip if it is at index 1, then inserts the row into
        // the downloaded section before the first row with a larger city ID, or just above the
        // not-downloaded title. For example, with [title, 3, 7, not-downloaded title] and city 5:
        // index 1 holds 3, which is not larger; index 2 holds 7, so 5 is inserted at index 2.
        synchronized(mCityItemInfos) {
            int index;
            CityItemInfo infoTmp = null;
            final int size = mCityItemInfos.size();
            for(index = 0; index < size; index++)
            {
                if(mCityItemInfos.get(index).getCityID() == cityID)
                {
                    infoTmp = mCityItemInfos.remove(index);
                    break;
                }
            }
            if(infoTmp != null)
            {
                // Index 1 holds the tip only while no map is downloaded, so the first downloaded
                // map replaces it.
                if(mCityItemInfos.get(1).getType() == CityItemInfo.TYPE_NOMAP_TIP)
                    mCityItemInfos.remove(1);

                for(index = 1; index < size; index++)
                {
                    CityItemInfo info = mCityItemInfos.get(index);
                    // The type test comes before the ID test, so the not-downloaded title (city ID
                    // -3) always ends the section whatever the IDs are.
                    if(info.getType() == CityItemInfo.TYPE_NODOWNLOAD_TITLE) // 未下载类型(正常为城市列表的第一个)
                    {
                        mCityItemInfos.add(index, infoTmp);
                        break;
                    }
                    if(infoTmp.getCityID() < info.getCityID())
                    {
                        mCityItemInfos.add(index, infoTmp);
                        break;
                    }
                }
            }
        }
    }
    /**
     * 将正在下载取消后的地图放到正确位置
     * @param cityID
     */
    private void moveToNoDownload(int cityID)
    {
        synchronized(mCityItemInfos) {
            int index;
            CityItemInfo infoTmp = null;
            // Counterpart of moveToDownloaded: removes the row and re-inserts it in city-ID order
            // below the not-downloaded title. A row already in that section simply lands back in
            // its sorted place.
            final int size = mCityItemInfos.size();
            for(index = 0; index < size; index++)
            {
                if(mCityItemInfos.get(index).getCityID() == cityID)
                {
                    infoTmp = mCityItemInfos.remove(index);
                    break;
                }
            }
            if(infoTmp != null)
            {
                // Finds the not-downloaded title; the ordered insert then scans from the title
                // onward. The title's own ID of -3 is never larger than a real city ID.
                for(index = 0; index < size; index++)
                {
                    CityItemInfo info = mCityItemInfos.get(index);
                    if(info.getType() == CityItemInfo.TYPE_NODOWNLOAD_TITLE)
                        break;
                }

                for(; index < mCityItemInfos.size(); index++)
                {
                    CityItemInfo info = mCityItemInfos.get(index);
                    if(infoTmp.getCityID() < info.getCityID())
                    {
                        mCityItemInfos.add(index, infoTmp);
                        break;
                    }
                }

                // When no later row has a larger ID, the loop ends at the list's size and the row
                // is appended at the end.
                if(index == mCityItemInfos.size())
                    mCityItemInfos.add(index, infoTmp);
                //加入空标志
                if(mCityItemInfos.get(1).getType() == CityItemInfo.TYPE_NODOWNLOAD_TITLE)
                    mCityItemInfos.add(1, ITEM_NOMAPTIP);
            }
        }
    }

    private void startDownloadNotification()
    {
        // The notification and its manager are built only once; later calls do nothing, and the
        // state handler keeps updating the same RemoteViews and re-posting it under
        // NOTIFICATION_ID_DOWNLOAD.
        if (mDownloadNotification == null) {
            Intent intent = new Intent(this,MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification opens this activity through a launcher-style main intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mDownloadNotification = new Notification();
            mDownloadNotification.icon = R.drawable.icon;
            mDownloadNotification.tickerText = "开始下载";
            mDownloadNotification.contentView = new RemoteViews(getPackageName(),
                    R.layout.notification_download_view);
            mDownloadNotification.contentIntent = contentIntent;

            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mDownloadNotification);
        }
    }

    private void showStorageOption(final int cityID)
    {
        // One choice per volume found by the last StorageManager.determineStorageOptions call,
        // showing label, path and free space on separate lines.
        String[] items = new String[StorageManager.count];
        for(int i=0;i<StorageManager.count;i++)
        {
            items[i] = StorageManager.labels[i] + "\r\n" +StorageManager.paths[i] + "\r\n剩余空间" + StorageManager.sizes[i];
        }
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle("请选择离线地图存储位置").setIcon(R.drawable.statusbaricon)
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Selecting an item only records its index; nothing is saved until the
                        // confirm button is pressed.
                        mWhich = which;
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The chosen volume becomes the saved storage root, and the start message is
                // re-sent so the download continues through the branch that now has a path.
                mDownloadPath = StorageManager.paths[mWhich];
                Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_STORAGE_ROOT, mDownloadPath);

                mUpdateLVHandler.sendMessage(mUpdateLVHandler.obtainMessage(CityItemInfo.STATE_DOWNLOAD, cityID, 0));
            }
        }).show();
    }

    /**
     * 处理新版程序下载过程中的消息
     */
    private Handler mDownloadApkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Feeds the modal progress dialog opened by setupProgressDialog, and assumes it
            // exists. Sizes are shown in KB by integer division, e.g. 2,097,152 bytes gives 2048.
            switch(msg.what)
            {
                case CityItemInfo.STATE_DOWNLOADSTARTED: // 开始下载, arg2 为总大小
                    mProgressDialog.setMax(msg.arg2 / 1024);
                    mProgressDialog.setMessage("正在下载新版应用程序\n 总大小：" + msg.arg2 / 1024 + "KB");
                    break;
                case CityItemInfo.STATE_DOWNLOADING: // 下载进度变化
                    mProgressDialog.setProgress(msg.arg2 / 1024);
                    break;
                case CityItemInfo.STATE_DOWNLOADFAILED: // 下载失败
                    // A failure only changes the dialog text; the dialog stays open, and its
                    // cancel button is the way out.
                    mProgressDialog.setMessage("正在下载新版应用程序\n 下载失败, 请重试.");
                    break;
                case CityItemInfo.STATE_DOWNLOADED: // 下载完成, obj 为安装包路径
                    // msg.obj carries the downloaded package path, which is handed to the
                    // installer after the dialog is closed.
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    Utils.installApk(mActivity, (String)msg.obj);
                    break;
            }
       }
    };
    /**
     * Service instance obtained from the binder once bound; null before connection and after
     * stopForegroundService or a disconnect.
     */
    private CallService mCallService = null;
    /**与CallService的绑定连接*/
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // The binder is cast to CallService.ServiceBinder, so binding only works with that
            // service's own binder.
            mCallService = ((CallService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // On an unexpected disconnect, the status listener is unregistered and the reference
            // dropped, the same steps stopForegroundService takes.
            if(mCallService != null){
                mCallService.unRegistStatusListener();
                mCallService = null;
            }

        }
    };
    /**
     * 网络连接状态改变消息接收器
     */
    private BroadcastReceiver mNetworkConnectChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra)
                {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // Only a Wi-Fi disconnect counts, and only while something is queued. Every
                    // queued or active row becomes failed, which the tap handler accepts as a
                    // state to restart from.
                    if(state == NetworkInfo.State.DISCONNECTED)
                    {
                        if(mDownloadQueue.size() > 0)
                        {
                            mDownloadQueue.removeAll();
                            int size = mCityItemInfos.size();
                            for(int i = 0; i < size; i++)
                            {
                                CityItemInfo info = mCityItemInfos.get(i);
                                if(info.getState() == CityItemInfo.STATE_DOWNLOAD || info.getState() == CityItemInfo.STATE_DOWNLOADCONNECTING
                                        || info.getState() == CityItemInfo.STATE_DOWNLOADSTARTED || info.getState() == CityItemInfo.STATE_DOWNLOADING)
                                    info.setState(CityItemInfo.STATE_DOWNLOADFAILED);
                            }

                            mCityListViewAdapter.notifyDataSetChanged();
                            Toast.makeText(mActivity,"网络连接断开，下载暂停",Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * 初始化前台服务通知
     */
    private void startForegroundService()
    {
        //bindService启动CallService时设置前台通知
        Intent intent = new Intent(this, CallService.class);
        // The action and extras tell CallService to show a foreground notification with this
        // status-bar icon, a "worldlist" tag and the app label.
        intent.setAction("com.synoria.foreground");
        intent.putExtra("statusbaricon", R.drawable.statusbaricon);
        intent.putExtra("packagename", "worldlist");
        PackageManager pm = getPackageManager();
        String name = "mapapp";
        try {
            // The app label is read from the package manager; if the package cannot be found, the
            // default "mapapp" is kept.
            name=(String) pm.getApplicationLabel(pm.getApplicationInfo(mActivity.getPackageName(),
                    0));
        } catch (PackageManager.NameNotFoundException e) {
            // 保留默认名称
        }
        intent.putExtra("appname", name);
        // BIND_AUTO_CREATE creates the service if it is not running; mCallService is only set
        // later, in onServiceConnected.
        bindService(intent, connection, Service.BIND_AUTO_CREATE);
    }
    /**
     * 结束前台服务
     */
    public void stopForegroundService()
    {
        Log.i(TAG, "stopCallService");
        // The listener is unregistered before unbinding because onServiceDisconnected is not
        // called for an unbind that this activity requests itself.
        if (mCallService!=null) {
            mCallService.unRegistStatusListener();
            mCallService=null;
        }
        unbindService(connection);
        stopService(new Intent(this, CallService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        // Back asks for confirmation and is always consumed; the activity only finishes, after its
        // downloads and services are stopped, when the user confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("确定要退出吗?");
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    stopDownloadActivity();

                    finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
            ret = true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            // Menu opens the settings screen but is not marked as handled, so the superclass still
            // receives the key.
            Intent intent = new Intent();
            intent.setClass(this, SettingMainActivity.class);
            startActivity(intent);
        }

        // A consumed key returns true; anything else is passed to the superclass.
        return ret ? ret : super.onKeyDown(keyCode, event);
    }
    public void setupProgressDialog()
    {
        // Modal horizontal bar, not cancellable by Back or outside touches, so its cancel button
        // is the only way to abort the app package download.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("正在下载新版应用程序");
        mProgressDialog.setProgress(0);
        mProgressDialog.setButton("取消下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancelling drops the package queue and clears the _progress, _version and _size
                // keys saved under this app's package name, so a later attempt starts from zero.
                if(mDownloadApk != null)
                {
                    mDownloadApk.removeAll();
                    mDownloadApk = null;

                    Utils.removeConfig(mActivity, mActivity.getPackageName()+"_progress");
                    Utils.removeConfig(mActivity, mActivity.getPackageName()+"_version");
                    Utils.removeConfig(mActivity, mActivity.getPackageName()+"_size");
                }
            }
        });
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void stopDownloadActivity()
    {
        // Runs at most once per successful onCreate: mStarted is false when onCreate returned
        // early for the guide, and it is cleared here before teardown. Back-confirm followed by
        // onDestroy therefore does not unregister or unbind twice.
        if(mStarted == false)
            return;

        mStarted = false;

        //终止下载线程
        mDownloadQueue.removeAll();

        // Unregisters the receiver registered in onCreate; it must only happen once, which the
        // mStarted guard ensures.
        unregisterReceiver(mNetworkConnectChangedReceiver);

        //结束前台服务
        stopForegroundService();

        if(mNotificationManager != null)
            mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD);
    }
    @Override
    protected void onDestroy()
    {
        // Teardown runs before super.onDestroy, so queued downloads, the receiver, the service
        // binding and the notification do not outlive the activity.
        stopDownloadActivity();
        super.onDestroy();
    }
}
