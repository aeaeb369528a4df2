/*
 * Drives the Synoria activity from the world splash through its start checks, the download of the
 * offline map zip from a local backend, the unzip into the app's data folder and the start of the
 * engine. Each test checks the dialogs, status text, saved config and files that its path leaves.
 * Helpers find views by id, read private fields by reflection and advance the main looper;
 * downloads run on other threads, so their results are awaited with waitFor or waitForEngine
 * rather than read at once. rawServer gives full control over the reply bytes and their timing.
 */
package com.synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.synoria.my.chinese.R;
import com.synoria.update.DownloadThread;
import com.synoria.update.FileDownloader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The navigator's start: the world splash, the start checks and the offline map data. */
public class OfflineDataTest extends AppTest
{
    private File data()
    {
        // Offline data goes under Android/data and the app package on the storage folder of the
        // device helper.
        return new File(device.storage, "Android/data/" + PKG);
    }

    /** The map the server holds for this app, as a zip with these entries. */
    private File serverMap(String... entries) throws Exception
    {
        // The zip name joins the map name with VERSION; entries alternate name and content, and a
        // name ending in / with empty content is a folder.
        return zip(new File(device.backendFolder, "map/synoria_my_chinese_" + VERSION + ".zip"), entries);
    }

    private static String info(Synoria synoria)
    {
        return ((TextView) synoria.findViewById(R.id.info)).getText().toString();
    }

    /** Starts the build past the world splash. */
    private Synoria startPastSplash() throws Exception
    {
        // button2 leaves the splash; the settle after it lets the checks that follow the click run
        // before the caller reads the screen.
        Synoria synoria = start(Synoria.class, null).get();
        ((Button) synoria.findViewById(R.id.button2)).performClick();
        Device.settle(0);
        return synoria;
    }

    private static void tapDownload(Synoria synoria) throws Exception
    {
        // The bg view acts as the download button: each click starts, pauses or resumes, as the
        // tests below use it.
        synoria.findViewById(R.id.bg).performClick();
        Device.settle(0);
    }

    /** The download runs and the button pauses it. */
    private static boolean downloading(Synoria synoria) throws Exception
    {
        // mDownloadButtonState is read by reflection; 1 is its value while the download runs.
        return (Integer) get(synoria, "mDownloadButtonState") == 1;
    }

