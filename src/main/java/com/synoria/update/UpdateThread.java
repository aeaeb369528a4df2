/*
 * Downloads one URL over HTTP GET into a local file and posts start, progress, finish and error
 * messages to a Handler. A static volatile state shared by all instances lets another thread pause
 * the read loop. run() sets STATE_START, streams the body into the file and always ends by setting
 * STATE_FINISH. The Handler must be non-null, since messages are obtained from it without a check.
 */
package com.synoria.update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UpdateThread extends Thread{
	private static final String TAG="UpdateThread";
	private static final int BUFFER_SIZE = 4096;
	
	public static final int STATE_INIT = 0;
	public static final int STATE_START = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_FINISH = 3;
	
	public static final int MSG_DOWNLOAD_START = 1;
	public static final int MSG_DOWNLOAD_FINISH = 2;
	public static final int MSG_DOWNLOAD_ERROR = 3;
	public static final int MSG_DOWNLOAD_UPDATE = 4;
	
	/**
	 * One value for every instance, so setting STATE_PAUSE stops whichever thread is currently
	 * reading.
	 */
	private static volatile int mState = STATE_INIT;
	private Handler updateHandler;
	private String mFileAddr;
	private File mDestFile;
	/**
	 * Only ever 0 here, so no Range header is sent and the whole body is fetched. mEndPosition of
	 * -1 means the loop has no byte limit.
	 */
	private int mStartPosition=0;
	private int mEndPosition=-1;
	private int mCurPosition=0;
	
	public UpdateThread(Handler updateHandler, String fileAddr, String destPath) {
		Log.d(TAG, "UpdateRunnable");
		this.updateHandler = updateHandler;
		this.mFileAddr = fileAddr;
		mDestFile = new File(destPath);
	}
	
	@Override
	public void run() {
		int lastReportPosition = 0;
		mState = STATE_START;
		if (updateHandler != null) {
			Log.d(TAG, "run_updateHandler");
		}
		byte[] buff = new byte[BUFFER_SIZE];
		boolean failed = true;
		try {
			URL url = new URL(mFileAddr);
			HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
			httpCon.setConnectTimeout(5000);
			httpCon.setRequestMethod("GET");
			String range="bytes=";
			if(mStartPosition!=0){
				range += mStartPosition+"-";
				httpCon.setRequestProperty("Range", range);
			}
			InputStream is = httpCon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// -1 when the server sends no length; the progress test then never passes and no
			// progress messages are sent. A length of 0 makes the division throw, which the last
			// catch turns into an error message.
			int contentLen = httpCon.getContentLength();
			mDestFile.getParentFile().mkdirs();
			RandomAccessFile accessOutFile = new RandomAccessFile(mDestFile, "rw");
			// Writing always starts at offset 0. Bytes already in the file beyond the new length
			// are not truncated.
			accessOutFile.seek(0); // set the file write position
			Message msgStart = updateHandler.obtainMessage();
			msgStart.what = MSG_DOWNLOAD_START;
			updateHandler.sendMessage(msgStart);
			int len = 0;
			// The pause check comes before read, so a pause stops the loop without consuming
			// another block. len then keeps the last block size instead of -1.
			while((mEndPosition<0 || mCurPosition<mEndPosition) && mState != STATE_PAUSE && (len = bis.read(buff, 0, BUFFER_SIZE)) != -1) {
				accessOutFile.write(buff, 0, len);
				mCurPosition+=len;
				// report progress once more than 8 percent has arrived since the last report
				if((mCurPosition-lastReportPosition)*100/contentLen > 8) {
					// For example, with contentLen 1,000,000, a report fires once 90,000 new bytes
					// have arrived, because 9,000,000 / 1,000,000 is 9, which is more than 8.
					lastReportPosition = mCurPosition;
					Message message = updateHandler.obtainMessage();
					message.what = MSG_DOWNLOAD_UPDATE;
					message.arg1 = mCurPosition;
					message.arg2 = contentLen;					
					updateHandler.sendMessage(message);
					try {
						// Waits half a second after each progress message, which limits how often
						// reports are sent.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			accessOutFile.close();
			bis.close();
			httpCon.disconnect();
			// Only a stream read to its end counts as finished. A paused loop sends neither finish
			// nor error, since failed is still cleared.
			if (len == -1) {
				Message msgFinish = updateHandler.obtainMessage();
				msgFinish.what = MSG_DOWNLOAD_FINISH;
				updateHandler.sendMessage(msgFinish);
			}
			failed = false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			Log.d(TAG, "Exception:"+e.getMessage());
		}
		// Overwrites STATE_PAUSE as well, so a later start command is accepted.
		mState = STATE_FINISH;
		if (failed)
			updateHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
		Log.d(TAG, "thread_stop");
	}

	public static void setCurState(int state) {
		Log.d(TAG, "setCurState:"+state);
		mState = state;
	}

	public static int getCurState() {
		return mState;
	}
	
}
