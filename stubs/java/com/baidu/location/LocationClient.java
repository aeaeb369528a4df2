/*
 * Stand-in for the client of Baidu's location SDK (not served by any registry here). Once started
 * it reads Android's network location every scan span and hands it to the registered listener as
 * a network BDLocation; stop ends it. Coordinates stay as Android gives them.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient
{
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BDLocationListener mListener = null;
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    public LocationClient(Context context)
    {
        mContext = context;
    }

    public void registerLocationListener(BDLocationListener listener)
    {
        mListener = listener;
    }

    public void setLocOption(LocationClientOption option)
    {
        mOption = option;
    }

    public void start()
    {
        if (!mStarted)
        {
            mStarted = true;
            mHandler.post(mScan);
        }
    }

    public void stop()
    {
        mStarted = false;
        mHandler.removeCallbacks(mScan);
    }

    private final Runnable mScan = new Runnable()
    {
        public void run()
        {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Only the last fix Android already holds is read and no new fix is requested, so when
            // Android holds none the listener hears nothing, while Baidu's client works out a
            // location itself.
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null && mListener != null)
                mListener.onReceiveLocation(new BDLocation(location, BDLocation.TypeNetWorkLocation));
            if (mStarted && mOption.getScanSpan() >= 1000)
                mHandler.postDelayed(this, mOption.getScanSpan());
        }
    };
}