    private static AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog)
    {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void worldSplashOffersTheStoresAndGoesOn() throws Exception
    {
        PackageInfo store = new PackageInfo();
        // A package with the first store's id makes that store look installed, so its item opens
        // the market link inside it.
        store.packageName = Synoria.StoreId[0];
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        Synoria synoria = start(Synoria.class, null).get();

        ((Button) synoria.findViewById(R.id.button1)).performClick();
        shadowOf(dialog()).clickOnItem(0);
        Intent market = shadowOf(synoria).getNextStartedActivity();
        assertEquals("market://details?id=com.synoria.worldlist", market.getDataString());
        assertEquals(Synoria.StoreId[0], market.getPackage());
        ((Button) synoria.findViewById(R.id.button1)).performClick();
        shadowOf(dialog()).clickOnItem(1);
        // The second store is not installed, so a toast appears and the store's web address is
        // opened instead.
        assertEquals("您尚未安装百度手机助手，请点击下载安装百度手机助手", ShadowToast.getTextOfLatestToast());
        assertEquals(Synoria.StoreUrl[1], shadowOf(synoria).getNextStartedActivity().getDataString());

        ((Button) synoria.findViewById(R.id.button2)).performClick();
        Device.settle(0);
        // Past the splash with no map data, the info text is the one shown before any download.
        assertEquals("点击开始下载离线地图数据", info(synoria));
    }

    @Test
    public void startStopsWithoutStorageOrWithoutADeviceId() throws Exception
    {
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // With every storage volume removed the start stops at the storage dialog; mounting
        // storage back and clearing the device id moves the stop to the device-id dialog.
        shadowOf(sm).resetStorageVolumeList();
        startPastSplash();
        assertEquals("请插入SD卡或关闭USB大容量存储.", message(dialog()));

        Device.mount(device.storage, false, Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        startPastSplash();
        assertEquals("获取设备ID失败, 请检查权限设置.", message(dialog()));
    }

    @Test
    public void mapDataDownloadsUnzipsByItsDeleteListAndStartsTheNavigator() throws Exception
    {
        write(new File(data(), "old/a.dat"), "old");
        write(new File(data(), "old/keep.dat"), "kept");
        write(new File(device.storage, "Android/outside.txt"), "mine");
        // delete.list names what to remove before the unzip: a [keep] line spares that file inside
        // a removed folder, and a path climbing out of the data folder is not followed. The zip's
        // own ../escape.txt entry must not be written outside either, and delete.list is gone
        // afterwards.
        serverMap("delete.list", "[keep]old/keep.dat\nold\n../../outside.txt\n",
                "0/", "", "0/package.version", "" + VERSION, "0/roads.dat", "roads", "../escape.txt", "x");
        Synoria synoria = startPastSplash();
        assertEquals("点击开始下载离线地图数据", info(synoria));

        tapDownload(synoria);
        // The engine starts on the data folder only after the unzip, so waiting for HandleInit
        // waits for the whole chain.
        waitForEngine("HandleInit(" + data() + ", " + data() + ")");
        assertEquals("roads", read(new File(data(), "0/roads.dat")));
        assertFalse(new File(data(), "old/a.dat").exists());
        assertEquals("kept", read(new File(data(), "old/keep.dat")));
        assertEquals("mine", read(new File(device.storage, "Android/outside.txt")));
        assertFalse(new File(data().getParentFile(), "escape.txt").exists());
        assertFalse(new File(data(), "delete.list").exists());
    }

    @Test
    public void aSecondDiskIsOfferedAndTheChosenOneIsKept() throws Exception
    {
        File second = folder.newFolder("second");
        Device.mount(second, true, Environment.MEDIA_MOUNTED);
        Synoria synoria = startPastSplash();

        AlertDialog choice = dialog();
        // With a second mounted volume a choice of two disks appears; the chosen path is saved as
        // storageDisk and the start goes on to the download prompt.
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        click(choice, AlertDialog.BUTTON_POSITIVE);
        assertEquals(second.getPath(), Utils.getConfig(synoria, "storageDisk"));
        assertEquals("点击开始下载离线地图数据", info(synoria));
    }

    @Test
    public void downloadPausesAndResumesFromTheKeptProgress() throws Exception
    {
        String noise = noise(300000);
        serverMap("0/", "", "0/package.version", "" + VERSION, "0/noise.dat", noise);
        // Throttling the backend keeps the 300,000-character file downloading long enough to pause
        // it midway.
        device.backend.setRate(100000);
        Synoria synoria = startPastSplash();
        tapDownload(synoria);
        waitFor(() -> "正在下载地图...".equals(info(synoria)), "some progress");

        tapDownload(synoria);
        waitFor(() -> "已暂停".equals(info(synoria)), "the pause");
        // The pause stores the progress of thread 0 in config as downloadProcess0.
        int kept = Integer.parseInt(Utils.getConfig(synoria, "downloadProcess0"));
        assertTrue(kept > 0);
        // The rate is set to 0 before resuming; the file must then match byte for byte, which a
        // resume from a wrong offset would break.
        device.backend.setRate(0);
        tapDownload(synoria);
        waitForEngine("HandleInit(");
        assertEquals(noise, read(new File(data(), "0/noise.dat")));
    }

    @Test
    public void withoutWifiTheDownloadAsksFirst() throws Exception
    {
        serverMap("0/", "", "0/package.version", "" + VERSION);
        Synoria synoria = startPastSplash();
        Device.wifi(false);
        // The tap comes after the update answer, with Wi-Fi already off; the dialog must ask
        // first, and confirming it lets the download finish.
        waitFor(() -> get(synoria, "mHasGetedUpdateInfo"), "the update answer");
        tapDownload(synoria);
        assertTrue(message(dialog()).startsWith("当前不是Wi-Fi网络"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitForEngine("HandleInit(");
    }

    /** A download started after the map has gone from the server, so that it fails. */
    private Synoria downloadAMapThatIsGone() throws Exception
    {
        File map = serverMap("0/", "");
        Synoria synoria = startPastSplash();
        waitFor(() -> get(synoria, "mHasGetedUpdateInfo"), "the update answer");
        // The map is deleted after the update answer, so the app still has a map to fetch but the
        // request for it fails.
        map.delete();
        tapDownload(synoria);
        return synoria;
    }

    @Test
    public void aFailedDownloadShowsTheNetworkError() throws Exception
    {
        Synoria synoria = downloadAMapThatIsGone();
        // With no connection left, the failure shows the network error dialog and the info text
        // marks the download as stopped.
        Device.wifi(false);
        Device.network(ConnectivityManager.TYPE_MOBILE, false);
        waitFor(() -> dialog() != null && "网络连接异常, 请稍候重试!".equals(message(dialog())), "the error");
        assertEquals("已停止", info(synoria));
    }

    @Test
    public void aFailedDownloadIsRetriedWithoutHoldingUpTheScreen() throws Exception
    {
        Synoria synoria = downloadAMapThatIsGone();
        long slowest = 0;
        // Advances the main looper in 200 ms steps for up to 20 s of real time until a dialog
        // appears, measuring the real time of each step; the short sleep lets download threads
        // run. A step over 500 ms would mean the retries block the main thread.
        for (long end = System.currentTimeMillis() + 20000; dialog() == null && System.currentTimeMillis() < end; )
        {
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            slowest = Math.max(slowest, System.currentTimeMillis() - before);
            Thread.sleep(20);
        }
        assertEquals("网络连接异常, 请稍候重试!", message(dialog()));
        assertTrue("the screen was held up for " + slowest + " ms", slowest < 500);
    }

    /**
     * A server on this machine that answers each request with answer, once go is counted down,
     * and then closes the connection; asked is counted down at each request.
     */
    private static URL rawServer(CountDownLatch asked, CountDownLatch go, String answer) throws Exception
    {
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket socket = server.accept();
                    InputStream in = socket.getInputStream();
                    // Reads until four CR or LF characters in a row, the blank line ending the
                    // request headers; any other character resets the count.
                    for (int c, ends = 0; ends < 4 && (c = in.read()) != -1; )
                        ends = (c == '\r' || c == '\n') ? ends + 1 : 0;
                    asked.countDown();
                    // The reply waits for go, so a test can act between the request arriving and
                    // the answer.
                    go.await();
                    socket.getOutputStream().write(answer.getBytes("UTF-8"));
                    socket.close();
                }
            }
            catch (Exception e)
            {
            }
        });
        // The daemon flag keeps this endless accept loop from holding the JVM open; any exception
        // ends the loop silently.
        thread.setDaemon(true);
        thread.start();
        return new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/map.zip");
    }

    @Test
    public void downloadThreadsReadAnOpenRangeToItsEndFailAtOnceWhenCutShortAndNoneStartsOnceStopped() throws Exception
    {
        List<Integer> states = new ArrayList<Integer>();
        // Collects the what of each message the download code posts to the main looper, so waitFor
        // sees the states as they arrive.
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                states.add(msg.what);
            }
        };
        write(new File(device.backendFolder, "roads.dat"), "roads");
        File open = new File(folder.getRoot(), "open.dat");
        // Start and end 0 ask for an open range, which must still read the file to its end and
        // report STATE_FINISHED.
        new DownloadThread(0, new URL("http://mdownload.worldmaps.example/roads.dat"), open.getPath(), 0, 0, handler).start();
        waitFor(() -> states.contains(DownloadThread.STATE_FINISHED), "the open range");
        assertEquals("roads", read(open));

        // The reply promises 10 bytes, sends 5 and closes; the thread must report STATE_FAILED
        // within 5 seconds instead of waiting on the short body.
        URL cut = rawServer(new CountDownLatch(1), new CountDownLatch(0), "HTTP/1.1 206 Partial Content\r\nContent-Length: 10\r\n\r\nroads");
        long began = System.currentTimeMillis();
        new DownloadThread(0, cut, new File(folder.getRoot(), "cut.dat").getPath(), 0, 10, handler).start();
        waitFor(() -> states.contains(DownloadThread.STATE_FAILED), "the failure");
        assertTrue(System.currentTimeMillis() - began < 5000);

        CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);

        File stopped = new File(folder.getRoot(), "stopped.zip");
        FileDownloader downloader = new FileDownloader(start(Synoria.class, null).get(), rawServer(asked, go,
                "HTTP/1.1 206 Partial Content\r\nContent-Length: 5\r\n\r\nroads"), stopped.getPath(), 1, "E" + Device.IMEI, PKG, VERSION, 0, 0);
        downloader.start(handler);
        // stop comes after the request reached the server and before any reply, then the reply is
        // released; afterwards neither the zip nor its .tmp file may exist.
        asked.await();
        downloader.stop();
        go.countDown();
        Device.settle(500);
        assertFalse(stopped.exists() || new File(stopped.getPath() + ".tmp").exists());
    }

    @Test
    public void anUnreadableMapVersionCountsAsNoMapData() throws Exception
    {
        // An empty package.version counts as no map data, so the download prompt shows.
        write(new File(data(), "0/package.version"), "");
        assertEquals("点击开始下载离线地图数据", info(startPastSplash()));
    }

    @Test
    public void backDuringTheUnzipKeepsTheZipForTheNextStart() throws Exception
    {
        File map = zip(new File(data(), "map.zip"), "0/", "", "0/package.version", "" + VERSION, "0/noise.dat", noise(100000));
        Context app = RuntimeEnvironment.getApplication();
        Utils.setConfig(app, "storageDisk", device.storage.getPath());
        Utils.setConfig(app, "unzipFileName", map.getName());
        // storageDisk, unzipFileName and appVersion together mark an unzip left pending, so the
        // next start resumes it from map.zip.
        Utils.setConfig(app, "appVersion", "" + VERSION);
        // past the unzip's first progress report, which waits a little
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Synoria synoria = startPastSplash();
        synoria.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Confirming back during the unzip must leave the zip and its name in config so a later
        // start can resume it.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Device.settle(1000);
        assertTrue(map.exists());
        assertEquals(map.getName(), Utils.getConfig(app, "unzipFileName"));
    }

    @Test
    public void tooLittleSpaceStopsTheDownload() throws Exception
    {
        File map = serverMap("0/", "", "0/noise.dat", noise(3 << 20));
        // The storage reports 1 << 20 blocks with only 128 free and available.
        ShadowStatFs.registerStats(device.storage, 1 << 20, 128, 128);
        device.backend.setRate(1 << 20);
        Synoria synoria = startPastSplash();
        tapDownload(synoria);
        waitFor(() -> dialog() != null && message(dialog()).startsWith("您的磁盘空间少于"), "the space error");
        // The needed size is the zip length shifted right by 20, whole MiB rounded down, plus 1: a
        // 3,200,000-byte zip gives 3 + 1 = 4.
        assertEquals("您的磁盘空间少于" + ((map.length() >> 20) + 1) + "M, 请清理磁盘后重启erlinyou.", message(dialog()));
    }

    @Test
    public void anUnzipCutShortGoesOnAtTheNextStart() throws Exception
    {
        File map = zip(new File(data(), "map.zip"), "0/", "", "0/package.version", "" + VERSION, "0/roads.dat", "roads");
        Context app = RuntimeEnvironment.getApplication();
        Utils.setConfig(app, "storageDisk", device.storage.getPath());
        Utils.setConfig(app, "unzipFileName", map.getName());
        Utils.setConfig(app, "appVersion", "" + VERSION);
        // The pending unzip resumes at start; the engine then starts on the data and the zip is
        // deleted after extraction.
        startPastSplash();
        waitForEngine("HandleInit(" + data());
        assertEquals("roads", read(new File(data(), "0/roads.dat")));
        assertFalse(map.exists());
    }

    @Test
    public void backDuringTheDownloadAsksToAbort() throws Exception
    {
        serverMap("0/", "", "0/noise.dat", noise(200000));
        device.backend.setRate(20000);
        Synoria synoria = startPastSplash();
        tapDownload(synoria);
        // Back is pressed only once the download runs, so the abort question appears; confirming
        // it finishes the activity.
        waitFor(() -> downloading(synoria), "the download");

        synoria.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("是否终止当前操作?", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(synoria.isFinishing());
    }
}
