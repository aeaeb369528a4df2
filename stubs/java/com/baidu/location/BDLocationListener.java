/*
 * Stand-in for the listener of Baidu's location SDK (not served by any registry here):
 * LocationClient, in this folder, hands it each location it reads.
 */
package com.baidu.location;

public interface BDLocationListener
{
    public void onReceiveLocation(BDLocation location);

    public void onReceivePoi(BDLocation location);
}
