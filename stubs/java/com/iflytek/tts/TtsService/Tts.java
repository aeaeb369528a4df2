/*
 * Stand-in for iFlytek's text-to-speech service (not served by any registry here): nothing is
 * spoken here, so there is nothing to release.
 */
package com.iflytek.tts.TtsService;

import android.util.Log;

public class Tts
{
    public static void UnInitTTS()
    {
        Log.i("Tts", "UnInitTTS");
    }
}
