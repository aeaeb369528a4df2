/*
 * Stand-in for Tencent's app statistics SDK (not served by any registry here): events go to the
 * log instead of the statistics server.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class StatService
{
    public static void trackCustomEvent(Context context, String eventId, String... args)
    {
        Log.i("StatService", eventId + " " + Arrays.toString(args));
    }
}
