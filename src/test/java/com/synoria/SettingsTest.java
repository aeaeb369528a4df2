/*
 * Opens the world list's settings screens under Robolectric and checks what each one does. It
 * covers the intents the rows start, the feedback and join forms' validation toasts and
 * submissions, and the update check's download and install. It also covers WebpageActivity's back
 * key. Submissions reach a backend that records request bodies under received/ in
 * device.backendFolder and answers from files the tests write there. Asynchronous answers are
 * awaited with waitFor on the activity finishing, a toast appearing or an activity being started.
 */
package com.synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synoria.my.chinese.R;
import com.synoria.update.UpdateService;
import com.synoria.worldlist.setting.FeedbackActivity;
import com.synoria.worldlist.setting.MyAttendInfoActivity;
import com.synoria.worldlist.setting.SettingMainActivity;
import com.synoria.worldlist.setting.SynoriaActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The world list's settings, its forms and the web page. */
public class SettingsTest extends AppTest
{
    private static Intent started(android.app.Activity activity)
    {
        // Robolectric's getNextStartedActivity removes the intent it returns. Each call therefore
        // reads the intent of the click just made, and later calls see later intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void choose(SettingMainActivity settings, int item)
    {
        ListView lv = (ListView) settings.findViewById(R.id.setting_main_listview);
        // performItemClick needs a row view, so one is built from the adapter without a recycled
        // view. The position doubles as the row id.
        lv.performItemClick(lv.getAdapter().getView(item, null, lv), item, item);
    }

    @Test
    public void settingsListOpensItsPages() throws Exception
    {
        SettingMainActivity settings = start(SettingMainActivity.class, null).get();
        // Seven rows in all. This test covers rows 0 to 4, and the tests below cover row 5
        // (joining) and row 6 (update check).
        assertEquals(7, ((ListView) settings.findViewById(R.id.setting_main_listview)).getAdapter().getCount());
        choose(settings, 0);
        Intent about = started(settings);
        assertEquals(WebpageActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("http://service.example/appAbout/about.jsp", about.getStringExtra("url"));
        choose(settings, 1);
        // Row 1 starts a chooser. The share intent itself sits inside it under EXTRA_INTENT.
        Intent share = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        choose(settings, 2);
        // Row 2 shows a dialog of stores. Picking item 3 first shows a toast saying that store app
        // is missing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("您尚未安装应用宝，请点击下载安装应用宝", ShadowToast.getTextOfLatestToast());
        // The intent then started carries the StoreUrl entry at the same index as its data.
        assertEquals(SettingMainActivity.StoreUrl[3], started(settings).getDataString());
        choose(settings, 3);
        // Row 3 opens its page as intent data rather than through WebpageActivity's url extra.
        assertEquals("http://service.example/AppRecommend/recommend.jsp", started(settings).getDataString());
        choose(settings, 4);
        assertEquals(FeedbackActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    public void feedbackFollowsItsRulesAndIsSent() throws Exception
    {
        FeedbackActivity feedback = start(FeedbackActivity.class, null).get();
        EditText content = (EditText) feedback.findViewById(R.id.feedback_content);
        EditText contact = (EditText) feedback.findViewById(R.id.feedback_emails);
        // Each rule gives content, contact and the expected toast. 501 characters is one past the
        // 500 the content message states, and 101 characters are refused for the contact.
        String[][] rules = {
                {"", "a@b.c", "请输入反馈信息！"},
                {"地图很好", "", "请输入您的联系方式！"},
                {"x".repeat(501), "a@b.c", "内容为500字符以内！"},
                {"地图很好", "x".repeat(101), "联系方式字符过长！"}};
        // Only one field breaks a rule in each row, so the toast shows which check caught it. The
        // empty content is caught even with a valid contact.
        for (String[] rule : rules)
        {
            content.setText(rule[0]);
            contact.setText(rule[1]);
            assertFalse(feedback.validate());
            assertEquals(rule[2], ShadowToast.getTextOfLatestToast());
        }

        content.setText("地图很好");
        contact.setText("a@b.c");
        // The submit button runs validation and then the request. The activity finishes only after
        // the server's answer, which is why the test waits for isFinishing.
        feedback.findViewById(R.id.feedback_submit_Button).performClick();
        waitFor(() -> feedback.isFinishing(), "the answer");
        assertEquals("提交成功，谢谢反馈！", ShadowToast.getTextOfLatestToast());
        String sent = read(new File(device.backendFolder, "received/feedback.txt"));
        // The body was stored as JSON, so the form's values are looked for under their content and
        // email keys.
        assertTrue(sent.contains("\"content\":\"地图很好\"") && sent.contains("\"email\":\"a@b.c\""));
    }

    @Test
    public void joiningFollowsItsRulesAndTheSettingsThenShowTheEntry() throws Exception
    {
        SettingMainActivity settings = start(SettingMainActivity.class, null).get();
        // Row 5 first asks the server whether this device has joined. The answer comes later, so
        // peekNextStartedActivity waits without taking the intent from the queue.
        choose(settings, 5);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, "the join form");
        Intent form = started(settings);
        assertEquals(SynoriaActivity.class.getName(), form.getComponent().getClassName());
        // With no entry yet the join form opens, carrying the device id the submission will use.
        assertEquals("E" + Device.IMEI, form.getStringExtra("deviceid"));

        SynoriaActivity join = start(SynoriaActivity.class, form).get();
        EditText name = (EditText) join.findViewById(R.id.attendUserName);
        EditText place = (EditText) join.findViewById(R.id.attendLocation);
        // The empty form names the missing location before the missing name, so the location is
        // checked first.
        assertFalse(join.validate());
        assertEquals("请输入你所在区域", ShadowToast.getTextOfLatestToast());
        place.setText("北京");
        assertFalse(join.validate());
        assertEquals("请输入你的名字", ShadowToast.getTextOfLatestToast());
        name.setText("x".repeat(101));
        assertFalse(join.validate());
        assertEquals("您输入的字符太长", ShadowToast.getTextOfLatestToast());
        name.setText("小明");
        // A valid submission shows the success toast, finishes the form and starts the page
        // showing this device's entry.
        join.findViewById(R.id.attendTheActivity).performClick();
        waitFor(() -> join.isFinishing(), "the answer");
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Intent mine = started(join);
        assertEquals(MyAttendInfoActivity.class.getName(), mine.getComponent().getClassName());

        // asked again, the server knows this device: the settings show its entry
        choose(settings, 5);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, "the entry");
        // The same row now leads straight to the entry page, started here with the intent the
        // settings produced.
        MyAttendInfoActivity entry = start(MyAttendInfoActivity.class, started(settings)).get();
        assertEquals("小明", ((TextView) entry.findViewById(R.id.text1)).getText().toString());
        assertEquals("北京", ((TextView) entry.findViewById(R.id.text2)).getText().toString());
        assertEquals("无", ((TextView) entry.findViewById(R.id.text3)).getText().toString());
        // a second entry of this device is refused
        SynoriaActivity again = start(SynoriaActivity.class, form).get();
        ((EditText) again.findViewById(R.id.attendUserName)).setText("小红");
        ((EditText) again.findViewById(R.id.attendLocation)).setText("上海");
        again.findViewById(R.id.attendTheActivity).performClick();
        // A second form for the same device is refused with the failure toast. Only the toast is
        // awaited, since the activity is not expected to finish.
        waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()), "the refusal");
    }

