/*
 * Stand-in for a location of Baidu's location SDK (not served by any registry here): a fix that
 * LocationClient, in this folder, made from Android's network location.
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BDLocation
{
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;

    private final Location mLocation;
    private final int mLocType;

    BDLocation(Location location, int locType)
    {
        mLocation = location;
        mLocType = locType;
    }

    public int getLocType()
    {
        return mLocType;
    }

    /** The fix's time, as "yyyy-MM-dd HH:mm:ss". */
    public String getTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mLocation.getTime()));
    }

    public double getLatitude()
    {
        return mLocation.getLatitude();
    }

    public double getLongitude()
    {
        return mLocation.getLongitude();
    }

    public double getAltitude()
    {
        return mLocation.getAltitude();
    }

    public float getRadius()
    {
        return mLocation.getAccuracy();
    }

    public float getSpeed()
    {
        return mLocation.getSpeed();
    }

    /**
     * Always 0 in this stub, which holds no satellite count, while Baidu's BDLocation gives the
     * number of satellites used for a GPS fix.
     */
    public int getSatelliteNumber()
    {
        return 0;
    }

    /** No address is looked up here. */
    public String getAddrStr()
    {
        return null;
    }
}
