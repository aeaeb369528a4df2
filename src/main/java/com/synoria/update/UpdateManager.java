/*
 * Builds a JSON request from the app's download progress, package name, device identifier and
 * versions, and posts it to a fixed update endpoint on a background thread. The parsed reply is
 * cached in static fields that the getters expose. refrushUpdateInfo stores the activity and
 * listener in statics before starting the thread, which reads them later. The listener hears true
 * only when type, url and description were all parsed, and the call comes on the background
 * thread, not the UI thread. The statics are not synchronized, so read the getters after
 * onRefreshFinished(true).
 */
package com.synoria.update;

import android.app.Activity;

import com.synoria.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager to obtain upgrade information.
 *
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";
	
	private static final String UPDATE_URL = "http://webservice.update-server.example/appdownload!getDownloadUrl";
	private static final String UPDATE_NUL = "0";
	private static final String UPDATE_APP = "1";
	private static final String UPDATE_MAP = "2";
	
	/**
	 * Shared between refrushUpdateInfo and every AccessUrlThread. Each call overwrites the
	 * activity and listener, so a thread that is still running reports to the latest listener.
	 */
	private static UpdateListener mListener = null;
	private static Activity mActivity = null;
	/**
	 * Starts as UPDATE_NUL, so isUpdateApp and isUpdateMap both return false until a reply has
	 * been parsed.
	 */
	private static String mUpdateType = UPDATE_NUL;
	private static String mDownloadLink = null;
	private static String mDownloadFileName = null;
	private static String mDescription = null;
	/**
	 * Stays 0, and mInterval stays -1, until a reply carries both serverTime and interval.
	 */
	private static long mTimeLess = 0;
	private static int mInterval = -1;
	
	/**
	 * This function is used to access the check-for-update webservice, to get the update 
	 * information of download link and description.
	 * @param downloadStatus download status.
	 * @param downloadSize current downloaded size.
	 * @param fileSize the total size for download.
	 * @param packageName the package name of the application.
	 * @param deviceID the identifier of the device that runs this application.
	 * @param apkVersion the version number of the application.
	 * @param mapDataVersion the version number of the offline map.
	 * @param activity a contextual object.
	 * @param listener the listener class for refresh update.
	 */
	public static void refrushUpdateInfo(String downloadStatus, int downloadSize, int fileSize,
			   String packageName, String deviceID, int apkVersion, int mapDataVersion,
			   Activity activity, UpdateListener listener)
	{
		Map<String, String> map = new HashMap<String, String>();
		
		map.put("downloadStatus", downloadStatus);
		map.put("downloadSize", String.valueOf(downloadSize));
		map.put("fileSize", String.valueOf(fileSize));
		// String.replace removes every occurrence, not just the prefix: "com.synoria.my.chinese"
		// becomes "synoria.my.chinese" and then "synoria_my_chinese".
		if (packageName.startsWith("com.synoria.")) {
			packageName = packageName.replace("com.", "");
			packageName = packageName.replace(".", "_");
			map.put("packageName", packageName);
		}
		else {
			map.put("packageName", packageName);
		}
		map.put("deviceID", deviceID);
		map.put("apkVersion", String.valueOf(apkVersion));
		map.put("mapDataVersion", String.valueOf(mapDataVersion));
		
		JSONObject jsonObj = new JSONObject(map);
		String jsonStr = jsonObj.toString();
		
		// Must be set before the thread starts, because run() reads these statics for the network
		// check and the callback.
		mActivity = activity;
		mListener = listener;
		
		AccessUrlThread aut = new AccessUrlThread(jsonStr);
		aut.start();
	}
	
	/**
	 * The listener class used to notify invokers that the refresh job has finished.
	 *
	 */
	public interface UpdateListener
	{
		/**
		 * Notify invokers that refresh job has finished.
		 * @param result the result status of refresh job. 
		 */
		public void onRefreshFinished(boolean result);
	}
	
	private static class AccessUrlThread extends Thread 
	{
		private String mJsonStr = null;
		
		public AccessUrlThread(String jsonStr)
		{
			mJsonStr = jsonStr;
		}
		
		@Override
		public void run() 
		{
			// With neither Wi-Fi nor mobile data available, no request is made and control falls
			// through to the false callback below.
			if(Utils.isWifiOk(mActivity) || Utils.isMobileNetOk(mActivity)) 
			{
				String result = Utils.requestUrl(UPDATE_URL, mJsonStr);
				// An empty response, or no listener, skips parsing entirely.
				if(mListener != null && result.length() != 0) 
				{				
					try {
						JSONObject jsonObj = new JSONObject(result);
						
						// getString throws JSONException when a key is missing, which jumps to the
						// outer catch and ends in the false callback.
						mUpdateType = jsonObj.getString("type");
						mDownloadLink = jsonObj.getString("url");
						mDescription = jsonObj.getString("description");
						
						// The cached file name comes from the hash of the link's last path
						// segment. For ".../map.zip", "map.zip" is hashed, then ".apk" is appended
						// for type "1", ".zip" for type "2", and nothing for any other type.
						String[] linkArr = mDownloadLink.split("/");
						mDownloadFileName = Utils.getMD5(linkArr[linkArr.length - 1]);
						// Keeps the file name non-empty when the hash helper returns an empty
						// string.
						if (mDownloadFileName.length() == 0)
							mDownloadFileName = "61u63f84c93dafb33ca130a879afecd3";
						if (isUpdateApp())
						{
							mDownloadFileName += ".apk";
						}
						else if (isUpdateMap())
						{
							mDownloadFileName += ".zip";
						}
						
						// This inner try makes serverTime and interval optional: when either is
						// missing or not numeric, the exception is swallowed and the previous
						// values are kept.
						try
						{
							String serverTime = jsonObj.getString("serverTime");
							String interval = jsonObj.getString("interval");
							if(serverTime != null && serverTime.length()>0 && interval != null && interval.length()>0)
							{
								// Treats serverTime as epoch milliseconds. For example, a server
								// value of 1000500 with a local clock of 1000000 gives an offset
								// of 500.
								mTimeLess = Long.valueOf(serverTime) - System.currentTimeMillis();
								mInterval = Integer.valueOf(interval);
							}
						}
						catch (Exception e) 
						{
						}
					
						if (mListener != null && mUpdateType != null && mUpdateType.length() != 0 
								&& mDownloadLink != null && mDescription != null) {
							mListener.onRefreshFinished(true);
							// Returning early keeps the false callback at the end from also firing
							// after a success.
							return;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Reached on no network, an empty reply, a parse failure or incomplete fields, so the
			// listener always hears exactly one result when it is non-null.
			if(mListener != null)
				mListener.onRefreshFinished(false);
		}
	}
	
	/**
	 * Judge whether is to update application.
	 * @return true if the upgrade information is for application, otherwise false.
	 */
	public static boolean isUpdateApp()
	{
		return (mUpdateType.equals(UPDATE_APP));
	}
	
	/**
	 * Judge whether is to update offline map.
	 * @return true if the upgrade information is for offline map, otherwise false.
	 */
	public static boolean isUpdateMap()
	{
		return (mUpdateType.equals(UPDATE_MAP));
	}
	
	/**
	 * Get the download link address.
	 * @return a download link address.
	 */
	public static String getDownloadLink()
	{
		return mDownloadLink;
	}
	
	/**
	 * Get the download file name. The file name is derived from the download link address.
	 * @return a download file name.
	 */
	public static String getDownloadFileName()
	{
		return mDownloadFileName;
	}
	
	/**
	 * Get the description for upgrade.
	 * @return a description information such as release log.
	 */
	public static String getDescription()
	{
		return mDescription;
	}
	
	/**
	 * Get the difference between the server time and the local time.
	 */
	public static long getTimeLess()
	{
		return mTimeLess;
	}
	
	public static int getInterval()
	{
		return mInterval;
	}
}
