/*
 * Checks app classes called on their own, without a running navigator: speech results turned into
 * engine commands, the city list parse and save, the build type read from a package name, the
 * storage volume list, the device id, the telephony binder interface, and recursive folder copy
 * and delete. Each test builds its input, calls the class directly and compares exact results, so
 * the expected strings here pin formats that other code relies on.
 */
package com.synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.iflytek.asr.AsrService.CAsrManager;
import com.iflytek.asr.RecognitionResult;
import com.synoria.call.ITelephony;
import com.synoria.worldlist.cityinfo.CityListInfo;
import com.synoria.worldlist.cityinfo.CityListParser;
import com.synoria.worldlist.cityinfo.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules that the jobs rest on, and the classes that are called as a library. */
public class LibraryTest extends AppTest
{
    private static RecognitionResult result(int confidence, int id, String text)
    {
        // One recognition result with a single slot that carries one text and one id.
        return new RecognitionResult(confidence, Collections.singletonList(
                new RecognitionResult.Slot(new String[] {text}, new int[] {id})));
    }

    @Test
    public void recognitionResultsBecomeTheEngineCommands() throws Exception
    {
        CAsrManager asr = new CAsrManager();
        // Each case pairs the results handed to onResults with the command expected at the end of
        // the engine log. The last case shows a further result appending its own id after another
        // '$', and the empty list still sends a command with confidence 0 and empty text.
        Object[][] cases = {
                {Arrays.asList(result(80, 250000, "回家")), "ProcessXFASRResult(80, 0, 6,250000$6,250000)"},
                {Arrays.asList(result(70, 1200000, "故宫")), "ProcessXFASRResult(70, 0, 3,1200000$3,1200000)"},
                {Arrays.asList(result(60, 0, "天安门")), "ProcessXFASRResult(60, 0, 5,天安门$5,天安门)"},
                {Arrays.asList(result(90, 300001, "放大")), "ProcessXFASRResult(90, 300001, 放大)"},
                {Arrays.asList(), "ProcessXFASRResult(0, 0, )"},
                {Arrays.asList(result(80, 250000, "回家"), result(50, 260000, "去公司")),
                        "ProcessXFASRResult(80, 0, 6,250000$6,250000$6,260000)"}};
        for (Object[] c : cases)
        {
            @SuppressWarnings("unchecked")
            List<RecognitionResult> results = (List<RecognitionResult>) c[0];
            // One manager serves every case; since the check uses endsWith, each case must leave
            // its own command last.
            asr.onResults(results, 0);
            Device.settle(0);
            // The whole log is the failure message, so a mismatch shows everything that was sent.
            assertTrue(engine(), engine().endsWith("zorrogps: " + c[1] + "\n"));
        }
    }

