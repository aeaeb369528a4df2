/*
 * Connects the native navigation engine with Android in both directions. The engine gets touch,
 * screen, location, call and lifecycle events through the native methods, and calls the Java
 * methods back for storage, sound, billing, voice, speech and dialogs. Purchase and trial state
 * lives as string entries in the app's configuration through Utils, each keyed by a fixed prefix
 * plus the option or category number. Work that belongs on Synoria's side is posted as messages to
 * the handler given to SetSynoriaHandler, so that handler must be set before the engine calls any
 * posting method. JavaShowDialog also blocks its caller until mDialogSyncLock is notified.
 */
package com.synoria;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The navigator's window. The navigation engine (libzorrogps) draws into it and is reached through
 * the native methods; the engine calls the Java methods back for what only Android can do.
 */
public class CTopWnd extends View
{
    /**
     * Log tag used when playing a sound fails.
     */
    private final static String TAG = "zorro";

    /** The engine waits on this lock while a dialog is shown; OK or Cancel releases it. */
    public static final Object mDialogSyncLock = new Object();

    /**
     * Context for configuration storage and system services; the storage and audio methods
     * dereference it.
     */
    private Synoria mSynoria = null;
    /**
     * Receives every request posted to Synoria; it stays null until SetSynoriaHandler, and the
     * posting methods use it without a null check.
     */
    private Handler mSynoriaHandler = null;
    /**
     * Null until SetAppVerInfo; JavaIsChinesePayment reads it, so it must be set first.
     */
    private AppVersionInfo mAppVerInfo = null;
    private GestureHandler mGestureHandler = new GestureHandler();
    private CLTTS mTTS = new CLTTS();
    /**
     * True from JavaInitAsr until the handler side calls setIsASRLoading(false); while it is true,
     * ResumeAsr sends nothing.
     */
    private boolean mIsASRLoading = false;
    /**
     * -1 means no recognizer is loaded or none should listen; JavaInitAsr sets it and
     * JavaUninitAsr resets it to -1.
     */
    private int mAsrDicType = -1;

    public CTopWnd(Application app, Synoria synoria)
    {
        super(app);
        mSynoria = synoria;
        // The gesture handler gets a back reference to this view so that recognised gestures can
        // reach the engine.
        mGestureHandler.setTopWnd(this);
        // Focusable also in touch mode, so the view can take focus while the user touches it.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The gesture handler's return value decides whether the event counts as consumed.
        return mGestureHandler.onTouchEvent(event);
    }

    public void SetSynoriaHandler(Handler handler)
    {
        mSynoriaHandler = handler;
    }

    public void SetAppVerInfo(AppVersionInfo info)
    {
        mAppVerInfo = info;
    }

    // the navigation engine
    public native void HandleInit(String dataPath, String configPath);
    public native void HandleUnInit();
    public native void HandleVisible(int visible);
    public native void HandleMouse(int action, int x, int y, int param);
    public native void SetScreenSize(int width, int height);
    public native void RoateScreen(int orientMode);
    /**
     * Three flags and the accuracy travel with the fix; the tests see the engine receive valid as
     * 1.
     */
    public native void SetGPSData(boolean valid, long time, double altitude, float speed, float bearing,
            float verticalSpeed, double latitude, double longitude, boolean isNetwork, boolean isBaidu, int accuracy);
    public native void SetGPSInfo(int satellites, int[] satelliteList, boolean valid);
    public native void SetCurrentGPSTime(long time);
    public native void SetCompassAngle(int angle);
    public native void OnJavaResume();
    public native void OnJavaPause();
    public native void OnPhoneStateChange(int state);
    public native void SetCallState(boolean inCall);
    public native void OnBuyPremiumResult(int result, int productID);
    public native boolean IsAllowZoom();
    public native boolean IsAllowRotate();
    public native boolean IsAllowPan();
    /**
     * These four are static, so the recognizer and speech code can call them without a CTopWnd
     * instance.
     */
    public static native void NotifyAvailable();
    public static native void NotifyProcessing();
    public static native void ProcessXFASRResult(int confidence, int id, String text);
    public static native void OnTTSFinish();

