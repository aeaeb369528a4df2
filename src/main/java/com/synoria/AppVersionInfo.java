/*
 * Works out, once at construction, what kind of build the app is and where its map data and config
 * folders live. The constructor takes the package name, or a given short name for the world-list
 * build, and sorts it by its dot-separated parts. It then asks StorageManager for the storage
 * roots and probes each root for a data folder that holds a "0" subdirectory. The paths it finds
 * and the data flag are kept in fields that the getters return, and setDataPathRoot and
 * setDataState can override them later. getDiskList reads the same static StorageManager state,
 * which the constructor may shrink to primary external storage.
 */
package com.synoria;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

public class AppVersionInfo {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEST = 1;
    public static final int TYPE_CNSDCARD = 2;
    public static final int TYPE_CNTRAVELLER = 3;
    public static final int TYPE_GOOGLEPLAY = 4;
    public static final int TYPE_PREMIUM = 5;
    public static final int BILLING_PROVIDER_NONEED = 0;
    public static final int BILLING_PROVIDER_GOOGLEPLAY = 1;
    public static final int BILLING_PROVIDER_CHINESE = 2;
    private static final String TAG = "AppVersionInfo";

    private String mPackageName = null;
    private String mAppVersionName = null;
    private int mAppVersionCode = 0;
    private int mAppType = TYPE_UNKNOWN;

    /**
     * Folder name under each storage root for SD-card builds. It is "synoria" for test builds and
     * empty for the other four-part types.
     */
    private String mSDDataFolderName = null;
    /**
     * Stays -1 unless the package name has exactly four parts.
     */
    private int mMapCode = -1;
    private String mDataPath = null;
    private String mConfigPath = null;
    /**
     * True only when a probed folder passed checkDataState, or after setDataState(true).
     */
    private boolean mHasData = false;
    private boolean mIsWorldListVer = false;
    

