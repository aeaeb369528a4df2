/*
 * Asks the update service what a package should download. It builds a JSON request from the
 * package, device and version data, sends it through Utils.requestUrl and parses the reply into an
 * UpdateInfo. It returns null when offline, on an empty reply or on malformed JSON, and
 * DownloadThread then builds a default map entry instead.
 */
package com.synoria.worldlist.download;

import android.app.Activity;

import com.synoria.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	private static final String TAG = "UpdateManager";

	private static final String UPDATE_URL = "http://webservice.worldmaps.example/appdownload!getDownloadUrl";

	public static final int UPDATE_NUL = 0;
	public static final int UPDATE_APP = 1;
	public static final int UPDATE_MAP = 2;

	/**
	 * An inner class, so creating one needs an UpdateManager instance, as DownloadThread does with
	 * mUpdateManager.new.
	 */
	public class UpdateInfo {
		public int mUpdateType = UPDATE_NUL;
		public String mDownloadLink = null;
		public String mDownloadFileName = null;
		public String mDescription = null;
		public String mVersion = null;
		public long mTimeLess = 0;
		public int mInterval = -1;
	}
	
	public UpdateInfo getUpdateInfo(String packageName, String deviceID, int version, int dataVersion, Activity activity) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("downloadStatus", "0");
		// For example, "com.foo.bar" is sent as "foo_bar".
		data.put("packageName", packageName.replace("com.", "").replace(".", "_"));
		data.put("deviceID", deviceID);
		data.put("apkVersion", String.valueOf(version));
		data.put("mapDataVersion", String.valueOf(dataVersion));
		JSONObject request = new JSONObject(data);

		if (Utils.isWifiOk(activity) || Utils.isMobileNetOk(activity)) {
			String result = Utils.requestUrl(UPDATE_URL, request.toString());
			if (result.length() != 0) {
				UpdateInfo updateInfo = new UpdateInfo();
		        try {
					JSONObject jsonObj = new JSONObject(result);
					// type, url, description and version are required. If any is missing, a
					// JSONException makes the method return null.
					updateInfo.mUpdateType = Integer.valueOf(jsonObj.getString("type"));
					updateInfo.mDownloadLink = jsonObj.getString("url");
					updateInfo.mDescription = jsonObj.getString("description");
					updateInfo.mVersion = jsonObj.getString("version");
					// The version is inserted into the last link segment before its extension. For
					// example, ".../x.zip" with version 5 gives "x_5.zip".
					String temp[] = updateInfo.mDownloadLink.split("/");
					updateInfo.mDownloadFileName = temp[temp.length - 1];
					updateInfo.mDownloadFileName = updateInfo.mDownloadFileName.replace(".zip", "_" + updateInfo.mVersion + ".zip");
					updateInfo.mDownloadFileName = updateInfo.mDownloadFileName.replace(".apk", "_" + updateInfo.mVersion + ".apk");
					
					// serverTime and interval are optional; if they are absent, mTimeLess stays 0
					// and mInterval stays -1. mTimeLess is the server clock minus the local clock
					// in milliseconds.
					try {
						String serverTime = jsonObj.getString("serverTime");
						String interval = jsonObj.getString("interval");
						if (serverTime != null && serverTime.length() > 0 && interval != null && interval.length() > 0) {
							updateInfo.mTimeLess = Long.valueOf(serverTime) - System.currentTimeMillis();
							updateInfo.mInterval = Integer.valueOf(interval);
						}
					} catch(Exception ex) { }
					
					return updateInfo;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}}
		return null;
	}
}
