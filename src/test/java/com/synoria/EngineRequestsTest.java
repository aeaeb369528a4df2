/*
 * Starts the navigator activity and calls CTopWnd's Java methods the way the engine would. Each
 * test then checks the Android side (toasts, dialogs, notifications, started services and
 * activities, stored configuration) and the engine side, read as the text of the engine's printed
 * calls. Each test gets a fresh Device and backend from AppTest. MAP is the world-list map
 * package; travellerNavigator opens the build on its own data instead.
 */
package com.synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.synoria.billing.BillingStandIn;
import com.synoria.call.CallService;
import com.synoria.update.UpdateService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** What the engine asks of Synoria, and the navigator's life. */
public class EngineRequestsTest extends AppTest
{
    private static final String MAP = "com.synoria.th.chinese";
    /**
     * Milliseconds per day, 86 400 000; the long literal keeps products such as 400 * DAY = 34 560
     * 000 000 from overflowing int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void toastAndDialogRequestsShowAndTheDialogReleasesTheEngine() throws Exception
    {
        final CTopWnd wnd = navigator(MAP).m_wTopWnd;
        wnd.JavaShowToast("前方路口右转");
        // Running the looper once lets the handler show the toast.
        Device.settle(0);
        assertEquals("前方路口右转", ShadowToast.getTextOfLatestToast());

        // A separate thread plays the engine, because JavaShowDialog blocks until the dialog
        // closes; on the test thread, which runs the main looper, it would never return.
        Thread engine = new Thread(() -> wnd.JavaShowDialog("提示", "到达目的地", true, 0));
        engine.start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "到达目的地".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), "the dialog");
        // Still alive while the dialog shows, which proves the caller waits.
        assertTrue(engine.isAlive());
        // The negative button also releases the waiting thread.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        engine.join(2000);
        assertFalse(engine.isAlive());
    }

    @Test
    public void updateCheckDownloadsTheNewAppWithItsNotificationAndInstallsIt() throws Exception
    {
        // 7 characters × 8000 = 56 000 bytes of apk.
        String apk = "new app".repeat(8000);
        write(new File(device.backendFolder, "apk/synoria_my_chinese_3.apk"), apk);
        device.backend.setRate(28000);
        // The text file beside the apk becomes the new-version dialog's message.
        write(new File(device.backendFolder, "apk/synoria_my_chinese_3.apk.txt"), "新版本说明");
        Synoria synoria = travellerNavigator();
        synoria.m_wTopWnd.JavaCheckUpdate();
        waitFor(() -> "新版本说明".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())),
                "the new version dialog");

        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Device.settle(0);
        // the device delivers the start request to the bound service
        UpdateService service = get(synoria, "myService");
        // startedService finds the request the app sent, and the test hands it to the service by
        // hand.
        service.onStartCommand(startedService(UpdateService.ACTION_START_UPDATE), 0, 1);
        NotificationManager nm = (NotificationManager) synoria.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(0) != null, "the download's notification");
        waitFor(() -> shadowOf(synoria).peekNextStartedActivity() != null, "the install");
        Intent install = shadowOf(synoria).getNextStartedActivity();
        // The install runs on the downloaded file, whose content must equal the apk; notification
        // 0 is gone by then.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, read(new File(install.getData().getPath())));
        assertEquals(null, shadowOf(nm).getNotification(0));
    }

    @Test
    public void voiceRequestsRunThroughTheRecognizerAndEndAtTheEngine() throws Exception
    {
        CTopWnd wnd = navigator(MAP).m_wTopWnd;
        // A dictionary type other than -1 makes listening start once the load is done, which the
        // engine sees as NotifyAvailable.
        wnd.JavaInitAsr("/asr", 1);
        waitForEngine("NotifyAvailable()");
        wnd.JavaPauseAsr();
        // Pausing ends with a result of confidence 0, id 0 and empty text, after NotifyProcessing.
        waitForEngine("ProcessXFASRResult(0, 0, )");
        assertTrue(engine().contains("NotifyProcessing()"));
        wnd.JavaUninitAsr();
        Device.settle(0);
        // unloaded: resuming starts nothing
        String before = engine();
        // The engine's text is compared before and after 700 ms of looper time.
        wnd.ResumeAsr();
        Device.settle(700);
        assertEquals(before, engine());
    }

    @Test
    public void buyingEndsUnpaidUnlessTheStandInIsToldToPay() throws Exception
    {
        CTopWnd wnd = navigator(MAP).m_wTopWnd;
        // Unpaid, both channel 1 with a fee and channel 2 with a null fee end with result code 4,
        // and no sale days are stored.
        wnd.JavaBuy(1, 1, "10.00");
        waitForEngine("OnBuyPremiumResult(4, 1)");
        wnd.JavaBuy(2, 2, null);
        waitForEngine("OnBuyPremiumResult(4, 2)");
        assertEquals(0, wnd.JavaGetBrokenSaleDays(0));

        BillingStandIn.answerPaidForTest(true);
        // Paid, product 4 stores 365 days under category 1, and product 3 marks category 0
        // perpetually paid; both end with result code 0.
        wnd.JavaBuy(4, 1, "30.00");
        waitForEngine("OnBuyPremiumResult(0, 4)");
        assertEquals(365, wnd.JavaGetBrokenSaleDays(1));
        wnd.JavaBuy(3, 1, "98.00");
        waitForEngine("OnBuyPremiumResult(0, 3)");
        assertEquals("true", Utils.getConfig(RuntimeEnvironment.getApplication(), "perpetualPaid0"));
    }

    @Test
    public void trialExpiryComesFromTheExpiryServerAndStaysAcrossARestart() throws Exception
    {
        // begun offline: the traffic option days ago, navigation on a GPS fix dated 400 days ahead
        Device.wifi(false);
        // Mobile data is off as well, so no network of any kind is connected.
        Device.network(ConnectivityManager.TYPE_MOBILE, false);
        long before = System.currentTimeMillis();
        Synoria offline = navigator(MAP);
        offline.m_wTopWnd.JavaStoreExpireDate(1, before + 5 * DAY);
        LocationManager lm = (LocationManager) offline.getSystemService(Context.LOCATION_SERVICE);
        long t = before + 400 * DAY;
        simulate(lm, fix(LocationManager.GPS_PROVIDER, 13.70, t));
        // The engine receives the first fix's time plus 666.
        waitForEngine("SetGPSData(1, " + (t + 666) + ", ");
        simulate(lm, fix(LocationManager.GPS_PROVIDER, 13.71, t + 1000));
        // The second fix, a second later, makes the trial for option 0 start.
        waitFor(() -> offline.m_wTopWnd.JavaHasExpireDate(0), "the trial's start");

        // online, the expiry server keeps the earlier expiry and caps the later one at the trial's days
        Device.wifi(true);
        CTopWnd wnd = navigator(MAP).m_wTopWnd;
        // The setting reading "false" is the sign that the server's answer has been applied.
        waitFor(() -> "false".equals(Utils.getConfig(RuntimeEnvironment.getApplication(), "expiresfromserver")), "the expiry");
        long expiry = wnd.JavaGetExpireValue(0);
        // The expiry lies 30 days after a moment during the test, not 30 days after the fix dated
        // 400 days ahead.
        assertTrue(expiry >= before + 30 * DAY && expiry <= System.currentTimeMillis() + 30 * DAY);
        assertEquals(before + 5 * DAY, wnd.JavaGetExpireValue(1));

        CTopWnd restarted = navigator(MAP).m_wTopWnd;
        Device.settle(200);
        // After a restart the stored expiry is unchanged, and the backend's log of that request
        // holds a single line, so the restarted navigator did not ask again.
        assertEquals(expiry, restarted.JavaGetExpireValue(0));
        File asked = new File(device.backendFolder, "received/appexpire!CheckOptionExpired.txt");
        assertEquals(1, Files.readAllLines(asked.toPath()).size());
    }

    /** The Chinese traveller build on its own data, past the world splash. */
    private Synoria travellerNavigator() throws Exception
    {
        // The traveller build's data sits directly under PKG/0, and the activity starts without an
        // intent.
        write(new File(device.storage, "Android/data/" + PKG + "/0/package.version"), "" + VERSION);
        Synoria synoria = start(Synoria.class, null).get();
        ((Button) synoria.findViewById(com.synoria.my.chinese.R.id.button2)).performClick();
        Device.settle(0);
        return synoria;
    }

