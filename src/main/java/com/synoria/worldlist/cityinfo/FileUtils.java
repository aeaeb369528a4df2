/*
 * Copies and deletes files and directory trees with java.io. copyDirectiory walks a source tree,
 * recreating folders and overwriting files through copyFile. deleteDirectory removes a tree
 * depth-first through deleteFile, then removes the folder itself.
 */
package com.synoria.worldlist.cityinfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils 
{

    /**
     * Copies in 5 KB chunks. Opening a FileOutputStream truncates an existing target, so the
     * target ends up holding exactly the source bytes.
     */
    public static void copyFile(File source, File target) throws IOException {
        FileInputStream in = new FileInputStream( source );  
        BufferedInputStream bin = new BufferedInputStream( in ); // 构建输入流  
        FileOutputStream fout = new FileOutputStream( target );  
        BufferedOutputStream bout = new BufferedOutputStream( fout ); // 构建输出流  
        byte[] b = new byte[5 * 1024];
        int len = 0;  
        while( ( len = bin.read( b )) != -1 ) { // 使用循环从输入流读入  
            bout.write( b, 0, len ); // 循环将流写出，即写到目标文件出  
        }  
        bout.flush(); // 刷新输出  
        bin.close(); 
        bout.close();  
        fout.close();
        in.close();
        
    }
    
	public static void copyDirectiory(String source, String target) throws IOException 
	{     
	    File targetDir = new File(target);
	    if (!targetDir.exists())
	    {
	        targetDir.mkdirs();
	    }
	    
	    // listFiles returns null when source is not an existing directory, so callers must pass
	    // one.
	    File[] file = (new File(source)).listFiles();
	    File temp = null;  
        for (int i = 0; i < file.length; i++) 
        {  
            temp = file[i];  
            if(temp.isFile()) 
            {     
                File targetFile = new File(new File(target).getAbsolutePath() + File.separator + temp.getName());
                if (targetFile.exists())
                {
                    // An existing target file is removed first and then written afresh by
                    // copyFile.
                    targetFile.delete();
                }
                copyFile(temp, targetFile);
            }     
            if(temp.isDirectory()) 
            {      
                // Subdirectories recurse with "/"-joined paths, so src/a/b.png becomes
                // target/a/b.png, and target/a is created by the recursive call.
                copyDirectiory(source + "/" + file[i].getName(), target + "/" + file[i].getName());     
            }     
        }     
    }
	
    public static boolean deleteFile(String filePath)
    {
    	boolean flag = false;
    	File file = new File(filePath);
    	// Returns true whenever a regular file existed, whether or not delete() succeeded. A
    	// missing path or a directory gives false.
    	if (file.isFile() && file.exists()) 
        {
            file.delete();
            flag = true;
        }
        return flag;
    }
    
    public static boolean deleteDirectory(String dir)
    {
    	boolean flag = false;
    	// Appending the separator makes "maps" and "maps/" name the same folder.
    	if (!dir.endsWith(File.separator)) 
        {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) 
        {
            return flag;
        }
        flag = true;  
        File[] files = dirFile.listFiles();  
        // Stops at the first child that cannot be deleted and returns false. For example, if the
        // second of three files fails, the third file and the folder remain.
        for (int i = 0; i < files.length; i++) 
        {  
            if (files[i].isFile()) 
            {  
                flag = deleteFile(files[i].getAbsolutePath());  
                if (!flag)
                {
                	break;  
                }
            }  
            else 
            {  
                flag = deleteDirectory(files[i].getAbsolutePath());  
                if (!flag) 
                { 
                	break; 
                }
            }  
        }  
        if (!flag) 
        {
        	return flag;  
        }
        
        // The folder is deleted only after all its children, because delete() on a non-empty
        // directory fails.
        if (dirFile.delete()) 
        {
            return true;  
        } 
        else
        {  
            return false;  
        }  
           
    }
}