    // trial and purchases, kept per option in the app's preferences
    public void JavaStoreExpireDate(int option, long expire)
    {
        // Stored as decimal text; option 1, for example, goes under the key "expireDate1".
        Utils.setConfig(mSynoria, "expireDate" + option, String.valueOf(expire));
    }

    public boolean JavaHasExpireDate(int option)
    {
        // Any non-empty stored value counts as an expiry date, whatever its content.
        return Utils.getConfig(mSynoria, "expireDate" + option).length() != 0;
    }

    public long JavaGetExpireValue(int option)
    {
        // 0 when nothing is stored; otherwise the stored text is parsed, so "86400000" gives
        // 86400000L.
        return JavaHasExpireDate(option) ? Long.parseLong(Utils.getConfig(mSynoria, "expireDate" + option)) : 0;
    }

    public int JavaGetBrokenSaleDays(int category)
    {
        // A missing or empty entry reads as 0 days; after SetBrokenSaleDays(1, 365),
        // "brokenSaleDays1" holds "365" and this returns 365.
        String days = Utils.getConfig(mSynoria, "brokenSaleDays" + category);
        return days.length() == 0 ? 0 : Integer.parseInt(days);
    }

    public void SetBrokenSaleDays(int category, int days)
    {
        Utils.setConfig(mSynoria, "brokenSaleDays" + category, String.valueOf(days));
    }

    public void SetIsPerpetualPaid(int category, boolean paid)
    {
        // Stored as the text "true" or "false".
        Utils.setConfig(mSynoria, "perpetualPaid" + category, String.valueOf(paid));
    }

    public boolean JavaIsChinesePayment()
    {
        // True for either the traveller or the SD-card build of the Chinese version.
        return mAppVerInfo.isCnTravellerVer() || mAppVerInfo.isCnSdCardVer();
    }

