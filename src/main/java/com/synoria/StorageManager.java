package com.synoria;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Collects the mounted storage volumes together with their labels and free sizes.
 */
public class StorageManager {
	/**
	 * Set to the primary external storage path by determineStorageOptions before either file
	 * reader runs; both readers compare against it.
	 */
	private static String MNT_SDCARD = "";
	private static final String PROC_MOUNTS = "/proc/mounts";
	private static final String DEV_MOUNT = "dev_mount";
	private static final String DEV_BLOCK_VOLD = "/dev/block/vold/";
	private static final String SYSTEM_ETC_VOLD_FSTAB = "/system/etc/vold.fstab";
	private static final String INTERNAL_STORAGE = "内置存储卡";
	private static final String EXTERNAL_SD_CARD = "外置存储卡";
	/**
	 * Published results: labels[i], paths[i] and sizes[i] describe one volume, and count is the
	 * number of indices present in both labels and paths.
	 */
	public static String[] labels;
	public static String[] paths;
	public static String[] sizes;
	public static int count;
 	
	/**
	 * Working lists for the mount-file route; compareMountsWithVold clears mVold and setProperties
	 * clears mMounts.
	 */
	private static ArrayList<String> mMounts = new ArrayList<String>();
	private static ArrayList<String> mVold = new ArrayList<String>();
	
	/**
	 * Queries the storage service through reflection, keeps only mounted volumes with a path, and
	 * lists non-removable before removable ones. Returns false if the service is missing or a
	 * reflective call fails; the public arrays are then left as they were. Other runtime
	 * exceptions are not caught.
	 */
	private static boolean getStoragePath(Context activity){
		//得到手机所有存储器对象
		Object storManager = activity.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
	    boolean flag=false;
	    if(storManager==null){
	    	 flag=false;
	    }else{	
	    	ArrayList<String>intPaths = new ArrayList<String>(); 
	    	ArrayList<String>extPaths = new ArrayList<String>();
	    	ArrayList<String>labelList = new ArrayList<String>();
	    	ArrayList<String>sizeList = new ArrayList<String>();
	    	
		    try {
		    	//反射获取存储器对象的方法
		    	Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
		    	Method getVolumeList =storManager.getClass().getMethod("getVolumeList");
		    	Method getVolumeState =storManager.getClass().getMethod("getVolumeState",String.class);
		        
		    	Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
	            Object[] result =(Object[]) getVolumeList.invoke(storManager);
	            Method getPath = storageVolumeClazz.getMethod("getPath");
	            
	            for(int i=0;i<result.length;i++){
		    		Object storageVolumeElement = result[i];
		    		String path = (String)getPath.invoke(storageVolumeElement);
		    		boolean removable = (Boolean)isRemovable.invoke(storageVolumeElement);
		    		String state=(String) getVolumeState.invoke(storManager, path);
		    		
		    		Log.d("StorageManager","list=["+i+"]="+path+"  "+removable+" "+state);
		      		if(path!=null && state.equals(Environment.MEDIA_MOUNTED)){
		    			if (removable) {
		    				extPaths.add(path);
						} else {
							intPaths.add(path);
						}
		    		}
		    	}

    			// Labels and sizes are built internal first, then external, the same order paths
    			// gets after the append below, so the indices line up.
    			for(int i=0;i<intPaths.size();i++){
    				labelList.add(INTERNAL_STORAGE);
    				sizeList.add(getAvailaleSize(intPaths.get(i)));
    			}
    			for (int i = 0; i < extPaths.size(); i++) {
					labelList.add(EXTERNAL_SD_CARD);
					sizeList.add(getAvailaleSize(extPaths.get(i)));
				}
		    	for(int i=0;i<extPaths.size();i++){
	    			intPaths.add(extPaths.get(i));
	    		}
		    	labels=new String[labelList.size()];
		    	labelList.toArray(labels);
		    	paths=new String[intPaths.size()];
		    	intPaths.toArray(paths);
		    	sizes=new String[sizeList.size()];
		    	sizeList.toArray(sizes);
		    	count=Math.min(labels.length, paths.length);
		    	flag=true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				flag= false;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				flag= false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				flag= false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				flag= false;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				flag= false;
			} 
	    }		
    	return flag;
	}
	
    /**
     * @Title: readMountsFile
     * @Description: scan the /proc/mounts file and look for lines like this: '/dev/block/vold/179:1 /mnt/sdcard vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,...' 
     * When one is found, split it into its elements and then pull out the path to the that mount point and add it to the arraylist.
     * The path to the first sdcard is always added first.
     */
    private static void readMountsFile() {
        // MNT_SDCARD always sits at index 0, which setProperties labels as internal storage.
        mMounts.add(MNT_SDCARD);
       
        File mountFile = new File(PROC_MOUNTS);
        if (mountFile.exists()) {
            try {
                Scanner scanner = new Scanner(mountFile,"UTF-8");
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith(DEV_BLOCK_VOLD)) {
                        // The second space-separated field is the mount point; any ':' suffix is
                        // cut off, and MNT_SDCARD is skipped since it is already first.
                        String[] lineElements = line.replace('\t', ' ').split(" ");
                        String element = lineElements[1];

                        // don't add the default vold path
                        // it's already in the list.
                        if (!element.contains(":")) {
                        	if (!element.equals(MNT_SDCARD))
                            	mMounts.add(element);
                    
                        } else {
                            String tempString = element.substring(0, element.indexOf(":"));
                            if (!tempString.equals(MNT_SDCARD)){
                            	mMounts.add(tempString);
                            }
                        }
                    }
                }
                scanner.close();

            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }

