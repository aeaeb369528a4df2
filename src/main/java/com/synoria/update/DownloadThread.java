/*
 * Downloads one byte range of a URL over HTTP into a shared destination file, writing at the
 * matching offset, on its own thread. Another thread steers it by calling setCurState with
 * STATE_PAUSED or STATE_FAILED, and the read loop polls the volatile mState between reads. Each
 * state change, and a progress report every 128 reads, is posted to the Handler as a Message: what
 * holds the state, arg1 the thread number and arg2 the file position.
 */
package com.synoria.update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread
{		
	/**
	 * Each state value is also used as the Message what code; MSG_PROCESS marks a progress report
	 * rather than a state.
	 */
	public static final int STATE_INITED		= 0x00;
	public static final int STATE_STARTED	= 0x01;
	public static final int STATE_PAUSED	= 0x02;
	public static final int STATE_FINISHED	= 0x03;
	public static final int STATE_FAILED		= 0x04;
	public static final int MSG_PROCESS		= 0x05;
	
	private static final int BUFFER_SIZE = 1024;
	private static final String TAG = "DownloadThread";
	
	/**
	 * Volatile because setCurState is called from other threads while run polls this field.
	 */
	private volatile int mState = STATE_INITED;
	private int mThreadNum = 0;
	private URL	mURL = null;
	private File mDestFile = null;
	private int mStartPosition = 0;
	/**
	 * Zero means open-ended: the request asks for everything from the start position, and the loop
	 * runs until the stream ends.
	 */
	private int mEndPosition = 0;
	private Handler mHandler = null;
	
	
	public DownloadThread(int num, URL url, String destPath, int startPos, int endPos, Handler handler)
	{
		mThreadNum = num;
		mURL = url;
		mDestFile = new File(destPath);
		mStartPosition = startPos;
		mEndPosition = endPos;
		mHandler = handler;
	}
	
	public void run()
	{
		BufferedInputStream bis = null;			
		RandomAccessFile rafile = null;
		byte[] buf = new byte[BUFFER_SIZE];
		
		// An end of zero is accepted even when it is below the start, since it means read to the
		// end of the file.
		if (mURL == null || mDestFile == null || mStartPosition < 0 || mEndPosition < 0 || (mStartPosition > mEndPosition && mEndPosition != 0))
		{
			mState = STATE_FAILED;	
			sendProcessMessage(STATE_FAILED, 0, null);
			return;
		}
		
		try
		{
			HttpURLConnection con = (HttpURLConnection)mURL.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000); // fail once the stream has had no data for ten seconds
			con.setRequestMethod("GET");
			String endPos = "";  
			// For start 1000 and end 1999 the header is bytes=1000-1999; with end 0 it becomes
			// bytes=1000-.
			if (mEndPosition != 0)  
			{
				endPos = String.valueOf(mEndPosition);
			}
			con.setRequestProperty("Range", "bytes=" + mStartPosition + "-" + endPos);
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				mStartPosition = 0; // the server sent the whole file, not the range
			rafile = new RandomAccessFile(mDestFile, "rw");
            // Writing at the same offset the request starts from lets several threads fill
            // separate parts of one file.
            rafile.seek(mStartPosition); 
            InputStream is = con.getInputStream();
            bis = new BufferedInputStream(is); 
        	int readSize = 0;
        	int count = 0;
			// totalSize holds the absolute file position rather than the bytes read by this
			// thread, so a progress report can be saved as a resume point.
			int totalSize = mStartPosition;
			
			// A pause or failure set while connecting ends the thread before any data is written.
			if (mState == STATE_PAUSED)
			{
				sendProcessMessage(STATE_PAUSED, 0, null);
				return;
			}
			else if (mState == STATE_FAILED)
			{
				sendProcessMessage(STATE_FAILED, 0, null);
				return;				
			}
			
			mState = STATE_STARTED;
			sendProcessMessage(STATE_STARTED, 0, null);
			
			// The loop condition bounds the range; each read takes at most BUFFER_SIZE bytes.
			while (mEndPosition == 0 || totalSize < mEndPosition)
			{
				if (mState == STATE_PAUSED)
				{
					sendProcessMessage(STATE_PAUSED, 0, null);
					break;
				}
				else if (mState == STATE_FAILED)
				{
					sendProcessMessage(STATE_FAILED, 0, null);
					break;					
				}
				
				readSize = bis.read(buf, 0, BUFFER_SIZE);
				if (readSize == -1)
				{
					if (mEndPosition == 0)
						break;
					setCurState(STATE_FAILED); // the stream ended before the range did
					continue;
				}
				rafile.write(buf, 0, readSize);
				totalSize += readSize;
		        
		        count++;
		        // At 128 reads of up to 1024 bytes each, a report goes out about every 128 KB.
		        if (count >= 128)
		        {
		        	sendProcessMessage(MSG_PROCESS, totalSize, null);
		        	count = 0;
		        }
			}
			
			// A break for a pause or a failure has already sent that state, so FINISHED is sent
			// only when the loop ended normally.
			if (mState != STATE_PAUSED && mState != STATE_FAILED)
			{
				mState = STATE_FINISHED;	
				sendProcessMessage(STATE_FINISHED, 0, null);
			}
        }
		catch(Exception e)
		{
			// Any connection, stream or file error ends the thread with a FAILED message.
			mState = STATE_FAILED;	
			sendProcessMessage(STATE_FAILED, 0, null);
		}
		finally
		{
			// Both streams are closed on every exit path, including the early returns for pause
			// and failure.
			try
			{
				if (bis != null)
				{
					bis.close();
				}
				if (rafile != null)
				{
					rafile.close();
				}
			}
			catch(Exception e) {}
        }		
	}
	
	public void setCurState(int state)
	{
		mState = state;
	}
	
	public int getCurState()
	{
		return mState;
	}
	
	private void sendProcessMessage(int state, int process, Object obj)
	{
		Log.d(TAG, String.valueOf(state));
		if (mHandler != null)
		{
			Message msg = mHandler.obtainMessage(state);
			msg.arg1 = mThreadNum;
			msg.arg2 = process;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}
}
