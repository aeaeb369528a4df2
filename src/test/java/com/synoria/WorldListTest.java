/*
 * Runs MainActivity's world map list against the bundled city list assets and a backend serving
 * map zips, list updates and app files. It follows map rows through the guide, the sectioned list,
 * download with pause, resume, retry and failure, unzip, delete and the hand-off to the Synoria
 * navigator. Row state is read from the activity's private mCityItemInfos through get, so
 * assertions see the model rather than drawn views. Tests seed partial or finished downloads
 * before the list starts. They use the config keys <package>_version, _progress and _size plus
 * storageDisk, and map folders under Android/data/PKG/<package> on the storage.
 */
package com.synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.synoria.my.chinese.R;
import com.synoria.worldlist.GuideActivity;
import com.synoria.worldlist.MainActivity;
import com.synoria.worldlist.cityinfo.CityItemInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The world map list. */
public class WorldListTest extends AppTest
{
    /**
     * The map package whose row is titled 泰国 in the bundled list, and the one most tests download.
     */
    private static final String TH = "com.synoria.th.chinese";

    private static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The list, past its guide. */
    private static MainActivity list()
    {
        // Storing the current VERSION as guideversion skips the guide. Without it MainActivity
        // finishes at once and starts GuideActivity, as the guide test shows.
        Utils.setConfig(app(), "guideversion", "" + VERSION);
        return start(MainActivity.class, null).get();
    }

    private static List<CityItemInfo> rows(MainActivity list) throws Exception
    {
        // get reads the private field by name, so the rows seen here include the section headers.
        return get(list, "mCityItemInfos");
    }

    private static List<String> titles(MainActivity list) throws Exception
    {
        List<String> titles = new ArrayList<String>();
        for (CityItemInfo row : rows(list))
            titles.add(row.getTitle());
        return titles;
    }

    private static CityItemInfo row(MainActivity list, String title) throws Exception
    {
        for (CityItemInfo row : rows(list))
            if (row.getTitle().equals(title))
                return row;
        // Returns null for a title not in the list. Callers then fail on getState.
        return null;
    }

    private static void tap(MainActivity list, String title, boolean longTap) throws Exception
    {
        ListView lv = (ListView) list.findViewById(R.id.worldMapListView);
        // The title's index is used as the adapter position, which holds because the adapter shows
        // mCityItemInfos in order, headers included. An unknown title gives -1.
        int position = titles(list).indexOf(title);
        View view = lv.getAdapter().getView(position, null, lv);
        if (longTap)
            lv.getOnItemLongClickListener().onItemLongClick(lv, view, position, position);
        else
            lv.performItemClick(view, position, position);
        // Every tap ends with Device.settle(0), so callers read row states only after it has
        // returned.
        Device.settle(0);
    }

    private File mapFolder(String pkg)
    {
        // For TH this is <storage>/Android/data/<PKG>/com.synoria.th.chinese.
        return new File(device.storage, "Android/data/" + PKG + "/" + pkg);
    }

    private void serverMap(String pkg, String... entries) throws Exception
    {
        // The zip is named from the package. com.synoria.th.chinese becomes synoria_th_chinese, so
        // the file is map/synoria_th_chinese_<VERSION>.zip. Entries come as name/content pairs,
        // and a name ending in "/" with empty content is a folder.
        zip(new File(device.backendFolder, "map/" + pkg.replace("com.", "").replace(".", "_") + "_" + VERSION + ".zip"), entries);
    }