    @Test
    public void callServiceRunsInTheForegroundAndReportsACallToTheEngine() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The phone is off-hook before the navigator starts, so the call is already active when
        // the service reports it.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Synoria synoria = travellerNavigator();
        waitForEngine("OnPhoneStateChange(1)");
        assertTrue(engine().contains("SetCallState(1)"));

        CallService service = get(synoria, "mCallService");
        // The service runs in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // registered again after an unregistration: the call is reported and calls are heard again
        service.unRegistStatusListener();
        // A one-element array lets the lambda store the status it hears.
        int[] heard = {0};
        service.registStatusListener(status -> heard[0] = status);
        assertEquals(1, heard[0]);
        // A ringing call with a number makes that number available from the service.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        assertEquals("10086", service.getPhoneNumber());
        // The stop action ends both the foreground state and the service.
        service.onStartCommand(new Intent(CallService.STOP_ACTION), 0, 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rotationPauseAndResumeReachTheEngine() throws Exception
    {
        write(new File(device.storage, "Android/data/" + PKG + "/0/package.version"), "" + VERSION);
        ActivityController<Synoria> controller = start(Synoria.class, null);
        ((Button) controller.get().findViewById(com.synoria.my.chinese.R.id.button2)).performClick();
        Device.settle(0);
        // Auto-rotation is switched on in the system settings before the device turns.
        Settings.System.putInt(controller.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

        RuntimeEnvironment.setQualifiers("+land");
        // The landscape qualifier plus a configuration change makes the engine receive orientation
        // 1 and a screen size of 470 × 320.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertTrue(engine(), engine().contains("RoateScreen(1)"));
        assertTrue(engine().contains("SetScreenSize(470, 320)"));

        // Pausing hides the view from the engine, tells it of the pause and sends the pause action
        // to the call service; resuming must come later in the engine's text.
        controller.pause();
        assertTrue(engine().contains("HandleVisible(0)") && engine().contains("OnJavaPause()"));
        assertTrue(startedService(CallService.ONPAUSE_ACTION) != null);
        controller.resume();
        assertTrue(engine().lastIndexOf("OnJavaResume()") > engine().indexOf("OnJavaPause()"));
    }

    @Test
    public void ttsChoosesAnInstalledVoiceSpeaksAndReportsTheEnd() throws Exception
    {
        // The session file is written under the data directory's data folder, which must exist
        // first.
        new File(Environment.getDataDirectory(), "data").mkdirs();
        // Two empty voice files; the path given to JavaTTSInit is their tts folder plus "/", and
        // the session must name tts/TTS/data as its data path.
        File voices = new File(folder.getRoot(), "tts/TTS/data");
        write(new File(voices, "Kate_gb.dat"), "");
        write(new File(voices, "Zed.dat"), "");
        CTopWnd wnd = navigator(MAP).m_wTopWnd;

        wnd.JavaTTSInit(voices.getParentFile().getParent() + "/", PKG, "");
        File session = new File(Environment.getDataDirectory(), "data/" + PKG + "/default.session");
        assertTrue(read(session), read(session).contains("\"DataPath\" = \"" + voices.getPath() + "\""));

        // A lower-case request finds the voice file whose name differs only in case, and the log
        // shows the voice and its language.
        assertTrue(wnd.JavaTTSLoadSpeaker("kate_gb"));
        assertTrue(logs().contains("voice Kate"));
        assertTrue(logs().contains("language en-GB"));
        // an installed voice of no known language speaks as Allison
        assertTrue(wnd.JavaTTSLoadSpeaker("Zed"));
        assertTrue(logs().contains("voice Allison"));
        // A voice without a file fails to load.
        assertFalse(wnd.JavaTTSLoadSpeaker("Simon"));

        // Speaks once with isVRText 1 and once with 0; by the time the speech engine is unloaded,
        // only one end report has reached the engine.
        wnd.JavaTTSSpeak("前方路口右转", 1);
        wnd.JavaTTSSpeak("前方路口右转", 0);
        waitForEngine("OnTTSFinish()");
        wnd.JavaTTSUnInit();
        assertEquals(engine().indexOf("OnTTSFinish()"), engine().lastIndexOf("OnTTSFinish()"));
    }

    private static String logs()
    {
        // Collects the messages logged under the "LTTSWrapper" tag, one per line.
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LTTSWrapper"))
            all.append(item.msg).append('\n');
        return all.toString();
    }
}
