/*
 * Holds one entry of a city list for display, pairing descriptive fields fixed by the constructor
 * with a download state, a progress value, a map size and update info that callers may change
 * later. Nothing in the class validates any value it stores.
 */
package com.synoria.worldlist.cityinfo;

import com.synoria.worldlist.download.UpdateManager;

public class CityItemInfo
{
	private int    mCityID = 0;	
	private String mTitle = null; 
	private String mImagePath = null; 	
	private String mDescription = null;	
	private String mPackageName = null;
	
	/**
	 * Size is kept in whole megabytes, and setMapSize stores its argument without conversion, so
	 * callers must also pass megabytes.
	 */
	private int mMapSizeMB = 0;
	/**
	 * mType holds one of the TYPE_ constants and mState one of the STATE_ constants. Neither the
	 * constructor nor setState checks the value, so any int is stored as given.
	 */
	private int mType = 0;
	private int mState = 0;
	private int mProgress = 0;
	
	/**
	 * State codes run from 0 to 15 with no gaps. setState accepts any of them in any order, so the
	 * class enforces no sequence of transitions.
	 */
	public final static int STATE_NODOWNLOAD = 0;
	public final static int STATE_DOWNLOAD = 1;
	public final static int STATE_DOWNLOADCONNECTING = 2;
	public final static int STATE_DOWNLOADSTARTED = 3;
	public final static int STATE_DOWNLOADING = 4;
	public final static int STATE_DOWNLOADPAUSE = 5;
	public final static int STATE_DOWNLOADPAUSED = 6;
	public final static int STATE_DOWNLOADCANCEL = 7;
	public final static int STATE_DOWNLOADFAILED = 8;
	public final static int STATE_DOWNLOADED = 9;
	public final static int STATE_UNZIPSTART = 10;
    public final static int STATE_UNZIPPING = 11;
	public final static int STATE_UNZIPFAILED = 12;
	public final static int STATE_READYTOOPEN = 13;
	public final static int STATE_NEEDUPDATEMAP = 14;
	public final static int STATE_NEEDUPDATEAPK = 15;
	
	/**
	 * Row kinds stored in mType. There is no setter, so an entry keeps the kind it was built with.
	 */
	public final static int TYPE_DOWNLOADED_TITLE = 0;
	public final static int TYPE_NOMAP_TIP = 1;
	public final static int TYPE_NODOWNLOAD_TITLE = 2;
	public final static int TYPE_DOWNLOAD_SUBJECT = 3;
	public final static int TYPE_DOWNLOAD_COUNTRY = 4;
	
	/**
	 * Package-private and null until setUpdateInfo is called, so getUpdateInfo returns null for
	 * entries never given update data.
	 */
	UpdateManager.UpdateInfo mUpdateInfo = null;
	
	public CityItemInfo(int CityID, String title, String imagePath, int mapSizeMB, String des, String packageName,int type, int state, int progress)
	{
		mCityID = CityID;
		mTitle = title;
		mImagePath = imagePath;
		mMapSizeMB = mapSizeMB;
		mPackageName = packageName;
		mDescription = des;
		mType = type;
		mState = state;
		mProgress = progress;
	}
	
	
	public String getImagePath()
	{
		return mImagePath;
	}
	
	public void setState(int state)
	{
		mState = state;
	}
	
	public int getState()
	{
		return mState;
	}
	
	public void setProgress(int progress)
	{
		mProgress = progress;
	}
	
	public int getProgress()
	{
		return mProgress;
	}
	
	public void setMapSize(int mapsize)
	{
		mMapSizeMB = mapsize;
	}
	
	public int getMapSize()
	{
		return mMapSizeMB;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getPackageName()
	{
		return mPackageName;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public int getCityID()
	{
		return mCityID;
	}
	
	public void setUpdateInfo(UpdateManager.UpdateInfo info)
	{
		mUpdateInfo = info;
	}
	
	public UpdateManager.UpdateInfo getUpdateInfo()
	{
		return mUpdateInfo;
	}
}