    public static String getDeviceIDOrSdCardID(Context context, boolean isSdCardVer)
    {
        // Builds other than the SD-card build use Utils' device id.
        if (!isSdCardVer)
            return Utils.getDeviceID(context);
        // the SD-card build is bound to the card's own id
        try
        {
            // Only the first line of the card's cid file is read, then trimmed.
            BufferedReader reader = new BufferedReader(new FileReader("/sys/block/mmcblk1/device/cid"));
            String cid = reader.readLine();
            reader.close();
            // An empty file (null line), like any exception, yields the empty string.
            return cid == null ? "" : cid.trim();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    // display and sound
    public float JavaGetScreenDPI()
    {
        // The integer density in dpi, widened to float.
        return getResources().getDisplayMetrics().densityDpi;
    }

    public int JavaGetScreenOrientMode()
    {
        // 1 for landscape and 0 for every other orientation; the tests see RoateScreen(1) after a
        // switch to landscape.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    public void JavaPlaySound(String path)
    {
        try
        {
            // Each call owns a new player, prepared synchronously on the calling thread and
            // released by its own completion listener. Errors are only logged, so the engine gets
            // no failure signal.
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        }
        catch (Exception e)
        {
            Log.d(TAG, "JavaPlaySound: " + e);
        }
    }

    /** A muted media stream is turned up to half, so that guidance can be heard. */
    public void InitVolume()
    {
        AudioManager am = (AudioManager) mSynoria.getSystemService(Context.AUDIO_SERVICE);
        // Acts only when the volume is exactly 0; a maximum of 15 gives 15 / 2 = 7 by integer
        // division. Flags 0 show no volume UI.
        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
    }

    public void JavaSetSpeakerState(boolean on)
    {
        AudioManager am = (AudioManager) mSynoria.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(on);
    }

    // voice recognition, run by Synoria's handler
    public void setIsASRLoading(boolean loading)
    {
        mIsASRLoading = loading;
    }

    public int getAsrDicType()
    {
        return mAsrDicType;
    }

    public void ResumeAsr()
    {
        // arg1 carries the dictionary type. Nothing is sent after JavaUninitAsr, or while a load
        // is still running.
        if (mAsrDicType != -1 && !mIsASRLoading)
            mSynoriaHandler.sendMessage(mSynoriaHandler.obtainMessage(Synoria.MSG_ON_IFLYTEKASR_START, mAsrDicType, 0));
    }

    public void JavaPauseAsr()
    {
        // Sent without checking whether a recognizer is loaded.
        mSynoriaHandler.sendEmptyMessage(Synoria.MSG_ON_IFLYTEKASR_STOP);
    }

    // requests of the engine, served by Synoria's handler
    public void JavaShowToast(String text)
    {
        // Code 101 with the text under "toasttext"; the tests see it shown as a toast.
        Message msg = mSynoriaHandler.obtainMessage(101);
        Bundle bundle = new Bundle();
        bundle.putString("toasttext", text);
        msg.setData(bundle);
        mSynoriaHandler.sendMessage(msg);
    }

    /** Called from the engine's thread: it returns once the dialog is closed. */
    public void JavaShowDialog(String title, String message, boolean hasCancel, int option)
    {
        // Code 102; the dialog's texts, the cancel flag and the option travel in the bundle.
        Message msg = mSynoriaHandler.obtainMessage(102);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("hasCancel", hasCancel);
        bundle.putInt("option", option);
        msg.setData(bundle);
        // Sending while holding the lock matters: notify requires the same lock, so the handler
        // cannot notify before wait() has released it, and the wakeup cannot be lost. It also
        // means this must not run on the handler's own looper thread, or the message could never
        // be handled and the wait would never end.
        synchronized (mDialogSyncLock)
        {
            mSynoriaHandler.sendMessage(msg);
            try
            {
                // An interrupt also ends the wait; the method then returns as though the dialog
                // had closed.
                mDialogSyncLock.wait();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void JavaRequestNetworkLocation()
    {
        // Code 103 carries no data.
        mSynoriaHandler.sendEmptyMessage(103);
    }

    public void JavaCheckUpdate()
    {
        mSynoriaHandler.sendEmptyMessage(Synoria.MSG_CHECK_UPDATE);
    }

    /** Loads the recognizer from path; dicType, unless -1, starts listening once it is loaded. */
    public void JavaInitAsr(String path, int dicType)
    {
        // Both fields are set before the message goes out, so a ResumeAsr during the load does
        // nothing, and the handler can read the type back through getAsrDicType once loading is
        // done.
        mAsrDicType = dicType;
        mIsASRLoading = true;
        Message msg = mSynoriaHandler.obtainMessage(Synoria.MSG_ON_IFLYTEKASR_INIT);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        msg.setData(bundle);
        mSynoriaHandler.sendMessage(msg);
    }

    public void JavaUninitAsr()
    {
        // Cleared before the message, so a later ResumeAsr sends nothing.
        mAsrDicType = -1;
        mSynoriaHandler.sendEmptyMessage(Synoria.MSG_ON_IFLYTEKASR_UNINIT);
    }

    /** channel: 0 the current billing, 1 Alipay (fee in yuan), 2 UnionPay. */
    public void JavaBuy(int productID, int channel, String fee)
    {
        // Code 700: arg1 is the product, arg2 the channel, and the fee is the message object,
        // which may be null (the tests pass null for channel 2).
        mSynoriaHandler.sendMessage(mSynoriaHandler.obtainMessage(700, productID, channel, fee));
    }

    /** category 0 consumes the navigation items, 1 the traffic item. */
    public void JavaConsume(int category)
    {
        // Any category other than 0 maps to 702, so 1 and 5 both send 702.
        mSynoriaHandler.sendEmptyMessage(category == 0 ? 701 : 702);
    }

    // speech for the engine
    public void JavaTTSInit(String path, String name, String initText)
    {
        // This view is passed so that the speech engine can report back, for example OnTTSFinish.
        mTTS.InitLTTS(this, path, name, initText);
    }

    public boolean JavaTTSLoadSpeaker(String speaker)
    {
        // The second argument is always the empty string here.
        return mTTS.LoadSpeaker(speaker, "");
    }

    public void JavaTTSSpeak(String text, int isVRText)
    {
        mTTS.Speak(text, isVRText);
    }

    public void JavaTTSUnInit()
    {
        mTTS.UnInitLTTS();
    }
}
