/*
 * Static helpers for an Android app, all sharing one string-valued preference store, a few lazily
 * filled static caches, and blocking HTTP POSTs. Network calls go through requestUrl or
 * UploadBytes; updateLocalExpires and updateServerExpires build a JSON request, post it, and on
 * success pass each returned expiry to CTopWnd.JavaStoreExpireDate. The storage root saved under
 * KEY_DOWNLOAD_STORAGE_ROOT by setConfig is read back by getAppFolder(Activity, String),
 * GetMapVersion and setMapVersion, so it has to be set before those are used. Other helpers cover
 * dialogs, device identity, installed-package lookup, version info, obb discovery and recursive
 * deletion.
 */
package com.synoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public final static String packgeVersionFile = "package.version";
	public static String serverHost = "http://webservice.mapvendor.example/";
	/**
	 * The file name passed, with mode 0, to getSharedPreferences by setConfig, getConfig and
	 * removeConfig, so all keys below live in one store.
	 */
	private final static String CONF_FILE = "preference.xml";				// save some strings
	
	public final static String KEY_DOWNLOAD_STORAGE_ROOT 	= "storageDisk";
	public final static String KEY_GUIDE_VERSION 			= "guideversion";
	
	public final static String KEY_DOWNLOAD_MAPFILE_NAME 	= "mapFileName";
	public final static String KEY_DOWNLOAD_UNZIP_FILENAME 	= "unzipFileName";		
	public final static String KEY_DOWNLOAD_APP_VER	 		= "appVersion";
	public final static String KEY_DOWNLOAD_PROCESS	 		= "downloadProcess";
	public final static String KEY_DOWNLOAD_THREAD_COUNT 	= "downloadThreadCount";
	public final static String KEY_DOWNLOAD_START_POS 		= "downloadStartPos";
	public final static String KEY_USING_OBB_MAIN_FILE 		= "usingObbMainFile";
	public final static String KEY_USING_OBB_PATCH_FILE 	= "usingObbPatchFile";
	
	public final static String KEY_EXPIRES_FROM_SERVER      = "expiresfromserver";
	
	/**
	 * Built once during class initialization, so assigning serverHost later leaves these URLs
	 * unchanged.
	 */
	private final static String URL_UPDATE_LOCAL_EXPIRES    = serverHost + "appexpire!CheckOptionExpired";
	private final static String URL_UPDATE_SERVER_EXPIRES   = serverHost + "appexpire!PurchaseOption";
	public static final String URL_UPLOAD_DOWNLOAD_LOG      = serverHost + "appdownload!uploadFile?DeviceID=";
	/**
	 * Cache for getDeviceID; an empty value is not treated as cached, so the lookup runs again on
	 * the next call.
	 */
	private static String mDeviceID = null;
	/**
	 * Package names gathered by isInstalled; null means not yet built.
	 */
	private static List<String> mInstalledApks = null;
	/**
	 * -1 means not yet read; getVersionCode retries while it stays -1.
	 */
	private static int mAppVersionCode = -1;
	private static String mAppVersionName = null;

	public static void installApk(Activity activity, String url){
		// Nothing happens when the file is missing, so callers get no sign that no installer was
		// started.
		File f = new File(url);
		if(f.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(url)), "application/vnd.android.package-archive");
            activity.startActivity(intent);
		}
	}
	
	/**
	 * get available size 
	 * @param path
	 * @return mb (not kb, not byte)
	 */
	public static long getAvailableSpaceMb(String path){
		// -1 is returned for a null or empty path, or when StatFs throws.
		long ret = -1;
		if(path != null && path.length() != 0)
		{
			try {
				StatFs stat = new StatFs(path);
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				// Multiply first, then divide twice, rounding down: 2560 blocks of 4096 bytes is
				// 10485760 bytes, which gives 10 MB.
				ret = availableBlocks * blockSize / 1024 / 1024;
			}
			catch(Exception ex) {
				
			}
		}
		
		return ret;
	}

	/**
	 * save a key-value pair
	 * @param context
	 * @param key
	 * @param value
	 */
    public static void setConfig(
    	    Context context,
    	    String key,
    	    String value)
    	{
    	    SharedPreferences preferences = context.getSharedPreferences(CONF_FILE, 0);
    	    SharedPreferences.Editor editor = preferences.edit();
    	    editor.putString(key, value);
    	    // commit writes synchronously, so the value is on disk once this returns.
    	    editor.commit();
    	}

    /**
     * 
     * @param context
     * @param key
     * @return empty string if not found
     */
    public static String getConfig(Context context, String key) {
	    SharedPreferences preferences = context.getSharedPreferences(CONF_FILE, 0);
	    // A missing key returns "", which callers such as getAppFolder(Activity, String) then join
	    // into paths unchanged.
	    String ret = preferences.getString(key, "");
	    return ret;
    }

    public static void removeConfig(Context context, String key) {
    	SharedPreferences preferences = context.getSharedPreferences(CONF_FILE, 0);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.remove(key);
    	editor.commit();
    }
    
    public static boolean isWifiOk(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = false;
		try {
			// getNetworkInfo can return null where there is no such network; the resulting
			// exception is caught and gives false.
			ret = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		} catch (Exception e) {
		}
		return ret;
	}

	public static boolean isMobileNetOk(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = false;
		try {
			ret = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Blocking POST that sends data with Java object serialization, not as plain text, and returns
	 * the whole response body decoded with the platform charset; any failure returns "".
	 */
	public static String requestUrl(String Url, Object data) {
		String resultData = "";
		try {
			URL url = new URL(Url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);												
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-type",
					"application/x-java-serialized-object");
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5*1000);	
			conn.connect();
			
		    OutputStream outStrm = conn.getOutputStream();
		    ObjectOutputStream oos = new ObjectOutputStream(outStrm);
		    oos.writeObject(data);
		    oos.flush();
		    oos.close();
		    InputStream is = conn.getInputStream();
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    int ch;
		    // Reads one byte at a time until end of stream and buffers everything in memory.
		    while ((ch = is.read()) != -1) {
		      bos.write(ch);
		    }
		    is.close();
		    resultData = bos.toString(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return resultData;
	}
	
	/**
	 * Blocking POST of raw bytes in chunked mode with 5120-byte chunks, returning the response
	 * body as a string, or "" on any failure.
	 */
	public static String UploadBytes(String urlStr, byte[] data) {
		String resultData = "";
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setConnectTimeout(5*1000);	
			conn.setUseCaches(false);
			conn.setChunkedStreamingMode(5120);
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-type", "text/html");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setRequestProperty("contentType", "utf-8");
			conn.connect();

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(data);

			dos.flush();
			dos.close();
			InputStream inputstring = conn.getInputStream();
			
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    int ch;
		    while ((ch = inputstring.read()) != -1) {
		      bos.write(ch);
		    }
		    inputstring.close();
		    resultData = bos.toString(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return resultData;
	}
	
	/**
	 * Sends the locally known expiries to the server, stores each returned expiry through topWnd,
	 * and returns a price list string; "" means no network, an empty or unparsable reply, or a
	 * non-success eType.
	 */
	public static String updateLocalExpires(Activity act,CTopWnd  topWnd,String deviceID, String packageName,int version,ArrayList<String> locaExpires,int mapId){
		
		if(act == null || topWnd == null){
			return "";
		}
		
		if(!isWifiOk(act) && !isMobileNetOk(act)){
			return "";
		}
		
		//1.prepare request
		JSONArray expires = new JSONArray();
		for (int i = 0; i < locaExpires.size(); i++) {
			String detail = locaExpires.get(i);
			// Each entry is "optionType:expiresUTC:expireDays"; entries that split into fewer than
			// three parts are skipped, and extra parts are ignored.
			String[] vs = detail.split(":");
			if(vs.length >= 3){
				JSONObject tmpObj = new JSONObject();
				try {
					tmpObj.put("optionType", vs[0]);
					tmpObj.put("expiresUTC", vs[1]);
					tmpObj.put("expireDays", vs[2]);
					expires.put(tmpObj);
				} catch (JSONException e) {}
			}
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("packageName", packageName);
			json.put("version",version);
			json.put("deviceID",deviceID);
			json.put("expires", expires);
			json.put("mapID", String.valueOf(mapId));
		} catch (JSONException e1) {}
		
		// The JSON text goes out as a serialized Java String through requestUrl.
		String res = Utils.requestUrl(URL_UPDATE_LOCAL_EXPIRES, json.toString());
		
		//2.parse response
		if(res.length() == 0){
			return "";
		}
		
		JSONObject jsonRes;
		try {
			jsonRes = new JSONObject(res);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		
		//eType == 1: success
		int eType = 0;
		try {
			eType = jsonRes.getInt("eType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(eType == 1){
			JSONArray expireData;
			try {
				//parse expire data
				expireData = (JSONArray)jsonRes.get("data");
				for (int i = 0; i < expireData.length(); i++) {
					JSONObject data = expireData.getJSONObject(i);
					
					topWnd.JavaStoreExpireDate(data.getInt("optionType"), data.getLong("expiretime"));
				}
				// Reached only after every expiry entry was stored; a JSON error in any entry
				// returns "" before this flag is written.
				setConfig(act, KEY_EXPIRES_FROM_SERVER, "false");
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
			
			String prices = "";
			// Expiries have already been stored at this point; only the price list is skipped.
			if(mapId == -1)
                return "unspecifiedproduct";
			JSONArray priceData;
			try {
				priceData = (JSONArray)jsonRes.get("priceData");
				
				for(int i=0;i<priceData.length();i++){
					JSONObject data = priceData.getJSONObject(i);
					String pName  = data.getString("pName");
					String price  = data.getString("price");
					String extendParam  = data.getString("extendParam");
					// Each product adds "pName:extendParam+price;", so pName "A", extendParam "x"
					// and price "9" give "A:x+9;".
					prices += pName +":"+extendParam+"+"+price+";";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
			
			return prices;
			
		}else{
			return "";
		}
	}
	
	
	/**
	 * Same request and reply flow as updateLocalExpires for a single option type and day count;
	 * true only when eType is 1 and every returned expiry was stored.
	 */
	public static boolean updateServerExpires(Activity act,CTopWnd topWnd,String deviceID, String packageName,int expireType,int days){
		if(act == null || topWnd == null){
			return false;
		}
		
		if(!isWifiOk(act) && !isMobileNetOk(act)){
			return false;
		}
		
		//1.prepare request
		JSONObject json = new JSONObject();
		try {
			json.put("packageName", packageName);
			json.put("deviceID",deviceID);
			json.put("optionType",String.valueOf(expireType));
			json.put("expireDays", String.valueOf(days));			
		} catch (JSONException e) {}
		
		String res = requestUrl(URL_UPDATE_SERVER_EXPIRES, json.toString());
		
		//2.parse response
		if(res.length() == 0){
			return false;
		}
		
		JSONObject jsonRes;
		try {
			jsonRes = new JSONObject(res);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		//eType == 1: success
		int eType = 0;
		try {
			eType = jsonRes.getInt("eType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(eType == 1){
			JSONArray expireData;
			try {
				//parse expire data
				expireData = (JSONArray)jsonRes.get("data");
				for (int i = 0; i < expireData.length(); i++) {
					JSONObject data = expireData.getJSONObject(i);
							
					topWnd.JavaStoreExpireDate(data.getInt("optionType"), data.getLong("expiretime"));
				}
				setConfig(act, KEY_EXPIRES_FROM_SERVER, "false");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}else{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Non-cancelable dialog; option 1 makes OK finish the activity, and a Cancel button is added
	 * only when hasCancel is true.
	 */
	public static void showDialog(final Activity activity, String title, String msg, boolean hasCancel, final int option) {
		if(activity == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		if(title != null && title.length() > 0)
			builder.setTitle(title);
		if(msg != null && msg.length() > 0)
			builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Wakes every thread blocked in wait on CTopWnd.mDialogSyncLock; the notify has to
            	// happen inside the synchronized block, or notifyAll throws
            	// IllegalMonitorStateException.
            	synchronized (CTopWnd.mDialogSyncLock) {
            		CTopWnd.mDialogSyncLock.notifyAll();
				}
                dialog.dismiss();
                if(option == 1)
                	activity.finish();
            }
        });
        if(hasCancel){
        	builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					synchronized (CTopWnd.mDialogSyncLock) {
	            		CTopWnd.mDialogSyncLock.notifyAll();
					}
					dialog.dismiss();
				}
			});
        }
        builder.create();
        builder.show();
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or "" if the digest or
	 * encoding is unavailable.
	 */
	public static String getMD5(String val) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		byte[] m;
		try {
			m = md5.digest((val).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return  "";
		}
		StringBuilder hexString = new StringBuilder(m.length*2);
		for (byte b : m) {
			// toHexString drops leading zeros, so byte 0x0A would give "a"; padding keeps it as
			// "0a" and every byte as two digits.
			if((b&0xff)<0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(0xFF & b));
		}
		return hexString.toString();
	}
	
	public static String[] getCommonSDCardPaths(){
		String[] roots = {"/storage/emulated/0", "/storage/extSdCard", "/mnt/external_sd", "/mnt/sdcard2", "/mnt/sdcard/external_sd", "/mnt/sdcard-ext", "/mnt/sdcard", "/storage/sdcard0", "/mnt/extSdCard", "/mnt/extsd", "/mnt/emmc", "/mnt/extern_sd", "/mnt/ext_sd", "/mnt/ext_card", "/mnt/_ExternalSD", "/sdcard2", "/sdcard", "/sdcard/sd", "/sdcard/external_sd", "/mnt/sd", "/mnt", "/storage", "/mnt/sdcard/sd", "/mnt/exsdcard", "/mnt/sdcard/extStorages/SdCard", "/ext_card", "/storage/extSdCard"};
		return roots;
	}
	
	public static File[] getGooglePlayStoreObb(String apkName){
		File[] obb = new File[2];
		// Looks in the obb folder named after apkName on primary external storage.
		String root = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Android/obb/" + apkName;
		File f = new File(root);
		if(f != null && f.isDirectory()){
			obb[0] = null;
			obb[1] = null;
			File[] listFiles = f.listFiles();
			if(listFiles != null){
				for(int i=0; i < listFiles.length; i++)
				{
					String name = listFiles[i].getName();
					// Index 0 holds a file whose name contains "main", index 1 one containing
					// "patch"; a later match overwrites an earlier one, and both stay null when
					// nothing matches or the folder is missing.
					if(name.contains(apkName) && name.endsWith(".obb")){
						if(name.contains("main")){
							obb[0] = listFiles[i];
						}else if(name.contains("patch")){
							obb[1] = listFiles[i];
						}
					}
				}
			}
		}
		return obb;
	}

	public static void openWebpageInApp(Activity activity, String url){
        if(url != null)
        {
            try{
                // Opens WebpageActivity, which reads the "url" extra; launch errors are swallowed.
                Intent intent = new Intent(activity, WebpageActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
            catch(Exception ex){
            }
        }
    }
	
	public static String getAppFolder(String root, String apkName){
		root += "/Android/data/" + apkName;
		return root;
	}

	/**
	 * Returns "E" plus a 15-character telephony id when it passes the checks below, otherwise
	 * "BCDE" plus the Wi-Fi MAC, otherwise "".
	 */
	public static String getDeviceID(Context context){
		if(mDeviceID != null && !mDeviceID.equals(""))
			return mDeviceID;
		
		int supportCellphone = 0;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null){
			supportCellphone = tm.getPhoneType();
		}
		// When tm is null, supportCellphone stays 0, which is compared with PHONE_TYPE_NONE here.
		if(supportCellphone != TelephonyManager.PHONE_TYPE_NONE)
		{
			String deviceid = tm.getDeviceId();
			if(deviceid == null || deviceid.length()==0){
				mDeviceID = "";
				return mDeviceID;
			}
			boolean bValidDeviceId = false;
			// An id counts as valid only if it has 15 characters, is not one repeated character,
			// and does not start with "0123456789" or "123456789".
			if(deviceid.length() == 15){
				boolean moreThanOneNumber = false;
				for(int i=0; i < deviceid.length(); i++){
					if(deviceid.charAt(i) != deviceid.charAt(0)){
						moreThanOneNumber = true;
						break;
					}
				}
				if(moreThanOneNumber && !deviceid.startsWith("0123456789") && !deviceid.startsWith("123456789"))
					bValidDeviceId = true;
			}
			if(bValidDeviceId)
			{ 
				//device id: E------------------ 15
				mDeviceID = "E" + deviceid;
				return mDeviceID;
			}
		}
		String macAddress = Utils.GetWifiMacAddress(context);
		if(macAddress == null || macAddress.length() == 0){
			mDeviceID = "";
			return mDeviceID;
		}else
		{
			//device id: BCDE-------------- 
			mDeviceID = "BCDE" + macAddress;
			return mDeviceID;
		}
	}
	
	/**
	 * Returns the MAC in upper case without colons, or "" when unavailable.
	 */
	private static String GetWifiMacAddress(Context c){
		String macAddress = "";
		WifiManager wm = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		if(wm == null)
			return macAddress;
		boolean enable = true;
		// Wi-Fi is switched on if it was off, so that connection info can be read, and switched
		// off again afterwards.
		if(!wm.isWifiEnabled()){
			enable = false;
			wm.setWifiEnabled(true);
		}
		WifiInfo info = wm.getConnectionInfo();
		
		if(info != null){
			try {
				macAddress = info.getMacAddress().replace(":", "").toUpperCase();
			} catch (Exception e) {
			}
		}
		if(!enable)
			wm.setWifiEnabled(false);
		return macAddress;
	}
	
	/**
	 * The package list is built on first use and reused; forceUpdate rebuilds it so packages
	 * installed or removed since then are seen.
	 */
	public static boolean isInstalled(Activity act, String pkg, boolean forceUpdate){
		if(forceUpdate)
			mInstalledApks = null;
		if(mInstalledApks == null){
			mInstalledApks = new ArrayList<String>();
			List<PackageInfo> installedPackages = act.getPackageManager().getInstalledPackages(0);
			if(installedPackages != null){
				int size = installedPackages.size();
				for(int i=0; i < size; i++){
					mInstalledApks.add(installedPackages.get(i).packageName);
				}
			}
		}
		return mInstalledApks.contains(pkg);
	}
	
	/**
	 * get folder used by current package
	 * @param act
	 * @param appName
	 * @return
	 */
	public static String getAppFolder(Activity act, String appName){
		String storageRoot = getConfig(act, KEY_DOWNLOAD_STORAGE_ROOT);
		// Gives storageRoot/Android/data/<package>/appName; with no root saved the path starts
		// with "/Android".
		String ret = storageRoot + "/Android/data/" + act.getPackageName() + "/" + appName;
		return ret;
	}
	
	public static int getVersionCode(Activity act){
		if(mAppVersionCode == -1){
			try {
				mAppVersionCode = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return mAppVersionCode;
	}
	
	public static String getVersionName(Activity act){
		if(mAppVersionName == null)
		{
			try {
				mAppVersionName = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return mAppVersionName;
	}
	
	/**
	 * Returns 0 when the map folder is missing, 1 when the folder exists without a version file,
	 * the first line parsed as an integer when readable, and 0 when reading or parsing fails.
	 */
	public static int GetMapVersion(Activity act, String country){	
		int version = 0;
		// read version from package.version
		String root = getConfig(act, KEY_DOWNLOAD_STORAGE_ROOT) + "/Android/data/" + act.getPackageName() +"/"+country+"/"+ "0";
		File file = new File(root);
		if(file.exists())
		{
			File  f = new File(file, Utils.packgeVersionFile);
			if (!f.exists()) {
				version = 1;
				return version;
			} else {
				FileReader reader = null;
				BufferedReader br = null;
				try {
					reader = new FileReader(f);// use default char set
					br = new BufferedReader(reader);
					String content = br.readLine();
					br.close();
					// content is null for an empty file, and calling trim on it throws; that case
					// and a non-number are both caught below.
					version = Integer.valueOf(content.trim()).intValue();
					return version;
				} catch (IOException | RuntimeException e1) { // unreadable, empty or not a number
					e1.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e2) {
						}
						br = null;
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
						}
						reader = null;
					}
				}
			}
		}
		
		return version;	
	}
	/**
	 * Creates the folder if needed and overwrites the version file with the decimal text of
	 * version; errors are ignored.
	 */
	public static void setMapVersion(Activity act, String country, int version)
	{
		String root = getConfig(act, KEY_DOWNLOAD_STORAGE_ROOT) + "/Android/data/" + act.getPackageName() +"/"+country+"/"+ "0";
		File file = new File(root);
		File f = new File(file, Utils.packgeVersionFile);

		try{
			file.mkdirs();

			FileOutputStream fout = new FileOutputStream(f, false);
			//write
			fout.write(Integer.toString(version).getBytes());
			fout.close();
		} 
		catch(Exception e){}
	}
	/**
	 * Non-cancelable alert whose only button finishes the activity.
	 */
	public static void ShowErrMsg(final Activity act, String msg){
		AlertDialog.Builder alerBuilder  = new AlertDialog.Builder(act); 
		alerBuilder.setMessage(msg);
		alerBuilder.setCancelable(false);
    	alerBuilder.setPositiveButton("Exit", 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						act.finish();
					}
				});
    	alerBuilder.show();
		
	}
	/**
	 * Deletes depth-first, since a directory can be removed only after its contents; results of
	 * delete are not checked.
	 */
	public static void deleteFile(File file) {
		  if(file.exists()){
			  if(file.isFile()){
				  file.delete();
			  }else if(file.isDirectory()){
				  File[] files = file.listFiles();
				  // listFiles returns null when the folder can't be listed, so the folder itself
				  // is still tried.
				  if(files==null)
				  {
					  file.delete();
					  return;
					  
				  }
				  for(int i=0;i < files.length; i++){
					  deleteFile(files[i]);
				  }
				  file.delete();
			  }
		  }
		 }
	
}
