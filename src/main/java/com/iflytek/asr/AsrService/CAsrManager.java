/*
 * Wraps the speech engine singleton returned by AsrInstance.getInstance() behind start and stop
 * commands, and sends engine callbacks back through a Handler. StartASR and StopASR only record
 * the requested command and start a worker thread if none is pending. After a 500 ms pause the
 * worker reads the latest command and starts or stops listening, so quick toggles collapse into
 * the last one. Callbacks store results or error codes in fields and post messages whose handlers
 * notify CTopWnd. InitASR must run first, since start and stop return early until it has.
 */
package com.iflytek.asr.AsrService;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoria.CTopWnd;
import com.iflytek.asr.RecognitionResult;
import com.iflytek.asr.Recognizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class CAsrManager implements Recognizer.IRecognitionListener
{
	private final static String TAG = "sampleco_Aitalk4Demo";
	private final static int MSG_BEGIN_OF_SPEECH = 1;		//开始说话
	private final static int MSG_BUFFER_RECEIVERD = 2;	//录音过程中提供的音频数据
	private final static int MSG_END_OF_SPEECH = 3;			//结束说话
	private final static int MSG_ERROR = 4;						//识别过程中出错
	private final static int MSG_RESULTS = 5;				//识别结果
	private final static int MSG_BEGINNING_OF_RECORD=6; //开始录音
	private final static int MSG_END_OF_RECORD=7; //录音结束
	
	private int mLastErrorId = 0;
	private List<RecognitionResult> mLastResults = null;
	/**
	 * True from the worker's startListening until it stops listening or an end-of-record message
	 * arrives; it blocks a second startListening while a session runs.
	 */
	private volatile boolean mIsProcessing = false;
	/**
	 * Holds only the latest request; the worker reads it after its pause, so the last call wins.
	 */
	private volatile boolean mIsStartAsrCommand = true;
	private int mDicType = 0;
	private Recognizer.IRecognitionListener mIRecognitionListener = this;
	/**
	 * Non-null while a worker is pending; the worker clears it after its pause so later calls
	 * start a fresh one.
	 */
	private volatile ProcessCommandThread mProcessCommandThread = null;
	private volatile boolean mInited = false;
	
	/**
	 * Bound to the looper of the thread that builds this manager; begin-of-speech and
	 * end-of-speech messages are posted but reach the default branch.
	 */
	private Handler mMsgReciver = new Handler(){
		public void handleMessage (Message msg) {
			switch (msg.what) {
			case MSG_BEGINNING_OF_RECORD:		//开始录音
				onBeginRecord();
				break;
			case MSG_END_OF_RECORD:
				onEndRecord();
				break;
			case MSG_RESULTS:			//收到识别结果回调
				onResultsMsg();
				break;
			case MSG_ERROR:				//收到错误回调
				onErrorMsg();
				break;
			default:
				break;
			}
		}
	};
	
	public void InitASR(String strInitPjString)
	{
		// Repeated calls do nothing; an exception from setVAD is printed and initialisation still
		// completes.
		if(!mInited)
		{
			//创建识别引擎
			AsrInstance.getInstance().Init(strInitPjString);
			//开启VAD功能
			try{
			AsrInstance.getInstance().setVAD(true);
			}catch(Exception e){e.printStackTrace();}
			//设置响应超时为0
			AsrInstance.getInstance().setResponseTimeout(0l);
			
			mInited = true;
		}
	}
	
	public void UninitASR()
	{
		if(mInited)
		{
			// Called before mInited is cleared, because StopASR returns at once when
			// uninitialised.
			StopASR();
			//退出后销毁识别引擎
			AsrInstance.getInstance().Destory();
			mInited = false;
		}
	}
	
	public void StartASR(int DicType)
	{
		Log.d(TAG, "StartASR()");
		if(!mInited) return;
						
		mDicType = DicType;
		mIsStartAsrCommand = true;
		// If a worker is already waiting, updating the flag is enough. For example, StartASR then
		// StopASR within 500 ms starts one thread, which sees false and stops only if listening.
		if(mProcessCommandThread == null)
		{
			mProcessCommandThread = new ProcessCommandThread();
			mProcessCommandThread.start();
		}
		else
		{
			Log.d(TAG, "StartASR(): Set flag");
		}
	}
	
	public void StopASR()
	{
		Log.d(TAG, "StopASR()");
		if(!mInited) return;
		
		mIsStartAsrCommand = false;
		if(mProcessCommandThread == null)
		{
			mProcessCommandThread = new ProcessCommandThread();
			mProcessCommandThread.start();
		}
		else
		{
			Log.d(TAG, "StopASR(): Set flag");
		}
	}
	
	//buildGrammar
	public void GenerateASR()
	{
		//语法文件路径：生成词典文件
		String bnfSdcardPath = "/sdcard/sampleco/Personal/asr/cn/1.bnf";
		
		FileInputStream fInputstream;
		try {
			fInputstream = new FileInputStream(bnfSdcardPath);
			int length = fInputstream.available();
			byte[] grammarBuffer = new byte[length];
			fInputstream.read(grammarBuffer);
			fInputstream.close();
			
			//编译语法
	    	int buildRet = AsrInstance.getInstance().buildGrammar(grammarBuffer, length);
	    	// A non-zero build result is only logged.
	    	if (buildRet!=0)
	    	{
	    		Log.d(TAG, "buildGrammar error return="+buildRet);
	    	}
			} catch (IOException e) {
				Log.e(TAG,e.toString());
			}			
	}
	
	private class ProcessCommandThread extends Thread
	{
		public void run()
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Cleared before the engine calls so a command arriving meanwhile starts a new worker.
			mProcessCommandThread = null;
			
			// Start only when idle and stop only when listening; every other combination is just
			// logged.
			if(mIsStartAsrCommand && !mIsProcessing)
			{
				mIsProcessing = true;
				//设置（变更）识别参数（含使用场景，本地词典等）
	    		AsrInstance.getInstance().setScene("0");
	    		//设置灵敏度
	    		AsrInstance.getInstance().setSensitivity(5);
	    		//开始听写
	    		AsrInstance.getInstance().startListening(mIRecognitionListener);
	    		Log.d(TAG, "startListening");
	    		CTopWnd.NotifyAvailable();
			}
			else if(!mIsStartAsrCommand && mIsProcessing)
			{
				mIsProcessing = false;
				//转入识别
				AsrInstance.getInstance().StopListening();
				CTopWnd.NotifyProcessing();
				Log.d(TAG, "StopListening");
			}
			else
			{
				Log.d(TAG, "ProcessCommandThread do nothing");
			}
		}
	}

	//开始录音的回调
	@Override
	public void onBeginningOfRecord()
	{
		Log.d(TAG, "onBeginningOfRecord");
		// A zero delay hands handling to the Handler's thread instead of the thread that called
		// back.
		this.mMsgReciver.sendMessageDelayed(
				this.mMsgReciver.obtainMessage(MSG_BEGINNING_OF_RECORD), 0);
	}
	//开始说话的回调
	@Override
	public void onBeginningOfSpeech() {
		Log.d(TAG, "onBeginningOfSpeech");
		this.mMsgReciver.sendMessageDelayed(
				this.mMsgReciver.obtainMessage(MSG_BEGIN_OF_SPEECH),
				0);
		
	}
	//录音过程中的音频
	@Override
	public void onBufferReceived(byte[] buffer) {
		
	}
	//录音结束的回调
	@Override
	public void onEndOfRecord()
	{
		Log.d(TAG, "onEndOfRecord");
		this.mMsgReciver.sendMessageDelayed(
				this.mMsgReciver.obtainMessage(MSG_END_OF_RECORD), 0);
	}
	//结束说话的回调
	@Override
	public void onEndOfSpeech() {
		Log.d(TAG, "onEndOfSpeech");
		this.mMsgReciver.sendMessageDelayed(
				this.mMsgReciver.obtainMessage(MSG_END_OF_SPEECH),
				0);
	}
	
	@Override
	public void onError(int errorId) {
		// Stored before posting so onErrorMsg reads it; a later error overwrites it.
		mLastErrorId = errorId;
		Log.d(TAG, "on error=" + errorId);
		this.mMsgReciver.sendMessageDelayed(
				this.mMsgReciver.obtainMessage(MSG_ERROR), 0);
		
	}
	
	@Override
	public void onResults(List<RecognitionResult> results, long sessionId) {
		Log.d(TAG, "on results =" + results.size());
		// Kept for onResultsMsg; the next result callback replaces it.
		mLastResults = results;
		this.mMsgReciver.sendMessageDelayed(
				this.mMsgReciver.obtainMessage(MSG_RESULTS), 0);
	}
	
	protected void onEndRecord()
	{
		Log.d(TAG, "onEndRecord");
		
		//语音识别结束通知
		CTopWnd.NotifyProcessing();
		
		// Lets a later StartASR begin listening again without a StopASR in between.
		mIsProcessing = false;
	}
	
	protected void onBeginRecord() {
		Log.d(TAG, "onBeginRecord");
		
		//开始录音通知
		CTopWnd.NotifyAvailable();
	}
	
	private void onResultsMsg()
	{
		if(mLastResults.size() == 0)
		{
			// An empty list is reported as confidence 0, id 0 and empty text.
			CTopWnd.ProcessXFASRResult(0, 0, "");
		}
		else
		{
			// The first result's first item id picks the type. Ids 200000 to 299999 give "6,id",
			// ids above 1000000 give "3,id" and 0 gives "5,text". Any other id is reported
			// directly and the method returns.
			String strTempType = null;
			int iTempType = 0;
			for (int m = 0; m < mLastResults.size(); ++m) {
				RecognitionResult result = mLastResults.get(m);
				String strAllTexts = "";
				int iItemID = 0;
				for (int i = 0; i < result.mSlotList.size(); ++i) {	//slot begin
					for (int m1 = 0; m1 < result.mSlotList.get(i).mItemCount; ++m1) {
						strAllTexts += result.mSlotList.get(i).mItemTexts[m1];
						
						if(i == 0 && m1 == 0)
						{
							iItemID = result.mSlotList.get(i).mItemIds[m1];
							if (m == 0) // first result
							{
								if(200000<=iItemID && iItemID<300000)
								{
									strTempType="6,"+iItemID;				//语音导航
									iTempType=1;
								}
								else if (iItemID>1000000) //POIID, 转指令
								{
									strTempType="3,"+iItemID;				//搜索
									iTempType=2;
								}	
								else
								{
									if (iItemID==0) //未知
									{
										strTempType="5,"+result.mSlotList.get(i).mItemTexts[m1];
										iTempType=2;
									}
									else   //其它指令
									{
										CTopWnd.ProcessXFASRResult(result.mConfidence, result.mSlotList.get(i).mItemIds[m1], result.mSlotList.get(i).mItemTexts[m1]);
										return;
									}
								}
							}
						}
					}

				}	//slot end
				
				// Each result appends its own first id or joined text, using the type chosen by
				// the first result. For example, first ids 250000 then 260000 give
				// "6,250000$6,250000$6,260000".
				if(iItemID==0)
				{
					strTempType+="$5,"+strAllTexts;
				}
				else if(iTempType==1)
				{
					strTempType+="$6,"+iItemID;
				}
				else if(iTempType==2)
				{
					strTempType+="$3,"+iItemID;
				}
			}
			// Reports the first result's confidence with id 0 and the built string.
			CTopWnd.ProcessXFASRResult(mLastResults.get(0).mConfidence, 0, strTempType);
		}
	}
	
	private void onErrorMsg()
	{
		// The stored error code is read, but no case acts on it.
		switch (mLastErrorId) {
		default:
			break;
		}
	}
}