    /**
     * @Title: readVoldFile
     * @Description: scan the vold.fstab file and look for lines like this: 'dev_mount sdcard /mnt/sdcard 1 
     * /devices/platform/s3c-sdhci.0/mmc_host/mmc0' When one is found, split it into its elements and then pull out the 
     * path to the that mount point and add it to the arraylist. The path to the first sdcard is always added first.
     */
    private static void readVoldFile() {
        mVold.add(MNT_SDCARD);
        File mountFile = new File(SYSTEM_ETC_VOLD_FSTAB);
        if (mountFile.exists()) {
            try {
                Scanner scanner = new Scanner(mountFile,"UTF-8");
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith(DEV_MOUNT)) {
                        String[] lineElements = line.replace('\t', ' ').split(" ");
                        // In a "dev_mount <label> <mount point> ..." line the mount point is the
                        // third field.
                        String element = lineElements[2];
                        if (element.contains(":")){
                            element = element.substring(0, element.indexOf(":"));
                        }
                        // don't add the default mount path
                        // it's already in the list.
                        if (!element.equals(MNT_SDCARD)){
                        	mVold.add(element);
                        }
                    }
                }
                scanner.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
  
    /**
     * @Title: compareMountsWithVold
     * @Description: for each path added to our list from the mount file, check to see if there is a matching entry in 
     * the vold file. If there is not a matching entry, remove item from list. Empty the vold list when we are done.
     */
    private static void compareMountsWithVold() {
        // MNT_SDCARD is in both lists and survives; any other mount needs a matching vold entry.
        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            // Stepping i back after a removal makes the element shifted into slot i get checked
            // too.
            if (!mVold.contains(mount))
                mMounts.remove(i--);
        }
        mVold.clear();
    }
    
    /**
     * @Title: testAndCleanMountsList
     * @Description: check each mount path and make sure it really is a valid 
     * path (if it exists and is writable it passes). If it fails any tests then remove it from the list.
     */
    private static void testAndCleanMountsList() {
        for (int i = 0; i < mMounts.size(); i++) {
            File root = new File(mMounts.get(i));
            // A path is kept only if it is an existing, writable directory; the same step-back
            // keeps the loop from skipping entries.
            if (!root.exists() || !root.isDirectory() || !root.canWrite()){
            	mMounts.remove(i--);
            }
        }
    }
    
    /**
     * @Title: setProperties
     * @Description: Fills labels, paths and sizes from the validated mount points.
     */
    private static void setProperties() {
        ArrayList<String>labelList = new ArrayList<String>();
        ArrayList<String>sizeList = new ArrayList<String>();
        
        // the first mount point is internal storage, the rest are external cards
        if (mMounts.size() > 0) {
            if (android.os.Build.VERSION.SDK_INT < 8) {
                return;
            }
            labelList.add(INTERNAL_STORAGE);
            sizeList.add(getAvailaleSize(mMounts.get(0)));
            if (mMounts.size() > 1) {
                for (int i = 1; i < mMounts.size(); i++) {
                	labelList.add(EXTERNAL_SD_CARD);
                	sizeList.add(getAvailaleSize(mMounts.get(i)));
                }
            }
        }
        labels=new String[labelList.size()];
        labelList.toArray(labels);
        paths=new String[mMounts.size()];
        mMounts.toArray(paths);
        // Sized from mMounts, which matches sizeList because each mount added one size.
        sizes=new String[mMounts.size()];
        sizeList.toArray(sizes);
        count=Math.min(labels.length, paths.length);
        
        mMounts.clear();
    }
    
    /**
     * @Title: determineStorageOptions
     * @Description: Writes the storage properties for use throughout the rest of 
     * the application, falling back to the mount files when the storage service can't be queried.
     */
	public static void determineStorageOptions(Context activity) {
    	
    	MNT_SDCARD=Environment.getExternalStorageDirectory().getAbsolutePath();
    	boolean flag = true;
    	// The storage-service query runs only on API 14 and later; the mount files are read only
    	// when that query returns false.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
    		flag=getStoragePath(activity);		
    	}
		if(!flag){

	        readMountsFile();
	        readVoldFile();
	        compareMountsWithVold();
	        testAndCleanMountsList();
	        setProperties();
		}
    }

    private static String getAvailaleSize(String sdcard_path) {
    	final int kb = 1024;
    	final int mb = kb * kb;
    	// 1024 cubed is 2^30, which still fits an int.
    	final int gb = mb * kb;
    	// Returned as is when StatFs rejects the path with IllegalArgumentException.
    	String str="未知大小";
    	try
    	{
	    	StatFs stat = new StatFs(sdcard_path);
	    	// Multiplied as long, e.g. 4096-byte blocks times 1,000,000 free blocks is
	    	// 4,096,000,000 bytes, past the int limit.
	    	long size = (long) stat.getBlockSize() * stat.getAvailableBlocks();
	    		
	    	DecimalFormat format = new DecimalFormat();
	    	// Under 1 KiB shows whole bytes, under 1 MiB whole K, otherwise one decimal in M or G,
	    	// e.g. 3,145,728 bytes gives "3.0M".
	    	if (size < kb) {
				str = size + "B";
			} else if (size < mb) {
				format.applyPattern("0");
				str=format.format(((double) size / kb))+"K";
			} else if (size<gb){
				format.applyPattern("0.0");
				str = format.format(((double) size / mb))+"M";
			} else {
				format.applyPattern("0.0");
				str = format.format(((double) size / gb))+"G";
			}
    	}
        catch(IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
        return str;
    }
}