    @Test
    public void guideShowsOnceAVersionAndItsButtonOrBackOpenTheList() throws Exception
    {
        MainActivity first = start(MainActivity.class, null).get();
        // With no stored guideversion the list closes straight away and hands over to the guide.
        assertTrue(first.isFinishing());
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        GuideActivity guide = start(GuideActivity.class, guideIntent).get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        ViewGroup dots = (ViewGroup) guide.findViewById(R.id.guide_point_ll);
        assertEquals(4, dots.getChildCount());
        // Jumping to the last page without animation and settling lets the guide redraw its dots.
        // Dot 3 becomes green and dot 0 gray.
        pager.setCurrentItem(3, false);
        Device.settle(0);
        assertEquals(R.drawable.green_point, shadowOf(dots.getChildAt(3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.gray_point, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        // The button finishes the guide and starts the list.
        guide.findViewById(R.id.imageButton1).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        GuideActivity again = start(GuideActivity.class, guideIntent).get();
        // The back key also closes the guide. The guide has stored the version, so the next start
        // below keeps the list open.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        // the next start of this version shows the list
        assertFalse(start(MainActivity.class, null).get().isFinishing());
    }

    @Test
    public void listComesFromTheBundledAssetsInSectionsAndReportsTheStart() throws Exception
    {
        MainActivity list = list();
        // The rows hold a header for downloaded maps with a placeholder row while none exist, then
        // a header for the rest. Continent headers follow, each with its countries.
        assertEquals("[已下载, 尚未下载任何地图, 未下载, 亚洲, 泰国, 新加坡, 欧洲, 法国, 意大利]", titles(list).toString());
        // Starting the list copies the bundled images into listcontent/images under the external
        // files folder.
        assertTrue(new File(list.getExternalFilesDir(null), "listcontent/images/th.png").isFile());
        // 120 << 20 is 120 × 1,048,576 = 125,829,120, so the row's size is held in bytes.
        assertEquals(120 << 20, row(list, "泰国").getMapSize());
        File record = new File(device.backendFolder, "received/appdownload!recordOpenOperation.txt");
        // The start is reported to the server in the background. The recorded body carries the
        // device id and type "0".
        waitFor(() -> record.isFile(), "the open record");
        assertTrue(read(record).contains("\"deviceid\":\"E" + Device.IMEI + "\""));
        assertTrue(read(record).contains("\"type\":\"0\""));
    }

    @Test
    public void aNewerListOnTheServerIsTakenAtTheNextStart() throws Exception
    {
        // The bundled list is read from the source tree, its version raised from 1 to 2 and a new
        // city appended before the closing tag.
        String bundled = new String(java.nio.file.Files.readAllBytes(new File("src/main/assets/city_list/city_list.xml").toPath()), "UTF-8");
        write(new File(device.backendFolder, "CityList/city_list.xml"), bundled.replace("version=\"1\"", "version=\"2\"")
                .replace("</CityList>", "<city id=\"103\"><image>vn.png</image><title>越南</title><description>河内</description>"
                        + "<packageName>com.synoria.vn.chinese</packageName><fileInitSize>50</fileInitSize>"
                        + "<imgUrl>http://webservice.cityguide.example/CityList/images/vn.png</imgUrl></city></CityList>"));
        write(new File(device.backendFolder, "CityList/images/vn.png"), "png");
        MainActivity list = list();
        // The newer list is only saved into listnew. The running list must not change yet.
        waitFor(() -> new File(list.getExternalFilesDir(null), "listnew/city_list.xml").isFile(), "the new list");
        assertFalse(titles(list).contains("越南"));

        // The next start takes the saved list, shows the new city and copies its image into
        // listcontent/images.
        MainActivity next = list();
        assertTrue(titles(next).contains("越南"));
        assertEquals("png", read(new File(next.getExternalFilesDir(null), "listcontent/images/vn.png")));
    }

    @Test
    public void aMapDownloadsWithItsNotificationUnzipsAndOpensInTheNavigator() throws Exception
    {
        // The zip carries a package.version, roads data and a delete.list naming "old". The file
        // made just below must therefore be removed during install.
        serverMap(TH, "0/", "", "0/package.version", "" + VERSION, "delete.list", "old\n", "0/roads.dat", "roads");
        write(new File(mapFolder(TH), "old"), "old");
        MainActivity list = list();
        tap(list, "泰国", false);
        waitFor(() -> row(list, "泰国").getState() == CityItemInfo.STATE_READYTOOPEN, "the map to be ready");

        // The finished map moves under the downloaded header and the placeholder row disappears.
        assertEquals("[已下载, 泰国, 未下载, 亚洲, 新加坡, 欧洲, 法国, 意大利]", titles(list).toString());
        assertEquals("roads", read(new File(mapFolder(TH), "0/roads.dat")));
        assertFalse(new File(mapFolder(TH), "old").exists());
        // The stored map version matches the package.version inside the zip.
        assertEquals(VERSION, Utils.GetMapVersion(list, TH));
        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(100));
        assertEquals("泰国地图下载完成", ShadowToast.getTextOfLatestToast());

        // Tapping a ready row opens the navigator in worldlist mode instead of downloading again.
        tap(list, "泰国", false);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Synoria.class.getName(), open.getComponent().getClassName());
        assertEquals("worldlist", open.getStringExtra("startMode"));
        start(Synoria.class, open);
        // Waits until the engine's init is called with this map folder's path.
        waitForEngine("HandleInit(" + mapFolder(TH));
    }

    @Test
    public void withoutWifiADownloadAsksAndASecondDiskIsOffered() throws Exception
    {
        File second = folder.newFolder("second");
        Device.mount(second, true, android.os.Environment.MEDIA_MOUNTED);
        serverMap(TH, "0/", "", "0/package.version", "" + VERSION);
        // Without wifi the first tap asks before using mobile data. Accepting it leads to a disk
        // choice, because a second mounted disk exists.
        Device.wifi(false);
        MainActivity list = list();
        tap(list, "泰国", false);
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("当前不是Wi-Fi网络"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        AlertDialog disks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, disks.getListView().getCount());
        shadowOf(disks).clickOnItem(1);
        click(disks, AlertDialog.BUTTON_POSITIVE);
        // asked again for the chosen disk
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> row(list, "泰国").getState() == CityItemInfo.STATE_READYTOOPEN, "the map to be ready");
        // The map lands on the second disk, under the same relative path as on the main storage.
        assertTrue(new File(second, "Android/data/" + PKG + "/" + TH + "/0/package.version").isFile());
    }

