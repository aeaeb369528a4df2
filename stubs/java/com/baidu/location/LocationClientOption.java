/*
 * Stand-in for the options of Baidu's location SDK (not served by any registry here): kept as set;
 * LocationClient, in this folder, reads the scan span.
 */
package com.baidu.location;

public class LocationClientOption
{
    private boolean mOpenGps = false;
    private String mAddrType = "no";
    private String mCoorType = "";
    private int mScanSpan = 0;
    private boolean mDisableCache = false;
    private int mPoiNumber = 0;
    private float mPoiDistance = 0f;
    private boolean mPoiExtraInfo = false;

    /**
     * Kept but never read in this stub, whose client reads only Android's network provider, while
     * Baidu's client also uses GPS when this is set.
     */
    public void setOpenGps(boolean open)
    {
        mOpenGps = open;
    }

    public void setAddrType(String type)
    {
        mAddrType = type;
    }

    public void setCoorType(String type)
    {
        mCoorType = type;
    }

    /** Below 1000 ms the client locates once; from 1000 ms on, once every span. */
    public void setScanSpan(int millis)
    {
        mScanSpan = millis;
    }

    int getScanSpan()
    {
        return mScanSpan;
    }

    public void disableCache(boolean disable)
    {
        mDisableCache = disable;
    }

    public void setPoiNumber(int number)
    {
        mPoiNumber = number;
    }

    public void setPoiDistance(float distance)
    {
        mPoiDistance = distance;
    }

    public void setPoiExtraInfo(boolean extra)
    {
        mPoiExtraInfo = extra;
    }
}
