/*
 * Drives UpdateManager's update check and Utils' expiry calls against a backend that serves
 * whatever files each test writes into device.backendFolder. refresh turns the asynchronous update
 * check into a blocking call. It stores the callback's answer and polls until one arrives. The
 * update test raises the reported app and map versions step by step to see which offer comes back.
 * The expiry test switches connectivity through Device and checks that the stored expiry is set
 * once from the server's answer and never pushed later.
 */
package com.synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synoria.update.UpdateManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The app's own calls to the web services, answered by the backend stand-in. */
public class ServerCallsTest extends AppTest
{
    /**
     * One day in milliseconds, 86,400,000. The 24L keeps every product a long, so 365 * DAY
     * (31,536,000,000) does not overflow an int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Returns the callback's success flag. The result is boxed so that null means no answer yet
     * and false means the call failed; waitFor polls on that difference.
     */
    private Boolean refresh(Synoria synoria, int apkVersion, int mapVersion) throws Exception
    {
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        // The device id is "E" plus the IMEI, the same form the other tests expect the app to
        // send.
        UpdateManager.refrushUpdateInfo("0", 0, 0, PKG, "E" + Device.IMEI, apkVersion, mapVersion, synoria,
                success -> result.set(success));
        waitFor(() -> result.get() != null, "the update answer");
        return result.get();
    }

    @Test
    public void updateCheckOffersANewerAppThenANewerMapThenNothing() throws Exception
    {
        // The server offers app version 3 and map version 5. Both are found from the file names in
        // the apk and map folders.
        write(new File(device.backendFolder, "apk/synoria_my_chinese_3.apk"), "app");
        zip(new File(device.backendFolder, "map/synoria_my_chinese_5.zip"), "0/", "");
        Synoria synoria = navigator("com.synoria.th.chinese");

        // App 2 is older than 3 and map 1 is older than 5, but the app is offered first.
        assertTrue(refresh(synoria, 2, 1));
        assertTrue(UpdateManager.isUpdateApp());
        assertTrue(UpdateManager.getDownloadLink().endsWith("/apk/synoria_my_chinese_3.apk"));
        // The local download name is the MD5 of the server's file name with ".apk" added, not the
        // server name itself.
        assertEquals(Utils.getMD5("synoria_my_chinese_3.apk") + ".apk", UpdateManager.getDownloadFileName());
        // Once the reported app is 3 it is current, so the older map (1 < 5) is offered instead.
        assertTrue(refresh(synoria, 3, 1));
        assertTrue(UpdateManager.isUpdateMap());
        assertTrue(UpdateManager.getDownloadLink().endsWith("/map/synoria_my_chinese_5.zip"));
        // With both versions current the check still succeeds, but it offers neither download.
        assertTrue(refresh(synoria, 3, 5));
        assertFalse(UpdateManager.isUpdateApp() || UpdateManager.isUpdateMap());

        // A stopped backend makes the callback report false rather than never answering.
        device.backend.stop();
        assertFalse(refresh(synoria, 3, 5));
    }

    @Test
    public void expiryIsAnsweredOnceAndNeverMovedLater() throws Exception
    {
        // Each line becomes "name:third+second;" in the answer further down, for example
        // "nav90,30,1" gives "nav90:1+30;".
        write(new File(device.backendFolder, "prices.txt"), "nav90,30,1\nnav365,98,2\n");
        // Both wifi and mobile are off, so the first call has no connection and returns the empty
        // string.
        Device.wifi(false);
        Device.network(android.net.ConnectivityManager.TYPE_MOBILE, false);
        Synoria synoria = navigator("com.synoria.th.chinese");
        CTopWnd wnd = synoria.m_wTopWnd;
        // This local String hides the device field for the rest of the test.
        String device = "E" + Device.IMEI;
        // no connection: nothing is asked
        assertEquals("", Utils.updateLocalExpires(synoria, wnd, device, PKG, VERSION,
                new ArrayList<String>(Arrays.asList("0:0:30")), -1));
        Device.wifi(true);

        long before = System.currentTimeMillis();
        assertEquals("unspecifiedproduct", Utils.updateLocalExpires(synoria, wnd, device, PKG, VERSION,
                new ArrayList<String>(Arrays.asList("0:0:30")), -1));
        long first = wnd.JavaGetExpireValue(0);
        // The bounds prove the expiry was counted from the time of the call: before + 30 days ≤
        // first ≤ now + 30 days.
        assertTrue(first >= before + 30 * DAY && first <= System.currentTimeMillis() + 30 * DAY);

        // The entry now asks for one year past the stored expiry. The answer lists the prices, but
        // the stored expiry must stay at first.
        assertEquals("nav90:1+30;nav365:2+98;", Utils.updateLocalExpires(synoria, wnd, device, PKG, VERSION,
                new ArrayList<String>(Arrays.asList("0:" + (first + 365 * DAY) + ":30")), 5));
        assertEquals(first, wnd.JavaGetExpireValue(0));
        // no purchase can be confirmed here
        assertFalse(Utils.updateServerExpires(synoria, wnd, device, PKG, 0, 365));
        // A failed purchase check leaves the expiry where the first answer put it.
        assertEquals(first, wnd.JavaGetExpireValue(0));
    }
}