    @Test
    public void aDownloadPausesResumesAndIsCancelled() throws Exception
    {
        String big = noise(1200000);
        serverMap(TH, "0/", "", "0/package.version", "" + VERSION, "0/big.dat", big);
        // The server is throttled so the 1,200,000-byte download is still running when the second
        // tap comes.
        device.backend.setRate(200000);
        MainActivity list = list();
        tap(list, "泰国", false);
        waitFor(() -> row(list, "泰国").getProgress() > 0, "some progress");
        // The download thread is taken from the queue before pausing so the test can wait for it
        // to stop.
        Thread download = get(get(list, "mDownloadQueue"), "mDownloadThread");
        tap(list, "泰国", false);
        assertEquals(CityItemInfo.STATE_DOWNLOADPAUSED, row(list, "泰国").getState());
        download.join(5000);
        Device.settle(0);
        // After the thread stops, the bytes received so far are kept in the <package>_progress
        // config.
        assertTrue(Integer.parseInt(Utils.getConfig(list, TH + "_progress")) > 0);

        device.backend.setRate(0);
        tap(list, "泰国", false);
        waitFor(() -> row(list, "泰国").getState() == CityItemInfo.STATE_READYTOOPEN, "the map to be ready");
        // The resumed file must match byte for byte, so the kept part and the rest were joined at
        // the right offset.
        assertEquals(big, read(new File(mapFolder(TH), "0/big.dat")));

        // a ready map is deleted by a long tap
        tap(list, "泰国", true);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the delete removes the whole map folder. The row returns to its place under
        // Asia, and the placeholder row comes back.
        waitFor(() -> !mapFolder(TH).exists(), "the map to be deleted");
        assertEquals(CityItemInfo.STATE_NODOWNLOAD, row(list, "泰国").getState());
        assertEquals("[已下载, 尚未下载任何地图, 未下载, 亚洲, 泰国, 新加坡, 欧洲, 法国, 意大利]", titles(list).toString());
    }

    @Test
    public void aResumeThatGetsTheWholeFileStartsItOver() throws Exception
    {
        serverMap(TH, "0/", "", "0/package.version", "" + VERSION, "0/roads.dat", "roads");
        // A 4-byte partial file named <name>_<VERSION>_<VERSION>.zip matches the stored progress
        // of 4.
        write(new File(mapFolder(TH), "synoria_th_chinese_" + VERSION + "_" + VERSION + ".zip"), "part");
        Utils.setConfig(app(), TH + "_version", "" + VERSION);
        Utils.setConfig(app(), TH + "_progress", "4");
        Utils.setConfig(app(), "storageDisk", device.storage.getPath());
        // The server now sends the whole file even when asked for a range. Appending it would
        // corrupt the zip, so the download must start over.
        device.backend.ignoreRanges(true);
        MainActivity list = list();
        tap(list, "泰国", false);
        waitFor(() -> row(list, "泰国").getState() == CityItemInfo.STATE_READYTOOPEN, "the map to be ready");
        assertEquals("roads", read(new File(mapFolder(TH), "0/roads.dat")));
    }

