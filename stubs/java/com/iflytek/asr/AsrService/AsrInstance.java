/*
 * Stand-in for iFlytek's recognizer engine (a device service, not served by any registry here).
 * It keeps its settings and checks a grammar; there is no microphone here, so listening reports
 * the start of recording, and stopping reports its end and an empty result list.
 */
package com.iflytek.asr.AsrService;

import com.iflytek.asr.RecognitionResult;
import com.iflytek.asr.Recognizer;

import java.util.ArrayList;

public class AsrInstance
{
    private static AsrInstance sInstance = null;

    private String mResourcePath = null;
    private boolean mVAD = false;
    private long mResponseTimeout = 0;
    private String mScene = null;
    private int mSensitivity = 0;
    private Recognizer.IRecognitionListener mListener = null;

    public static synchronized AsrInstance getInstance()
    {
        if (sInstance == null)
            sInstance = new AsrInstance();
        return sInstance;
    }

    public void Init(String resourcePath)
    {
        mResourcePath = resourcePath;
    }

    public void setVAD(boolean on)
    {
        mVAD = on;
    }

    public void setResponseTimeout(long millis)
    {
        mResponseTimeout = millis;
    }

    public void setScene(String scene)
    {
        mScene = scene;
    }

    public void setSensitivity(int sensitivity)
    {
        mSensitivity = sensitivity;
    }

    /** @return 0 for a grammar of length bytes within the buffer, -1 otherwise */
    public int buildGrammar(byte[] grammar, int length)
    {
        return (grammar != null && length > 0 && length <= grammar.length) ? 0 : -1;
    }

    public synchronized void startListening(Recognizer.IRecognitionListener listener)
    {
        mListener = listener;
        listener.onBeginningOfRecord();
    }

    public synchronized void StopListening()
    {
        if (mListener != null)
        {
            Recognizer.IRecognitionListener listener = mListener;
            mListener = null;
            listener.onEndOfRecord();
            listener.onResults(new ArrayList<RecognitionResult>(), 0);
        }
    }

    public synchronized void Destory()
    {
        mListener = null;
        mResourcePath = null;
    }
}