    @Test
    public void checkUpdateFindsTheNewAppDownloadsAndInstallsIt() throws Exception
    {
        write(new File(device.backendFolder, "apk/synoria_my_chinese_3.apk"), "new app");
        // The .txt beside the apk holds the release notes, and "|" separates their lines. "更快|更准"
        // is shown as "更快\n更准".
        write(new File(device.backendFolder, "apk/synoria_my_chinese_3.apk.txt"), "更快|更准");
        // storageDisk is set so the download has a configured disk to write into.
        Utils.setConfig(RuntimeEnvironment.getApplication(), "storageDisk", device.storage.getPath());
        SettingMainActivity settings = start(SettingMainActivity.class, null).get();
        choose(settings, 6);
        waitFor(() -> "更快\n更准".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())),
                "the new version dialog");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // get reads the settings' private service field. The test delivers the start command
        // itself, because the service does not run on its own here.
        UpdateService service = get(settings, "myService");
        service.onStartCommand(startedService(UpdateService.ACTION_START_UPDATE), 0, 1);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, "the install");
        Intent install = started(settings);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file, which holds exactly the server's
        // bytes.
        assertEquals("new app", read(new File(install.getData().getPath())));
    }

    @Test
    public void aFailedUpdateDownloadUnbindsTheServiceAndTheNextCheckAsksAgain() throws Exception
    {
        File apk = new File(device.backendFolder, "apk/synoria_my_chinese_3.apk");
        write(apk, "new app");
        write(new File(device.backendFolder, "apk/synoria_my_chinese_3.apk.txt"), "更快|更准");
        SettingMainActivity settings = start(SettingMainActivity.class, null).get();
        choose(settings, 6);
        waitFor(() -> "更快\n更准".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())),
                "the new version dialog");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // the apk is gone from the server before the download starts
        assertTrue(apk.delete());
        click(first, AlertDialog.BUTTON_POSITIVE);
        UpdateService service = get(settings, "myService");
        service.onStartCommand(startedService(UpdateService.ACTION_START_UPDATE), 0, 1);
        // After the failure the settings must mark the service as no longer running.
        waitFor(() -> !(Boolean) get(settings, "isServiceRun"), "the service to be unbound");

        write(apk, "new app");
        choose(settings, 6);
        // A different dialog object proves the next check ran again instead of treating the update
        // as still in progress.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first, "the new version dialog again");
    }

    @Test
    public void webPageShowsItsUrlGoesBackInItsHistoryAndClosesWithoutOne() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebpageActivity.class);
        intent.putExtra("url", "http://service.example/appAbout/about.jsp");
        WebpageActivity page = start(WebpageActivity.class, intent).get();
        WebView web = (WebView) page.findViewById(R.id.word_web_view);
        assertEquals("http://service.example/appAbout/about.jsp", shadowOf(web).getLastLoadedUrl());
        // Marking the WebView as able to go back makes the back key move through its history.
        shadowOf(web).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The key is consumed (true), goBack runs once and the page stays open.
        assertFalse(page.isFinishing());

        // Without an intent there is no url, and the page finishes as soon as it starts.
        assertTrue(start(WebpageActivity.class, null).get().isFinishing());
    }
}