    @Test
    public void aFailingDownloadIsRetriedThenPausedAndLosingWifiPausesAll() throws Exception
    {
        serverMap(TH, "0/", "");
        // a kept progress beyond the end of the file: every request fails
        write(new File(mapFolder(TH), "synoria_th_chinese_" + VERSION + "_" + VERSION + ".zip"), "part");
        Utils.setConfig(app(), TH + "_version", "" + VERSION);
        // The stored progress and size make the row start in the paused state.
        Utils.setConfig(app(), TH + "_progress", "100000");
        Utils.setConfig(app(), TH + "_size", "100000");
        Utils.setConfig(app(), "storageDisk", device.storage.getPath());
        MainActivity list = list();
        assertEquals(CityItemInfo.STATE_DOWNLOADPAUSED, row(list, "泰国").getState());
        tap(list, "泰国", false);
        // Every retry fails, so the row ends as failed and the pause toast is shown.
        waitFor(() -> row(list, "泰国").getState() == CityItemInfo.STATE_DOWNLOADFAILED, "the retries to end");
        assertEquals("泰国地图下载出错,已暂停", ShadowToast.getTextOfLatestToast());

        serverMap("com.synoria.sg.chinese", "0/", "", "0/big.dat", noise(100000));
        // A slow server keeps the second download running while wifi is lost.
        device.backend.setRate(5000);
        tap(list, "新加坡", false);
        waitFor(() -> row(list, "新加坡").getState() == CityItemInfo.STATE_DOWNLOADING, "the download");
        Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        lost.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, false));
        // A wifi NETWORK_STATE_CHANGED broadcast carrying a DISCONNECTED NetworkInfo stops the
        // running download with the network toast.
        app().sendBroadcast(lost);
        Device.settle(0);
        assertEquals(CityItemInfo.STATE_DOWNLOADFAILED, row(list, "新加坡").getState());
        assertEquals("网络连接断开，下载暂停", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowStatesComeFromTheStoredMapVersionAndProgress() throws Exception
    {
        Utils.setConfig(app(), "storageDisk", device.storage.getPath());
        write(new File(mapFolder(TH), "0/package.version"), "" + VERSION);
        // The map states come from these files. A current version is ready, an older one needs an
        // update, and an empty file counts as not downloaded.
        write(new File(mapFolder("com.synoria.sg.chinese"), "0/package.version"), "" + (VERSION - 1));
        write(new File(mapFolder("com.synoria.it.chinese"), "0/package.version"), "");
        Utils.setConfig(app(), "com.synoria.fra.chinese_version", "" + VERSION);
        // A version with progress and size but no map folder makes the row a paused download.
        Utils.setConfig(app(), "com.synoria.fra.chinese_progress", "1048576");
        Utils.setConfig(app(), "com.synoria.fra.chinese_size", "4194304");
        MainActivity list = list();

        assertEquals("[已下载, 泰国, 新加坡, 未下载, 亚洲, 欧洲, 法国, 意大利]", titles(list).toString());
        assertEquals(CityItemInfo.STATE_READYTOOPEN, row(list, "泰国").getState());
        assertEquals(CityItemInfo.STATE_NEEDUPDATEMAP, row(list, "新加坡").getState());
        assertEquals(CityItemInfo.STATE_DOWNLOADPAUSED, row(list, "法国").getState());
        assertEquals(CityItemInfo.STATE_NODOWNLOAD, row(list, "意大利").getState());
        ListView lv = (ListView) list.findViewById(R.id.worldMapListView);
        View sg = lv.getAdapter().getView(titles(list).indexOf("新加坡"), null, lv);
        assertEquals("离线地图需要更新，点击更新", ((android.widget.TextView) sg.findViewById(R.id.downloadDescription)).getText().toString());
        View fra = lv.getAdapter().getView(titles(list).indexOf("法国"), null, lv);
        // The expected texts equal dividing by 1,024,000 and cutting to two decimals: 1,048,576
        // gives 1.024, shown as 1.02, and 4,194,304 gives 4.096, shown as 4.09.
        assertEquals("已暂停 1.02 MB / 4.09 MB", ((android.widget.TextView) fra.findViewById(R.id.downloadStateText)).getText().toString());

        // a deleted map goes back among the others by its id
        tap(list, "泰国", true);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The deleted map goes back under Asia by its id, ahead of Singapore.
        assertEquals("[已下载, 新加坡, 未下载, 亚洲, 泰国, 欧洲, 法国, 意大利]", titles(list).toString());
    }

    @Test
    public void aMapThatNeedsANewAppDownloadsAndInstallsTheApp() throws Exception
    {
        // With apk files for both the map's package and the app's package on the server, tapping
        // the row asks for a newer program before any map is downloaded.
        write(new File(device.backendFolder, "apk/synoria_th_chinese_3.apk"), "th");
        write(new File(device.backendFolder, "apk/synoria_my_chinese_3.apk"), "new app");
        Utils.setConfig(app(), "storageDisk", device.storage.getPath());
        MainActivity list = list();
        tap(list, "泰国", false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the new app question");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("需要最新版本程序才能下载该地图"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, "the install");
        Intent install = shadowOf(list).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Accepting downloads the app's own apk, not the map's, and starts its install.
        assertEquals("new app", read(new File(install.getData().getPath())));
    }
}
