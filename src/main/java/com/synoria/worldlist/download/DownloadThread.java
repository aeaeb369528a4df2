/*
 * Downloads one city's package on a background thread and reports each stage to the Handler as a
 * Message: what is a CityItemInfo state, arg1 is the city ID and arg2 is a size or byte count.
 * Missing update info is first fetched through UpdateManager or built as a default map link. Then
 * the file is fetched over HTTP with a Range header so an interrupted download resumes where it
 * stopped. Progress is stored through Utils config keys derived from the package name.
 * stopDownload, called from another thread, sets volatile flags that the read loop polls.
 */
package com.synoria.worldlist.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.synoria.Utils;
import com.synoria.worldlist.cityinfo.CityItemInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
	private static final String TAG = "DownloadThread";

	private CityItemInfo mInfo = null;
	private Handler mHandler = null;
	private Activity mActivity = null;

	private volatile int mState = CityItemInfo.STATE_DOWNLOADING;
	private volatile boolean mIsDeleteFile = false;
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Static, so a single UpdateManager is shared by every DownloadThread and created on first
	 * need.
	 */
	private static UpdateManager mUpdateManager = null;

	public DownloadThread(CityItemInfo info, Handler handler, Activity activity) {
		mInfo = info;
		mHandler = handler;
		mActivity = activity;
	}

	@Override
	public void run() {
		// Without a network, or with any constructor argument null, the thread only reports
		// STATE_DOWNLOADFAILED.
		if ((Utils.isWifiOk(mActivity) || Utils.isMobileNetOk(mActivity)) && mInfo != null && mHandler != null && mActivity != null) {
			sendState(CityItemInfo.STATE_DOWNLOADCONNECTING, 0, null);

			if (mInfo.getUpdateInfo() == null) {
				if (mUpdateManager == null)
					mUpdateManager = new UpdateManager();
				mInfo.setUpdateInfo(mUpdateManager.getUpdateInfo(mInfo.getPackageName(), Utils.getDeviceID(mActivity), Utils.getVersionCode(mActivity), Utils.GetMapVersion(mActivity, mInfo.getPackageName()), mActivity));
			}
			if (mInfo.getUpdateInfo() == null) {
				// no update info from the server, build the default map download link
				UpdateManager.UpdateInfo updateInfo = mUpdateManager.new UpdateInfo();
				// The package name must have exactly four dot-separated parts. For "a.b.cc.d" the
				// file name becomes "b_CC_Chinese.zip", and the same name is appended to the link.
				String nameParts[] = mInfo.getPackageName().split("\\.");
				if (nameParts == null || nameParts.length != 4) {
					sendState(CityItemInfo.STATE_DOWNLOADFAILED, 0, null);
					return;
				}
				updateInfo.mDownloadFileName = nameParts[1] + "_" + nameParts[2].toUpperCase() + "_Chinese.zip";
				updateInfo.mUpdateType = UpdateManager.UPDATE_MAP;
				updateInfo.mDownloadLink = "http://mdownload.worldmaps.example/zip" + Utils.getVersionCode(mActivity) + "/" + updateInfo.mDownloadFileName;
				updateInfo.mDescription = "";
				updateInfo.mVersion = "" + Utils.getVersionCode(mActivity);
				updateInfo.mTimeLess = 0;
				updateInfo.mInterval = 0;
				mInfo.setUpdateInfo(updateInfo);
			}

			// The app-update and no-update early exits apply only to city packages other than the
			// app's own package.
			if (!mInfo.getPackageName().equals(mActivity.getPackageName())) {
				if (mInfo.getUpdateInfo().mUpdateType == UpdateManager.UPDATE_APP) {
					// start download new apk.
					sendState(CityItemInfo.STATE_NEEDUPDATEAPK, 0, null);
					return;
				} else if (mInfo.getUpdateInfo().mUpdateType == UpdateManager.UPDATE_NUL) {
					try {
						// A non-numeric version throws, the exception is swallowed and no state
						// message is sent.
						int version = Integer.valueOf(mInfo.getUpdateInfo().mVersion);
						Utils.setMapVersion(mActivity, mInfo.getPackageName(), version);
						sendState(CityItemInfo.STATE_READYTOOPEN, 0, null);
					} catch(Exception e) { }
					return;
				}
			}

			String saveFolder = Utils.getAppFolder(mActivity, mInfo.getPackageName());
			
			File sdfile = new File(saveFolder);
			File file = new File(saveFolder + "/" + mInfo.getUpdateInfo().mDownloadFileName);
			// reload last process.
			int downSize = 0;
			String progress = Utils.getConfig(mActivity, mInfo.getPackageName() + "_progress");
			String version = Utils.getConfig(mActivity, mInfo.getPackageName() + "_version");
			// A previous run is resumed only when a progress value is stored, the stored version
			// equals the current version code, and the partial file still exists. Otherwise, or if
			// the stored progress is not a number, the download starts at byte 0.
			if (progress.length() != 0 && String.valueOf(Utils.getVersionCode(mActivity)).equals(version) && file.exists()) {
				try {
					downSize = Integer.valueOf(progress);
				} catch(Exception e) { }

			}

			if (!sdfile.exists()) sdfile.mkdirs();
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch(IOException e) { }
			}
			RandomAccessFile randOut = null;
			BufferedInputStream bis = null;
			byte[] buffer = new byte[BUFFER_SIZE];
			try {
				URL url = new URL(mInfo.getUpdateInfo().mDownloadLink);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(5000);
				con.setRequestMethod("GET");
				con.setRequestProperty("Range", "bytes=" + downSize + "-");
				// A 200 reply carries the whole body, while a 206 keeps the resume offset. For
				// example, resuming at 3000 with 7000 bytes left gives a fileSize of 10000.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
					downSize = 0; // the server sent the whole file, not the rest of it
				int fileSize = downSize + con.getContentLength();

				// A pause requested while the connection was opening is honoured here, before
				// anything is written.
				if (mState == CityItemInfo.STATE_DOWNLOADPAUSED)  {
					sendState(CityItemInfo.STATE_DOWNLOADPAUSED, 0, null);
					return;
				}

				sendState(CityItemInfo.STATE_DOWNLOADSTARTED, fileSize, null);

				// The version and size are stored so that a later run can decide whether the saved
				// progress still applies.
				Utils.setConfig(mActivity, mInfo.getPackageName() + "_version", String.valueOf(Utils.getVersionCode(mActivity)));
				Utils.setConfig(mActivity, mInfo.getPackageName() + "_size", String.valueOf(fileSize));


				randOut = new RandomAccessFile(file, "rw");
				// Writing starts at the resume offset. After a 200 reply the offset is 0, so the
				// file is overwritten from its start.
				randOut.seek(downSize);
				int idleCount = 0;
				int n = 0;
				int speedSpacingCount = 0;
				// start to download.
				InputStream is = con.getInputStream();

				bis = new BufferedInputStream(is);
				while (true) {
					// The pause flag is checked once per loop pass. The partial file is deleted
					// only when stopDownload asked for it, and it is closed first so the delete
					// can succeed.
					if (mState == CityItemInfo.STATE_DOWNLOADPAUSED) {
						sendState(CityItemInfo.STATE_DOWNLOADPAUSED, 0, null);
						if (mIsDeleteFile) {
							randOut.close();
							randOut = null;
							file.delete();
						}
						break;
					}

					speedSpacingCount++;
					// The count includes idle passes. With full 1024-byte reads, progress is saved
					// and reported about every 512 KB.
					if (speedSpacingCount >= 512) {
						speedSpacingCount = 0;
						Utils.setConfig(mActivity, mInfo.getPackageName() + "_progress", String.valueOf(downSize));
						sendState(CityItemInfo.STATE_DOWNLOADING, downSize, null);
					}

					// Waiting counts as idle only while fewer than fileSize bytes have arrived.
					// Each idle pass sleeps 50 ms, so failure is reported after 200 consecutive
					// idle passes, about 10 seconds.
					if (bis.available() == 0 && downSize < fileSize) {
						if (idleCount++ >= 200) {
							//send message that download failed.
							sendState(CityItemInfo.STATE_DOWNLOADFAILED, 0, null);
							break;
						} else Thread.sleep(50);
					} else {
						idleCount = 0;
						// End of stream counts as success. All three stored keys are cleared and
						// the full saved path is sent as obj.
						if ((n = bis.read(buffer, 0, buffer.length)) == -1) {
							// download success.
				    		Utils.removeConfig(mActivity, mInfo.getPackageName() + "_progress");
							Utils.removeConfig(mActivity, mInfo.getPackageName() + "_version");
							Utils.removeConfig(mActivity, mInfo.getPackageName() + "_size");
							sendState(CityItemInfo.STATE_DOWNLOADED, 0, saveFolder + "/" + mInfo.getUpdateInfo().mDownloadFileName);
							break;
						}
						randOut.write(buffer, 0, n);
						downSize += n;
					}
				}
			} catch(Exception e) {
				// The last saved progress is kept after a failure, so a later run can resume from
				// it.
				sendState(CityItemInfo.STATE_DOWNLOADFAILED, 0, null);
			} finally {
				try {
					if (bis != null) bis.close();
					if (randOut != null) randOut.close();
				} catch(Exception ex) { }
			}
		} else {
			sendState(CityItemInfo.STATE_DOWNLOADFAILED, 0, null);
		}
	}

	/**
	 * Returns immediately. The thread stops at its next loop check, or before writing if it is
	 * still connecting.
	 */
	public void stopDownload(boolean isDeleteFile) {
		mState = CityItemInfo.STATE_DOWNLOADPAUSED;
		mIsDeleteFile = isDeleteFile;
	}

	/**
	 * Does nothing when there is no Handler. Every message carries this thread's city ID in arg1.
	 */
	private void sendState(int state, int data, Object obj) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(state);
			msg.arg1 = mInfo.getCityID();
			msg.arg2 = data;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}
}
