/*
 * Keeps a first-in, first-out list of city downloads, and only the head entry ever has a
 * DownloadThread. addTask starts that thread when the list grows from empty to one entry.
 * onFinished drops the thread reference and starts a new thread for whatever entry is then at
 * index 0; it does not remove the head itself. Every method locks on mTaskList, so the head entry
 * and mDownloadThread always change together.
 */
package com.synoria.worldlist.download;

import android.app.Activity;
import android.os.Handler;

import com.synoria.worldlist.cityinfo.CityItemInfo;

import java.util.ArrayList;

public class DownloadQueue {
	private ArrayList<CityItemInfo> mTaskList = new ArrayList<CityItemInfo>();
	private DownloadThread mDownloadThread = null;

	private Activity mActivity = null;
	private Handler mHandler = null;

	public DownloadQueue(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public void addTask(CityItemInfo info) {
		synchronized(mTaskList) {
			mTaskList.add(info);
			if (mTaskList.size() == 1)
				startFirstTask();
		}
	}

	// return false, canceled but not started.
	public boolean removeTask(CityItemInfo info, boolean isDeleteFile) {
		synchronized(mTaskList) {
			// Entries are matched by city ID, not by object identity. Removing the head goes
			// through stopCurrentTask, which does not start the next entry.
			if (mTaskList.size() > 0 && mTaskList.get(0).getCityID() == info.getCityID()) {
				return stopCurrentTask(isDeleteFile);
			} else {
				for (int i = 0; i < mTaskList.size(); i++) {
					if (mTaskList.get(i).getCityID() == info.getCityID()) {
						mTaskList.remove(i);
						return true;
					}
				}
			}
			return false;
		}
	}

	public void removeAll() {
		synchronized(mTaskList) {
			if (mTaskList.size() > 0) {
				stopCurrentTask(false);
			} 
			mTaskList.clear();
		}
	}

	public void onFinished() {
		synchronized(mTaskList) {
			if (mDownloadThread != null)
				mDownloadThread = null;
			if (mTaskList.size() > 0) {
				startFirstTask();
			}
		}
	}

	public int getCurCity() {
		synchronized(mTaskList) {
			if (mTaskList.size() > 0)
				return mTaskList.get(0).getCityID();
			return -1;
		}
	}

	public int size() {
		synchronized(mTaskList) {
			return mTaskList.size();
		}
	}

	/**
	 * Only sets the running thread's pause flag and does not wait for it to stop. The thread
	 * notices the flag at its next loop check. Returns true only if a thread was running when the
	 * head was popped.
	 */
	private boolean stopCurrentTask(boolean isDeleteFile) {
		synchronized(mTaskList) {
			boolean isPoped = false;
			if (mDownloadThread != null) {
				mDownloadThread.stopDownload(isDeleteFile);
				mDownloadThread = null;
				mTaskList.remove(0);
				isPoped = true;
			} else {
				if (mTaskList.size() > 0) {
					mTaskList.remove(0);
				}
			}
			return isPoped;
		}
	}

	/**
	 * Precondition: the list is non-empty, because get(0) throws on an empty list. Returns false
	 * when a thread is already running.
	 */
	private boolean startFirstTask() {
		synchronized(mTaskList) {
			if (mDownloadThread == null) {
				mDownloadThread = new DownloadThread(mTaskList.get(0), mHandler, mActivity);
				mDownloadThread.start();
				return true;
			}
			return false;
		}
	}
}
