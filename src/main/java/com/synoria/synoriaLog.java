/*
 * Writes a single info line under the "zorro" tag to mark the end of logging; the class keeps no
 * state.
 */
package com.synoria;

import android.util.Log;

/**
 * The navigator's log, which goes to Android's log; Close() marks its end when Synoria exits.
 */
public class synoriaLog
{
    public static void Close()
    {
        Log.i("zorro", "log closed");
    }
}