    @Test
    public void cityListIsReadWithItsVersionAndSaved() throws Exception
    {
        // The bundled asset holds six cities; only the first entry carries the list's version, the
        // others return null for it.
        List<CityListInfo> cities = CityListParser.getCityListInfo(new FileInputStream("src/main/assets/city_list/city_list.xml"));
        assertEquals(6, cities.size());
        assertEquals("1", cities.get(0).getXmlVersion());
        assertNull(cities.get(1).getXmlVersion());
        assertEquals("com.synoria.th.chinese", cities.get(1).getPackageName());
        assertEquals(120, cities.get(1).getFileInitSize());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saving a one-element sublist gives a single city element with its id attribute and
        // children in this order, with no whitespace between; parsing those bytes again returns
        // the image, so save and parse agree.
        CityListParser.saveCityToXml(cities.subList(1, 2), saved);
        assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><list><city id=\"101\">"
                + "<image>th.png</image><title>泰国</title><description>曼谷、清迈、普吉岛</description>"
                + "<packageName>com.synoria.th.chinese</packageName><fileInitSize>120</fileInitSize></city></list>",
                saved.toString("UTF-8"));
        assertEquals("th.png", CityListParser.getCityListInfo(new java.io.ByteArrayInputStream(saved.toByteArray())).get(0).getImage());
    }

    @Test
    public void packageNameGivesTheBuildTypeAndItsFolders() throws Exception
    {
        android.app.Activity act = Robolectric.buildActivity(WebpageActivity.class).get();
        // The map code comes from the three-letter part, as com.synoria.fra.sd gets 116 below; an
        // unknown part gives -1.
        assertEquals(116, MapCode.getAPKMapCode("fra"));
        assertEquals(-1, MapCode.getAPKMapCode("xx"));

        // From com.synoria.fra.sd come the SD-card and trial flags, a data folder named with FRA
        // in upper case and a config folder under Android/data; with no data written, getDataState
        // is false.
        AppVersionInfo sd = new AppVersionInfo(act, "com.synoria.fra.sd");
        assertTrue(sd.isCnSdCardVer() && sd.isTrialVer());
        assertEquals(116, sd.getMapCode());
        assertEquals(device.storage + "/synoria_FRA_SD", sd.getDataPath());
        assertEquals(device.storage + "/Android/data/com.synoria.fra.sd", sd.getConfigPath());
        assertFalse(sd.getDataState());
        // data on a disk where the config folder cannot be made: it is made on the primary storage
        new File(device.storage, "synoria_FRA_SD/0").mkdirs();
        write(new File(device.storage, "Android"), "not a folder");
        AppVersionInfo moved = new AppVersionInfo(act, "com.synoria.fra.sd");
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/com.synoria.fra.sd", moved.getConfigPath());
        assertTrue(new File(moved.getConfigPath()).isDirectory());

        AppVersionInfo premium = new AppVersionInfo(act, "com.synoria.th.premium");
        assertFalse(premium.isTrialVer());
        AppVersionInfo viewer = new AppVersionInfo(act, "com.synoria.th.viewer");
        assertTrue(viewer.isGooglePlayVer() && viewer.isWorldListVer());
        AppVersionInfo test = new AppVersionInfo(act, "synoria.test");
        assertEquals(-1, test.getMapCode());
        assertTrue(test.isTrialVer());
        // After setDataPathRoot the data path is the given root plus Android/data and the package
        // name.
        test.setDataPathRoot("/mnt/card");
        assertEquals("/mnt/card/Android/data/synoria.test", test.getDataPath());
    }

    @Test
    public void storageListsInternalVolumesBeforeCards() throws Exception
    {
        File card = folder.newFolder("card");
        // Of the two extra volumes only the mounted one is listed, so count is 2 with the primary
        // storage first.
        Device.mount(card, true, Environment.MEDIA_MOUNTED);
        Device.mount(folder.newFolder("gone"), false, Environment.MEDIA_UNMOUNTED);
        com.synoria.StorageManager.determineStorageOptions(RuntimeEnvironment.getApplication());
        assertEquals(2, com.synoria.StorageManager.count);
        assertEquals(Arrays.asList(device.storage.getPath(), card.getPath()), Arrays.asList(com.synoria.StorageManager.paths));
        assertEquals(Arrays.asList("内置存储卡", "外置存储卡"), Arrays.asList(com.synoria.StorageManager.labels));
        assertEquals("2.0G", com.synoria.StorageManager.sizes[0]);
    }

    @Test
    public void deviceIdIsTheImeiOrElseTheWifiAddress() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("E" + Device.IMEI, Utils.getDeviceID(app));
        set(Utils.class, null, "mDeviceID", null);
        // mDeviceID is cleared by reflection just above so the next call works out the id again;
        // with an IMEI of fifteen ones the id then takes its other form, starting with BCDE.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
        assertTrue(Utils.getDeviceID(app).startsWith("BCDE"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.getMD5(""));
    }

    @Test
    public void telephonyCallsCrossABinderThroughTheProxy() throws Exception
    {
        final boolean[] answered = {false};
        // The stub records answerRingingCall in a one-element array, since the anonymous class can
        // capture only effectively final variables.
        final ITelephony.Stub phone = new ITelephony.Stub()
        {
            public boolean endCall()
            {
                return true;
            }

            public void answerRingingCall()
            {
                answered[0] = true;
            }
        };
        // On the stub itself asInterface finds the local interface and returns the same object,
        // with no proxy.
        assertTrue(ITelephony.Stub.asInterface(phone) == phone);
        // a binder of another process: only transactions cross it
        IBinder remote = new Binder()
        {
            public IInterface queryLocalInterface(String descriptor)
            {
                return null;
            }

            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
            {
                return phone.onTransact(code, data, reply, flags);
            }
        };
        ITelephony proxy = ITelephony.Stub.asInterface(remote);
        assertFalse(proxy == phone);
        assertTrue(proxy.endCall());
        proxy.answerRingingCall();
        assertTrue(answered[0]);
    }

    @Test
    public void foldersAreCopiedAndDeletedWhole() throws Exception
    {
        File from = folder.newFolder("from");
        write(new File(from, "a/b.txt"), "b");
        write(new File(from, "c.txt"), "c");
        File to = new File(folder.getRoot(), "to");
        // A tree with a nested folder is copied, then deleted; deleting the now missing folder
        // again returns false.
        FileUtils.copyDirectiory(from.getPath(), to.getPath());
        assertEquals("b", read(new File(to, "a/b.txt")));
        assertEquals("c", read(new File(to, "c.txt")));
        assertTrue(FileUtils.deleteDirectory(to.getPath()));
        assertFalse(to.exists());
        assertFalse(FileUtils.deleteDirectory(to.getPath()));
    }
}
