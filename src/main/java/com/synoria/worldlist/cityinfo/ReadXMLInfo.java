/*
 * Supplies the city list, keeping a working copy under the app's external files folder.
 * compareXMLFileWithServer must run first: it stores the context and builds the listcontent,
 * listtemp and listnew paths that the other methods and the background thread read from static
 * fields. Each call returns the local list, first promoting any update staged in listnew, or
 * seeding listcontent from assets when it is missing. On Wi-Fi it also starts a thread that
 * compares versions with the server and, when the server is newer, downloads the XML and images
 * into listtemp and renames that folder to listnew for the next call.
 */
package com.synoria.worldlist.cityinfo;

import android.content.Context;
import android.util.Log;

import com.synoria.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ReadXMLInfo {

	private static final String TAG = ReadXMLInfo.class.getSimpleName();
	private static final String ServerXMLLink = "http://webservice.cityguide.example/CityList/city_list.xml";
	/**
	 * Shared static state. Each call to compareXMLFileWithServer overwrites it, and the background
	 * thread reads localRealPath, sdTempXmlPath and listnew directly.
	 */
	private static List<CityListInfo> returnInfo = null;
	private static String absolutePath = null;
	private static String localRealPath = null;//The path for the new formal xml
	private static final String assetsFilePath = null;
	private static Context mContext = null;
	private static String sdTempXmlPath = null;
	private static String listnew = null;
	private static String tempImgPath = null;
	private static final String fileFullName = "city_list.xml";

	/**
	 * Get the information of CityList int the xml
	 * @param context
	 * @return
	 */
	public static List<CityListInfo> compareXMLFileWithServer(Context context){
		mContext = context;
		absolutePath = mContext.getExternalFilesDir(null).getAbsolutePath();
		localRealPath = absolutePath + "/listcontent/";
		sdTempXmlPath = absolutePath + "/listtemp/";
		listnew = absolutePath + "/listnew/";
		tempImgPath = absolutePath + "/listtemp/images/";
		try
		{
			// Without Wi-Fi only the local copy is used, and no server check starts.
			if (Utils.isWifiOk(mContext)) {
				File file = new File(listnew);
				// listnew exists only after an earlier background run renamed a finished download,
				// so its contents replace the working copy before parsing.
				if (file.exists()) {
					returnInfo = copyTempToSD(localRealPath, fileFullName, listnew);
				}else {
					returnInfo = getCityListInfo(localRealPath, fileFullName,
							assetsFilePath);
				}
				// Started after the local list is read, so this call returns without waiting for
				// the network, and any newer list is used only on a later call. The same
				// sdTempXmlPath is passed as both the XML folder and the temp folder.
				new backgroundCompareVersionUpdate(ServerXMLLink, sdTempXmlPath,
						fileFullName, tempImgPath, sdTempXmlPath).start();
			} else {

				returnInfo = getCityListInfo(localRealPath, fileFullName,
						assetsFilePath);
			}

		}catch(Exception e)
		{
			// Any failure is only logged, and the method returns whatever returnInfo holds, which
			// may be null or a list from an earlier call.
			Log.i(TAG, e.toString());
		}

		return returnInfo;
	}

	public static List<CityListInfo> getCityListInfo(String sdPath,
			String xmlFileName, String assetsFilePath) throws Exception{
		List<CityListInfo> list = null;
		File file = new File(sdPath);
		// An existing folder is assumed to contain the XML; only a missing folder triggers seeding
		// from assets.
		if(file.exists())
		{
			File fxml = new File(sdPath + xmlFileName);
			list = readCityListInfoFromSD(fxml);
		}else
		{
			list = copyAssetsToSD(sdPath, xmlFileName, assetsFilePath);
		}
		returnInfo = list;
		return returnInfo;
	}

	public static List<CityListInfo> copyTempToSD(String listRealPath, String filename, String sdFilepath) throws Exception
	{
		List<CityListInfo> list = null;
		File file = new File(sdFilepath);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					FileUtils.copyFile(files[i],
							new File(listRealPath + files[i].getName()));
				}
				if (files[i].isDirectory()) {
					FileUtils.copyDirectiory(sdFilepath + File.separator
									+ files[i].getName(),
							listRealPath + File.separator + files[i].getName());
				}
			}
			// The staging folder is deleted after copying, so the same update is promoted only
			// once.
			FileUtils.deleteDirectory(sdFilepath);
			File fxml = new File(listRealPath + filename);
			list = readCityListInfoFromSD(fxml);
		}
		return list;
	}

	public static List<CityListInfo> copyAssetsToSD(String sdPath,
			String xmlFileName, String assetsFilePath) throws Exception {
		List<CityListInfo> list = null;

		// 1 Create direction
		File file = new File(sdPath + "images/");
		if (!file.exists()) {
			file.mkdirs();
		}

		// 2 first to copy the original xml
		InputStream myInput = mContext.getAssets().open("city_list/" + xmlFileName);
		copyDataToSD(myInput, sdPath, xmlFileName);

		// 3 to copy the images
		String[] strs = mContext.getAssets().list("city_list/images");
		InputStream is = null;
		for (int i = 0; i < strs.length; i++) {
			is = mContext.getAssets().open("city_list/images/" + strs[i]);
			copyDataToSD(is, sdPath + "images/", strs[i]);
		}

		// 4 to return
		File f = new File(sdPath + xmlFileName);
		list = readCityListInfoFromSD(f);
		returnInfo = list;
		return returnInfo;
	}

	public static void copyDataToSD(InputStream is, String sdfile,
			String filename) throws IOException {
		OutputStream os = new FileOutputStream(sdfile + filename);
		byte[] buffer = new byte[1024];
		int length = 0;
		// Copies in 1 KB chunks and then closes both streams, including the caller's input.
		while (-1 != (length = is.read(buffer))) {
			os.write(buffer, 0, length);
		}
		os.close();
		is.close();

	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as /x/images2/a.png from matching the base
		// /x/images. Canonical paths resolve "..", so a name like "../a.png" falls outside the
		// folder and is rejected.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return path.startsWith(base);
	}

	public static List<CityListInfo> readCityListInfoFromSD(File f) throws Exception {
		InputStream is = new FileInputStream(f);
		return CityListParser.getCityListInfo(is);
	}

	public static List<CityListInfo> getXMLFromServer(String ServerXMLLink) {
		List<CityListInfo> returnCityInfo = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(ServerXMLLink);
			conn = (HttpURLConnection) url.openConnection();
			// Waits up to 5000 ms to connect. Any failure, including a parse error, is swallowed
			// and yields null.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			InputStream is = conn.getInputStream();
			returnCityInfo = CityListParser.getCityListInfo(is);
			conn.disconnect();
		} catch (Exception e) {

		}

		return returnCityInfo;
	}

	/**
	 *Compare whether the local version is the latest
	 */
	private static class backgroundCompareVersionUpdate extends Thread {

		private String ServerXMLLink;
		private String XmlPath;
		private String tempImgPath;
		private String xmlName;
		private String sdTempPath;

		public backgroundCompareVersionUpdate(String serverxmllink,
				String xmlpath, String xmlname, String tempimgPath,
				String sdtempPath) {
			ServerXMLLink = serverxmllink;
			XmlPath = xmlpath;
			tempImgPath = tempimgPath;
			xmlName = xmlname;
			sdTempPath = sdtempPath;
		}

		@Override
		public void run() {
			super.run();
			File file = new File(localRealPath + xmlName);
			try {
				List<CityListInfo> listForServer = getXMLFromServer(ServerXMLLink);
				List<CityListInfo> listForLocal = readCityListInfoFromSD(file);
				// The version is read from get(0) because the parser stores the CityList attribute
				// on the first entry. A null or empty list makes this throw, and the catch below
				// logs the error and ends the check. Example: a local version of "3" against a
				// server version of "4" starts the update, while equal versions do nothing.
				int localVersion = Integer.parseInt(listForLocal.get(0).getXmlVersion());
				int serverVersion = Integer.parseInt(listForServer.get(0)
						.getXmlVersion());
				if (localVersion < serverVersion) {
					// run() is called directly rather than start(), so each download finishes on
					// this thread before the next step begins. The XML goes into listtemp.
					new UpdateThread(xmlName, ServerXMLLink, XmlPath).run();
					for (int i = 0; i < listForServer.size(); i++) {
						CityListInfo info = listForServer.get(i);
						File tempImgFile = new File(tempImgPath
								+ info.getImage());
						// Image names come from the server XML, and names that resolve outside the
						// temp image folder are skipped.
						if (!isInsideFolder(new File(tempImgPath), tempImgFile)) {
							continue;
						}
						if (tempImgFile.exists()) {
							tempImgFile.delete();
						}
						new UpdateThread(info.getImage(), info.getImageUrl(),
								tempImgPath).run();
					}
					List<CityListInfo> list = readCityListInfoFromSD(new File(
							sdTempXmlPath + fileFullName));
					int localLen = list.size();
					int serverLen = listForServer.size();
					// Promotes only when the downloaded XML has at least as many entries as the
					// server list parsed earlier. Renaming listtemp to listnew is what
					// compareXMLFileWithServer looks for on the next call.
					if (localLen >= serverLen) {
						File tempFolder = new File(sdTempPath);
						File newFolder = new File(listnew);
						tempFolder.renameTo(newFolder);
					}
				}
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
		}
	}

	public static class UpdateThread extends Thread {
		private String Url;
		private String FileName;
		private String FilePath;

		public UpdateThread(String filename, String url, String filepath) {
			FilePath = filepath;
			Url = url;
			FileName = filename;
		}

		/**
		 * to update the server photos
		 */
		@Override
		public void run() {
			File f = new File(FilePath);
			// Creates the folder if needed, then refuses names that resolve outside it before
			// opening the connection.
			if (!f.exists()) {
				f.mkdirs();
			}
			File fPath = new File(FilePath + FileName);
			try {
				if (!isInsideFolder(f, fPath)) {
					return;
				}
				URL ul = new URL(Url);
				HttpURLConnection conn = (HttpURLConnection) ul.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				InputStream in = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(fPath);
				int len = 0;
				byte[] bytes = new byte[2048];
				while (-1 != (len = in.read(bytes))) {
					fos.write(bytes, 0, len);
				}
				fos.close();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
				// Failures only print a stack trace, so callers cannot tell a missing or partial
				// file from a completed download.
				e.printStackTrace();
			}

		}
	}
}
