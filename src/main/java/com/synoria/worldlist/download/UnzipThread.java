/*
 * Extracts a downloaded city archive into the city's app folder in two passes over the same file.
 * The first pass looks only for a root "delete.list" entry, writes it out and applies it through
 * DeleteFileInList to remove old files, except those marked with the "[keep]" prefix. The second
 * pass extracts every entry, skips paths that resolve outside the folder and reports the running
 * byte total. stopUnzip clears a volatile flag that is checked between entries and between chunks.
 * A run counts as finished, with the archive deleted and STATE_READYTOOPEN sent, only when it was
 * not stopped.
 */
package com.synoria.worldlist.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.synoria.Utils;
import com.synoria.worldlist.cityinfo.CityItemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipThread extends Thread {
	private CityItemInfo mInfo = null;
	private Handler mHandler = null;
	private Activity mActivity = null;
	private volatile boolean mRunning = true;
	private static final int UNZIP_BUFFER_SIZE = 1024;

	public UnzipThread(CityItemInfo info, Handler handler, Activity activity) {
		mInfo = info;
		mHandler = handler;
		mActivity = activity;
	}

	@Override
	public void run() {
		try {
			if (mInfo != null && mHandler != null && mActivity != null) {
				mRunning = true;
				// Requires update info on mInfo. Without it, this line throws and the outer catch
				// reports STATE_UNZIPFAILED.
				String filename = Utils.getAppFolder(mActivity, mInfo.getPackageName()) + "/" + mInfo.getUpdateInfo().mDownloadFileName;
				String savedFolder = Utils.getAppFolder(mActivity, mInfo.getPackageName());
				// Errors in the first pass are only printed, and extraction still goes on with the
				// second pass.
				try {
					ZipInputStream zipIn = new ZipInputStream(new FileInputStream(filename));
					ZipEntry ze = null;
					if (zipIn != null) {
						while ((ze = zipIn.getNextEntry()) != null && mRunning) {
							String entryName = ze.getName();
							// The name is matched exactly, so only a delete list at the archive
							// root is applied.
							if (entryName.equals(deleteListFile)) {
								File file = new File(savedFolder + File.separator + entryName);
								if(file.exists()) file.delete();

								FileOutputStream fileout = new FileOutputStream(file);

								byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
								int readLen = 0;

								while ((readLen = zipIn.read(buffer)) != -1) {
									fileout.write(buffer, 0, readLen);
								}
								fileout.flush();
								fileout.close();
								DeleteFileInList(savedFolder);
								// Stops after the delete list is applied, because this pass reads
								// nothing else.
								break;
							}
						}
						zipIn.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The archive is reopened from the start. The delete list is extracted again here
				// together with the other entries.
				ZipInputStream zis = new ZipInputStream(new FileInputStream(filename));
				ZipEntry ze;
				int count;
				int downloadAmount = 0;
				long lastTime = 0;
				while ((ze = zis.getNextEntry()) != null && mRunning) {
					String fileName = ze.getName();
					if (ze.isDirectory()) {
						// Directory entry names end in a separator, which is cut off before the
						// path is built.
						fileName = fileName.substring(0, fileName.length() - 1);
						File dir = new File(savedFolder + File.separator + fileName);
						if (!isInsideFolder(dir, savedFolder)) {
							continue;
						}
						dir.mkdirs();
					} else {
						File file = new File(savedFolder + File.separator + fileName);
						// skip entries that would land outside the target folder
						if (!file.getCanonicalPath().startsWith(new File(savedFolder).getCanonicalPath() + File.separator)) {
							continue;
						}
						if(file.exists()) file.delete();
						FileOutputStream fout = new FileOutputStream(file);

						byte[] buffer = new byte[UNZIP_BUFFER_SIZE * 5];
						// downloadAmount is the total of uncompressed bytes across all entries.
						// Because lastTime starts at 0, the first chunk normally triggers a
						// report, and each report is followed by a 300 ms sleep. A stop in the
						// middle of an entry leaves that file partly written.
						while ((count = zis.read(buffer)) != -1 && mRunning) {
							fout.write(buffer, 0, count);
							downloadAmount += count;
							long currTime = SystemClock.elapsedRealtime();
							if ((currTime - lastTime) > 2000) {
								lastTime = currTime;
								sendState(CityItemInfo.STATE_UNZIPPING, downloadAmount);
								Thread.sleep(300);
							}
						}
						fout.flush();
						fout.close();
					}
				}
				zis.close();
				if (!mRunning) // stopped: the archive stays and nothing is reported as done
					return;
				File file = new File(filename);
				if (file.exists())
					file.delete();
				sendState(CityItemInfo.STATE_READYTOOPEN, 0);
			} else {
				sendState(CityItemInfo.STATE_UNZIPFAILED, 0);
			}
		} catch (Exception ex) {
			sendState(CityItemInfo.STATE_UNZIPFAILED, 0);
		}
	}

	public void stopUnzip() {
		mRunning = false;
	}

	private void sendState(int state, int data) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(state);
			msg.arg1 = mInfo.getCityID();
			msg.arg2 = data;
			mHandler.sendMessage(msg);
		}
	}
	
	public static final String deleteListFile = "delete.list";
	public static final String keepfileHeader = "[keep]";

    /**
     * Processes the list one line at a time, so a "[keep]" line protects a path only from deletion
     * lines that come after it. For example, "[keep]maps/a.dat" followed by "maps" deletes
     * everything in maps except a.dat. Returns false only when the list file is missing; a read
     * error still returns true.
     */
    private boolean DeleteFileInList(String strFolder) {
        File delFile = new File(strFolder + File.separator + deleteListFile);
        if (!delFile.exists()) {
            return false;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(delFile));
            String line= null;
            ArrayList<String> files = new ArrayList<String>(); 
            while ((line = br.readLine()) != null) {
                if (line.startsWith(keepfileHeader)) {
                    String path = strFolder + File.separator + line.substring(keepfileHeader.length());
                    files.add(path);
                } else {
                    try {
                        String path = strFolder + File.separator + line;
                        // Lines that resolve outside the folder are ignored, and so is any
                        // exception while a single line is processed.
                        if (isInsideFolder(new File(path), strFolder)) {
                            deletefile(path, files);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            br.close();
            br = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
                br = null;
            }
        }
    }
   
    
    /**
     * Deletes depth-first, removing a directory only after its contents. When a kept file remains
     * inside, the directory delete fails quietly and the directory stays.
     */
    private boolean deletefile(String delpath, ArrayList<String> keepfiles) throws Exception {
        try {
  
              File file = new File(delpath);
              if (!file.isDirectory()) {
                  if (!keepFile(file.getPath(), keepfiles)) {
                	  file.delete();
                  }
              } else if (file.isDirectory()) {
                       String[] filelist = file.list();
                       for (int i = 0; i < filelist.length; i++) {
                               File delfile = new File(delpath + "/" + filelist[i]);
                               if (!delfile.isDirectory()) {
                                   if (!keepFile(delfile.getPath(), keepfiles)) {
                                  	  delfile.delete();
                                   }
                               } else if (delfile.isDirectory()) {
                                       deletefile(delpath + "/" + filelist[i], keepfiles);
                               }
                       }
                       file.delete();
              }
  
      } catch (FileNotFoundException e) {
          System.out.println("deletefile() Exception:" + e.getMessage());
      }
        return true;
        
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator keeps a sibling from
     * matching: with the base /x/city, the path /x/city2/f is rejected.
     */
    private static boolean isInsideFolder(File file, String folder) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Compares whole paths ignoring case, so a kept path must be spelled the same way as the
     * deletion walk builds it.
     */
    private boolean keepFile(String filepath, ArrayList<String> keepfiles) {
    	boolean find = false;
    	for (int i = 0;i < keepfiles.size(); i++) {
			if (filepath.compareToIgnoreCase(keepfiles.get(i)) == 0) {
				find = true;
				break;
			}
		}
    	return find;
    }
}