    /**
     * A non-null GoogleShortName replaces the package name for type detection and folder names,
     * and marks the world-list build. The version name is still looked up under the real package
     * name. If that lookup throws, the version name stays null and the version code stays 0.
     */
    public AppVersionInfo(Activity act,String GoogleShortName){
        try {
            if(GoogleShortName != null){
            	mPackageName = GoogleShortName;
            	mIsWorldListVer = true;
            }else{
            	mPackageName = act.getPackageName();
            	mIsWorldListVer = false;
            }
            mAppVersionName = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
            mAppVersionCode = Utils.getVersionCode(act);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Only a four-part name picks a type. For "p.q.ab.sd" the third part "ab" gives folder
        // "synoria_AB_SD" and the map code; any other count falls back to the test type.
        String[] sArray = mPackageName.split("\\.");

        if(sArray.length != 4){
            mAppType = TYPE_TEST;

            mSDDataFolderName = "synoria";
            mMapCode = -1;
        } else {
            if (sArray[3].equals("sd")) {
                mAppType = TYPE_CNSDCARD;

                mSDDataFolderName = "synoria_" + sArray[2].toUpperCase() + "_SD";
            } else if(sArray[3].equals("viewer")) {
                mAppType = TYPE_GOOGLEPLAY;

                mSDDataFolderName = "";
            } else if(sArray[3].equals("chinese")) {
                mAppType = TYPE_CNTRAVELLER;

                mSDDataFolderName = "";
            } else if(sArray[3].equals("premium")) {
                mAppType = TYPE_PREMIUM;

                mSDDataFolderName = "";
            } else {
                mAppType = TYPE_UNKNOWN;

                mSDDataFolderName = "";
            }
            mMapCode = MapCode.getAPKMapCode(sArray[2]);
        }
        
        
        
        // Must run before the probes below, because they read StorageManager.count and paths.
        StorageManager.determineStorageOptions(act);
       

        if (TYPE_CNSDCARD == mAppType) {
            // The first root whose SD folder has a "0" subfolder wins, and the config folder is
            // then placed in the app folder on that same root.
            for (int i = 0; i < StorageManager.count; ++i) {
                String tmp = StorageManager.paths[i] + File.separator + mSDDataFolderName;
                if (checkDataState(tmp)) {
                    mDataPath = tmp;
                    mConfigPath = Utils.getAppFolder(StorageManager.paths[i], mPackageName);
                    
                    mHasData = true;
                    break;
                }
            }

            if (!mHasData) {
                // Falls back to the common SD card paths. This loop has no break, so the last
                // matching path wins.
                String[] paths = Utils.getCommonSDCardPaths();

                for (int i = 0; i < paths.length; i++) {
                    String tmp = paths[i] + File.separator + mSDDataFolderName;
                    if (checkDataState(tmp)) {
                        mDataPath = tmp;
                        mConfigPath = Utils.getAppFolder(paths[i], mPackageName);
                        mHasData = true;
                    }
                }
            }

            if (mHasData) {
                // Creates the config folder if it is missing. If mkdirs fails, the reflective
                // getExternalCacheDirs call is tried on API 19 and above. If the folder still does
                // not exist, the config moves to the app folder on primary external storage.
                File cfgnomedia = new File(mConfigPath);
                if (!cfgnomedia.exists()) {
                    boolean mkdirsSuc = cfgnomedia.mkdirs();
                    if (!mkdirsSuc) {
                        if (Build.VERSION.SDK_INT >= 19) {
                            try {
                                // Asking the activity for its external cache dirs makes the system create the app folders
                                Method method = act.getClass().getMethod("getExternalCacheDirs");

                                method.invoke(act);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!(new File(mConfigPath).exists())) {
                        mConfigPath = Utils.getAppFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), mPackageName);

                        new File(mConfigPath).mkdirs();
                    }
                }
            } else {
                // When no data is found, both paths default to the first storage root so callers
                // still get locations, while mHasData stays false.
                mDataPath = StorageManager.paths[0] + File.separator + mSDDataFolderName;
                mConfigPath = Utils.getAppFolder(StorageManager.paths[0], mPackageName);
            }
        } else {
        	// Other types look for a "0" subfolder inside the app folder itself, so data and
        	// config share one path.
        	if(GoogleShortName == null){
        		for (int i = 0; i < StorageManager.count; ++i) {
        			String tmp = Utils.getAppFolder(StorageManager.paths[i], mPackageName);

                    if (checkDataState(tmp)) {
                        mDataPath = tmp;
                        mConfigPath = mDataPath;
                        mHasData = true;
                        break;
                    }
        		}

                if (!mHasData) {
                    String[] paths = Utils.getCommonSDCardPaths();

                    for (int i = 0; i < paths.length; i++) {
                        String tmp = Utils.getAppFolder(paths[i], mPackageName);
                        if (checkDataState(tmp)) {
                            mDataPath = tmp;
                            mConfigPath = mDataPath;
                            mHasData = true;
                        }
                    }
                }
        	} else { // World list version
        		// The world-list build checks only the folder that Utils derives from the
        		// activity, not each storage root.
        		String tmp = Utils.getAppFolder(act, mPackageName);
        		if (checkDataState(tmp)) {
                    mDataPath = tmp;
                    mConfigPath = mDataPath;
                    mHasData = true;
                }
        	}
            
            boolean createFailed = false;

            // With no data found, each root's app folder is created as a test and deleted again to
            // see whether it can be created at all.
            if (!mHasData) {
                for (int i = 0; i < StorageManager.count; ++i) {
                    File folder = new File(Utils.getAppFolder(StorageManager.paths[i], mPackageName));
                    
                    if (!folder.exists()) {
                        boolean success = folder.mkdirs();

                        if (success) {
                            folder.delete();
                        } else {
                            createFailed = true;
                        }
                    }
                }
                
                if (createFailed) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        try {
                            // Asking the activity for its external cache dirs makes the system create the app folders
                            Method method = act.getClass().getMethod("getExternalCacheDirs");

                            method.invoke(act);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Re-checks after the cache-dir request: any root that still lacks its app
                        // folder leaves createFailed set.
                        createFailed = false;
                        for (int i = 0; i < StorageManager.count; ++i) {
                            File folder = new File(Utils.getAppFolder(StorageManager.paths[i], mPackageName));
                            if (!folder.exists()) {
                                createFailed = true;
                                break;
                            }
                        }
                    }
                }

                // As a last resort, rewrites the shared StorageManager state to primary external
                // storage alone, which also changes what getDiskList returns. If creation did not
                // fail, mDataPath and mConfigPath stay null at this point.
                if (createFailed) {
                    StorageManager.count = 1;
                    StorageManager.paths[0] = Environment.getExternalStorageDirectory().getAbsolutePath();

                    mDataPath = Utils.getAppFolder(StorageManager.paths[0], mPackageName);
                    mConfigPath = mDataPath;
                }
            }
        }
    }
    
    
    /**
     * A folder counts as holding data when it contains a subdirectory named "0". For example,
     * "/x/app" needs "/x/app/0".
     */
    private boolean checkDataState(String path) {
    	File dir = new File(path + "/0");
        return dir.exists() && dir.isDirectory();
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getAppVersionCode() {
        return mAppVersionCode;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public String getDataPath() {
        return mDataPath;
    }

    /**
     * The config always goes in the app folder under root. For SD-card builds the data goes in the
     * SD folder, so root "/mnt/ext" gives "/mnt/ext/synoria_AB_SD"; for other types the data path
     * equals the config path. mHasData is left unchanged.
     */
    public void setDataPathRoot(String root) {
        mConfigPath = Utils.getAppFolder(root, mPackageName);

        if (TYPE_CNSDCARD == mAppType) {
            mDataPath = root + File.separator + mSDDataFolderName;
        } else {
            mDataPath = mConfigPath;
        }
    }

    public String getConfigPath() {
        return mConfigPath;
    }

    public int getMapCode() {
        return mMapCode;
    }

    public boolean getDataState() {
        return mHasData;
    }

    public void setDataState(boolean b) {
        mHasData = b;
    }

    /**
     * True for every type except premium, since the second test already covers the test type.
     */
    public boolean isTrialVer() {
        return TYPE_TEST == mAppType || TYPE_PREMIUM != mAppType;
    }

    public boolean isCnSdCardVer() {
        return (TYPE_CNSDCARD == mAppType);
    }

    public boolean isCnTravellerVer(){
        return (TYPE_CNTRAVELLER == mAppType);
    }

    public boolean isGooglePlayVer(){
        return (TYPE_GOOGLEPLAY == mAppType);
    }

    /**
     * When count differs from the array length, returns a copy of the first count paths. Otherwise
     * it returns the StorageManager array itself, so changes to the result reach the shared state.
     */
    public String[] getDiskList() {
        String[] retList = null;

        if (StorageManager.count != StorageManager.paths.length) {
            retList = new String[StorageManager.count];

            for (int i = 0; i < retList.length; i++) {
                retList[i] = StorageManager.paths[i];
            }
        } else {
            retList = StorageManager.paths;
        }

        return retList;
    }

    public boolean isWorldListVer(){
    	return mIsWorldListVer;
    }
}
