/*
 * Splits one HTTP download into equal byte ranges that several DownloadThread workers fetch into a
 * temporary file, then renames that file to the destination once every range has finished. start
 * reads the total length on a background thread and computes the ranges. If the same file was
 * interrupted earlier with the same thread count, it restores each range's saved position from the
 * Utils config, then launches the workers. Worker messages arrive on mHandlerForAllThreads, which
 * tracks each range's state, saves progress for resuming, retries failed ranges and forwards
 * combined progress to the caller's Handler. An optional UploadLog thread periodically reports how
 * much was downloaded.
 */
package com.synoria.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoria.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileDownloader 
{
    private static final String TAG = "FileDownloader";
    /**
     * Sampling period of UploadLog, in milliseconds.
     */
    private static final int FLASH_INTERVAL = 10000;
    private static final String DOWNLOAD_FILE_SUFFIX = ".tmp";
    
    private Activity mActivity = null;
    private String mDeviceID = null;
    private String mPackageName = null;
    private int mVersionCode = 0;
    private URL mURL = null;
    private String mDestFilePath = null;
	private Handler mHandler = null;
	private int mThreadCount = 0;
	private DownloadThread[] mThreads = null;
	private ThreadInfo[] mThreadInfo = null;
	/**
	 * Changes only when every range has reported the same state.
	 */
	private int mState = DownloadThread.STATE_INITED;
	private int mTotalLen = 0;
	private long mLastUpdateTime = 0;
	private boolean mFailed = false;
	/**
	 * Offset in milliseconds added to the local clock for log timestamps.
	 */
	private long mTimeLess = 0;
	/**
	 * Seconds between log uploads; zero or less means no UploadLog thread is started.
	 */
	private int mInterval = -1;
	private UploadLog mUploadLogThread = null;
	private String mLogHead = null;
	private String mLogBody = null;
	private int mLastDownloadSizeKB = 0;
    
	public FileDownloader(Activity activity, URL url, String destFilePath, int threadCount, 
							String deviceId, String packageName, int versionCode, long timeLess, int interval)
	{
		mActivity = activity;
		mURL = url;
		mDestFilePath = destFilePath;
		mThreadCount = threadCount;
		mThreads = new DownloadThread[mThreadCount];
		mThreadInfo = new ThreadInfo[mThreadCount];
		mDeviceID = deviceId;
		mPackageName = packageName;
		mVersionCode = versionCode;
		mTimeLess = timeLess;
		mInterval = interval;
	}
	
	public void start(Handler handler)
	{
		mHandler = handler;
		
		// At this point no ranges exist yet, so the failure reports a downloaded size of 0.
		if (mActivity == null || mDeviceID == null || mPackageName == null || mURL == null || mDestFilePath == null || mThreadCount < 0 || mHandler == null)
		{
			sendProcessMessage(DownloadThread.STATE_FAILED, getDownloadSize(), 0, null);
			return;
		}
		
		new Thread()
		{
			public void run()
			{
				try
				{
					HttpURLConnection con = (HttpURLConnection)mURL.openConnection();
					con.setConnectTimeout(5000);
					con.setRequestMethod("GET");	
					// The open-ended Range request is used only to read the total length from
					// Content-Length.
					con.setRequestProperty("Range", "bytes=" + 0 + "-");
					mTotalLen = con.getContentLength();
					con.disconnect();
					// For 10000 bytes over 3 threads, allblock is 3333, giving ranges 0-3332,
					// 3333-6665 and 6666 up to the end set below.
					int allblock = mTotalLen / mThreadCount;  
					
					for (int i = 0; i < mThreadCount; i++)
					{
						mThreadInfo[i] = new ThreadInfo();
						mThreadInfo[i].mNum = i;
						mThreadInfo[i].mState = DownloadThread.STATE_INITED;
						mThreadInfo[i].mStartPos = i * allblock;
						mThreadInfo[i].mCurPos = mThreadInfo[i].mStartPos;
						mThreadInfo[i].mEndPos = (i + 1) * allblock - 1;
						mThreadInfo[i].mRetryCount = 0;
					}
					// The last range takes the remainder of the integer division and ends at the
					// total length.
					mThreadInfo[mThreadCount - 1].mEndPos = mTotalLen;
					
					String appVersion = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_APP_VER);
					String downloadThreadCount = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_THREAD_COUNT);
					String mapFileName = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_MAPFILE_NAME);
					String downloadFilename = getDownloadFileName();
					// resume from the saved progress when the same file was already being downloaded
					if (appVersion.equals(String.valueOf(mVersionCode)) 
						&& downloadThreadCount.equals(String.valueOf(mThreadCount)) 
						&& mapFileName.length() != 0 
						&& (new File(mDestFilePath + DOWNLOAD_FILE_SUFFIX)).exists() 
						&& downloadFilename.equals(mapFileName) 
						&& !downloadFilename.equals("61u63f84c93dafb33ca130a879afecd3.zip")
						&& !downloadFilename.equals("61u63f84c93dafb33ca130a879afecd3.apk"))
					{
						for (int i = 0; i < mThreadCount; i++)
						{							
							// A saved position is used only if its range start still matches, so a
							// changed length restarts that range from its beginning.
							String downloadStartPos = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_START_POS + i);
							if (downloadStartPos.equals(String.valueOf(mThreadInfo[i].mStartPos)))
							{
								String downloadProcess = Utils.getConfig(mActivity, Utils.KEY_DOWNLOAD_PROCESS + i);
								if (downloadProcess.length() != 0)
								{
									try
									{
										mThreadInfo[i].mCurPos = Integer.valueOf(downloadProcess);
									}
									catch (Exception e)
									{
										// An unparsable saved value restarts this range from its
										// start.
										mThreadInfo[i].mCurPos = mThreadInfo[i].mStartPos;
									}
								}
							}							
						}
					}
					
					// Synchronized with stop: either stop runs first and no worker is launched, or
					// it runs after all workers are stored and pauses each of them.
					synchronized (FileDownloader.this)
					{
						if (mHandler == null) // stopped while connecting
							return;
						for (int i = 0; i < mThreadCount; i++)
						{
		        			mThreads[i] = new DownloadThread(mThreadInfo[i].mNum, mURL, mDestFilePath + DOWNLOAD_FILE_SUFFIX, mThreadInfo[i].mCurPos, mThreadInfo[i].mEndPos, mHandlerForAllThreads);
		        			mThreads[i].start();		
						}
					}
				}
				catch(Exception e)
				{
					sendProcessMessage(DownloadThread.STATE_FAILED, getDownloadSize(), 0, null);
				}
				
				// The log thread is started even when the setup above failed.
				if (mInterval > 0 && mUploadLogThread == null)
				{
					mUploadLogThread = new UploadLog();
					mUploadLogThread.start();
				}
			}
		}.start();
	}
	
	/**
	 * Workers see the flag at their next read and report PAUSED; the handler forwards a single
	 * PAUSED once all ranges have reported it.
	 */
	public void pause()
	{
		setAllThreadsState(DownloadThread.STATE_PAUSED);
	}
	
	/**
	 * Clearing mHandler first silences every later message to the caller, and the synchronized
	 * block in start checks it before launching workers.
	 */
	public synchronized void stop()
	{
		mHandler = null;
		setAllThreadsState(DownloadThread.STATE_PAUSED);
		if (mUploadLogThread != null)
		{
			mUploadLogThread.stopUploadLog();
		}
	}
	
	public int getState()
	{
		return mState;
	}
	
	private void setAllThreadsState(int state)
	{
		for (int i = 0; i < mThreadCount; i++)
		{
			if (mThreads[i] != null)
			{
				mThreads[i].setCurState(state);
			}
		}
	}
	
	/**
	 * Sums bytes fetched per range from the last recorded positions. For example, a range starting
	 * at 3333 with position 4333 adds 1000. Restored positions include progress from earlier
	 * sessions.
	 */
	private int getDownloadSize()
	{
		int total = 0;
		for (int i = 0; i < mThreadCount; i++)
		{
			if (mThreadInfo[i] != null)
			{
				total += mThreadInfo[i].mCurPos - mThreadInfo[i].mStartPos;
			}
		}
		
		return total;
	}
	
	private void sendProcessMessage(int what, int arg1, int arg2, Object obj)
	{
		Log.d(TAG, String.valueOf(what));
		if (mHandler != null)
		{
			Message msg = mHandler.obtainMessage(what);
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}
	
	private class ThreadInfo
	{
		public int mNum = 0;
		public int mState = DownloadThread.STATE_INITED;
		public int mStartPos = 0;
		public int mCurPos = 0;
		public int mEndPos = 0;
		public int mRetryCount = 0;
	}
	
	/**
	 * Created with the default constructor, so it runs on the thread that built this
	 * FileDownloader, and worker messages are handled one at a time there.
	 */
	private Handler mHandlerForAllThreads= new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{			
			// Progress messages carry a position rather than a state, so they leave the range's
			// state unchanged.
			if (msg.what != DownloadThread.MSG_PROCESS)
			{
				mThreadInfo[msg.arg1].mState = msg.what;
			}
			
			// A progress message never passes this check, because no range state is ever set to
			// MSG_PROCESS.
			boolean allInState = true;
			for (int i = 0; i < mThreadCount; i++)
			{
				if (mThreadInfo[i].mState != msg.what)
				{
					allInState = false;
				}
			}
			
			if (allInState)
			{
				mState = msg.what;
				
				// Resume data is saved only after all ranges have started; the next start compares
				// it to decide whether to resume.
				if (msg.what == DownloadThread.STATE_STARTED)
				{
					Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_APP_VER, String.valueOf(mVersionCode));
					Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_THREAD_COUNT, String.valueOf(mThreadCount));
					Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_MAPFILE_NAME, getDownloadFileName());
					
					for (int i = 0; i < mThreadCount; i++)
					{
						Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_START_POS + i, String.valueOf(mThreadInfo[i].mStartPos));
						Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_PROCESS + i, String.valueOf(mThreadInfo[i].mCurPos));
					}
					
					// For STARTED, arg1 is the total length and arg2 the bytes already present,
					// unlike the other messages.
					sendProcessMessage(DownloadThread.STATE_STARTED, mTotalLen, getDownloadSize(), null);
				}
				else if (mState == DownloadThread.STATE_PAUSED)
				{
					sendProcessMessage(DownloadThread.STATE_PAUSED, getDownloadSize(), 0, null);
				}
				else if (mState == DownloadThread.STATE_FINISHED)
				{
					sendProcessMessage(DownloadThread.MSG_PROCESS, mTotalLen, 0, null);
					
					// Clearing the saved version makes the next start ignore the saved positions.
					Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_APP_VER, "");
					(new File(mDestFilePath + DOWNLOAD_FILE_SUFFIX)).renameTo(new File(mDestFilePath));
					sendProcessMessage(DownloadThread.STATE_FINISHED, mTotalLen, 0, mDestFilePath);
					
					if (mUploadLogThread != null)
					{
						mUploadLogThread.stopUploadLog();
					}
				}
			}
			
			// Accepted reports are limited to one every 512 ms across all ranges; a dropped report
			// leaves that range's position at its earlier value until a later report is accepted.
			if (msg.what == DownloadThread.MSG_PROCESS && mState == DownloadThread.STATE_STARTED)
			{
				long now = System.currentTimeMillis();
				if (now - mLastUpdateTime > 512)
				{
					mLastUpdateTime = now;
					mThreadInfo[msg.arg1].mCurPos = msg.arg2;
					Utils.setConfig(mActivity, Utils.KEY_DOWNLOAD_PROCESS + msg.arg1, String.valueOf(mThreadInfo[msg.arg1].mCurPos));
					sendProcessMessage(DownloadThread.MSG_PROCESS, getDownloadSize(), 0, null);
				}
			}
			else if (msg.what == DownloadThread.STATE_FAILED)
			{
				// Retry counts start at 0 and grow by one per retry, so a range's seventh failure
				// is final; a failure already declared, or no Wi-Fi or mobile network, also gives
				// up at once.
				if (mFailed || mThreadInfo[msg.arg1].mRetryCount > 5 || (!Utils.isWifiOk(mActivity) && !Utils.isMobileNetOk(mActivity)))
				{
					// Marking every worker failed stops the rest at their next read; their own
					// FAILED messages then take this branch again without a second report.
					setAllThreadsState(DownloadThread.STATE_FAILED);
					if (!mFailed)
					{
						mFailed = true;
						sendProcessMessage(DownloadThread.STATE_FAILED, getDownloadSize(), 0, null);
					}
				}
				else
				{
					mThreadInfo[msg.arg1].mRetryCount++;
					mThreads[msg.arg1] = null;
					// The new worker resumes from this range's last recorded position. It is
					// stored in mThreads before it starts, so a pause or stop in the meantime
					// still reaches it.
					final DownloadThread retry = mThreads[msg.arg1] = new DownloadThread(msg.arg1, mURL, mDestFilePath + DOWNLOAD_FILE_SUFFIX, 
															mThreadInfo[msg.arg1].mCurPos, mThreadInfo[msg.arg1].mEndPos, mHandlerForAllThreads);
					// a second later, without holding up this thread; a pause or stop before then still reaches it
					postDelayed(new Runnable()
					{
						public void run()
						{
							retry.start();
						}
					}, 1000);
				}
			}
		}
	};
	
	/**
	 * Every FLASH_INTERVAL it appends the kilobytes gained since the last sample to mLogBody. Once
	 * per period it uploads a header and these samples if any sample was positive, then starts a
	 * new period.
	 */
	private class UploadLog extends Thread 
	{	
		private volatile boolean mRunning = true;

        public void run() 
        {
            super.run();
            Log.d(TAG, "Log started");

            int count = 0;
            // With an interval of 60 seconds, 60000 / 10000 gives 6 samples per period.
            int flash_count = (mInterval * 1000) / FLASH_INTERVAL;
            boolean upload = false;
            
            mLogHead = getServerTime();
            mLogBody = "";
            mLastDownloadSizeKB = getDownloadSize() / 1024;
            
            while (mRunning) 
            {
                try 
                {
                    Thread.sleep(FLASH_INTERVAL);
                } 
                catch (InterruptedException e) 
                {
                    // An interrupt from stopUploadLog ends the sleep early, and the loop exits at
                    // the next check of mRunning.
                    e.printStackTrace();
                }
                
                int downloaded = getDownloadSize() / 1024;
                int increase = downloaded - mLastDownloadSizeKB;
                
                mLogBody += "\n" + increase;
                mLastDownloadSizeKB = downloaded;
                if (increase > 0) 
                {
                    upload = true;
                }
                
                count++;
                
                if (count >= flash_count) 
                {                    
                    // only report periods in which something was downloaded
                    if (upload) 
                    {
                        // The header lines are the package name, total kilobytes downloaded, the
                        // period's start time and its end time.
                        mLogHead = mPackageName + "\n" + downloaded + "\n" + mLogHead + "\n" + getServerTime();
                        String url = "http://webservice.app.example/appdownload!uploadFile?DeviceID=" + mDeviceID;
                        String content = mLogHead + mLogBody;
                        Utils.UploadBytes(url, content.getBytes());
                    }
                    Log.d(TAG, mLogHead + mLogBody);
                    count = 0;
                    upload = false;
                    mLogHead = getServerTime();
                    mLogBody = "";
                    mLastDownloadSizeKB = downloaded;
                }
            }
            
            Log.d(TAG, "Log ended");
        }
        
        /**
         * Also clears the outer mUploadLogThread, so a later start can create a new log thread.
         */
        public void stopUploadLog() 
        {        	
            mRunning = false;
            if (mUploadLogThread != null) 
            {
                mUploadLogThread.interrupt();
                mUploadLogThread = null;
            }
        }
        
        /**
         * Local time shifted by mTimeLess, formatted to the second.
         */
        private String getServerTime() 
        {
        	return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        		.format(new Date(System.currentTimeMillis() + mTimeLess));
        }
    }
	
	/**
	 * Takes the last segment after splitting on the platform separator; the saved config uses this
	 * name to tell whether a stored resume state belongs to this download.
	 */
	private String getDownloadFileName()
	{
		String result = "";
		String[] downloadFileSegments = mDestFilePath.split(File.separator);
		if (downloadFileSegments != null)
		{
			result = downloadFileSegments[downloadFileSegments.length - 1];
		}
		
		return result;
	}
}
