/*
 * Starts the Synoria navigator on a map package through AppTest helpers and checks what reaches
 * the engine, read back as the text engine() returns. The activity is driven as a device would
 * drive it: locations through the shadow LocationManager, a GnssStatus, compass events through the
 * shadow SensorManager, and touches built by touch and spread. Checks match exact command strings,
 * pinning argument formats and order; waitForEngine is used where the command comes from work that
 * runs later.
 */
package com.synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.compat.Compatibility;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

/** The navigator window and what reaches the engine. */
public class NavigatorTest extends AppTest
{
    /**
     * The map package every test starts on; it is also the last folder of the data path.
     */
    private static final String MAP = "com.synoria.th.chinese";

    private String dataPath()
    {
        // The data lies under the app's own Android/data folder with the map package as a
        // subfolder; HandleInit receives this path twice.
        return device.storage.getPath() + "/Android/data/" + PKG + "/" + MAP;
    }

    @Test
    public void navigatorShowsTheEngineWindowAndStartsItOnTheData() throws Exception
    {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 0 first, so the later check proves that starting the navigator
        // raised it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Synoria synoria = navigator(MAP);

        assertTrue(synoria.findViewById(android.R.id.content) != null && synoria.m_wTopWnd.isShown());
        waitForEngine("HandleInit(" + dataPath() + ", " + dataPath() + ")");
        assertTrue(engine().contains("SetScreenSize("));
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        LocationManager lm = (LocationManager) synoria.getSystemService(Context.LOCATION_SERVICE);
        // The activity's own locationListener must be registered for GPS, and exactly one sensor
        // listener must exist.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(synoria.locationListener));
        SensorManager sm = (SensorManager) synoria.getSystemService(Context.SENSOR_SERVICE);
        assertEquals(1, shadowOf(sm).getListeners().size());
    }

    @Test
    public void missingDataAsksToCopyItToTheDataFolder() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Synoria.class);
        intent.putExtra("startMode", "worldlist");
        intent.putExtra("packageName", MAP);
        // Started from the world list on a map whose data is absent, the activity asks to copy it
        // and does not start the engine; confirming finishes the activity.
        Synoria synoria = start(Synoria.class, intent).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("需要拷贝erlinyou数据到: "));
        assertFalse(engine().contains("HandleInit("));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(synoria.isFinishing());
    }

    @Test
    public void gpsFixesReachTheEngineAndAFixBehindIsDropped() throws Exception
    {
        // no connection: the expiry server cannot answer first
        Device.wifi(false);
        Device.network(ConnectivityManager.TYPE_MOBILE, false);
        Synoria synoria = navigator(MAP);
        LocationManager lm = (LocationManager) synoria.getSystemService(Context.LOCATION_SERVICE);
        // A fixed start time keeps every expected timestamp exact; projected times appear as
        // offsets from it.
        long t = 1700000000000L;

        // the first fix goes through the forecast, which projects it ahead
        simulate(lm, fix(LocationManager.GPS_PROVIDER, 13.70, t));
        // The first location at t is projected 666 ms ahead, so its data carries t + 666.
        waitForEngine("SetGPSData(1, " + (t + 666) + ", ");
        simulate(lm, fix(LocationManager.GPS_PROVIDER, 13.71, t + 1000));
        waitForEngine("SetCurrentGPSTime(" + (t + 1000) + ")");
        // The real second location is sent as is, coordinates with six decimals. The expected
        // expiry is t + 1000 plus TRIAL_DAYS_NAV days of 86,400,000 ms each; the closing 1000L
        // makes the last multiplication long.
        assertTrue(engine().contains("SetGPSData(1, " + (t + 1000) + ", 0.0, 10.0, 0.0, 0.0, 13.710000, 100.500000, 0, 0, 8)"));
        // the first GPS time starts the trial
        assertEquals(t + 1000 + Synoria.TRIAL_DAYS_NAV * 24 * 3600 * 1000L, synoria.m_wTopWnd.JavaGetExpireValue(0));

        // Between real locations the projection keeps sending: t + 1666 follows the one at t +
        // 1000.
        waitForEngine("SetGPSData(1, " + (t + 1666) + ", ");
        // heading north, a fix to the south is a retreat
        simulate(lm, fix(LocationManager.GPS_PROVIDER, 13.60, t + 2000));
        // 13.60 lies south of 13.71 after a move north, so the location at t + 2000 is dropped:
        // only the projected t + 2333 follows and no SetCurrentGPSTime carries t + 2000.
        waitForEngine("SetGPSData(1, " + (t + 2333) + ", ");
        assertFalse(engine().contains("SetCurrentGPSTime(" + (t + 2000) + ")"));
    }

    @Test
    public void networkFixesCountOnlyWithoutGpsAndWithAConnection() throws Exception
    {
        Synoria synoria = navigator(MAP);
        LocationManager lm = (LocationManager) synoria.getSystemService(Context.LOCATION_SERVICE);
        // Network location is requested through the window first, then given 50 ms to take effect.
        synoria.m_wTopWnd.JavaRequestNetworkLocation();
        Device.settle(50);

        simulate(lm, fix(LocationManager.NETWORK_PROVIDER, 13.75, 1000L));
        // A network location differs from a GPS one in the ninth argument: 1 here, 0 in the GPS
        // test.
        waitForEngine("SetGPSData(1, 1000, 0.0, 10.0, 0.0, 0.0, 13.750000, 100.500000, 1, 0, 8)");
        // the location client reports the last network fix every 5 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The resent location is the same point with the tenth argument set to 1.
        assertTrue(engine(), engine().contains(", 13.750000, 100.500000, 1, 1, 8)"));

        // With Wi-Fi and mobile data both off, a new network location must not reach the engine at
        // all.
        Device.wifi(false);
        Device.network(ConnectivityManager.TYPE_MOBILE, false);
        simulate(lm, fix(LocationManager.NETWORK_PROVIDER, 13.76, 2000L));
        Device.settle(50);
        assertFalse(engine().contains("SetGPSData(1, 2000, "));
    }

    @Test
    public void gpsProviderOffAndGpsStatusReachTheEngine() throws Exception
    {
        Synoria synoria = navigator(MAP);
        LocationManager lm = (LocationManager) synoria.getSystemService(Context.LOCATION_SERVICE);

        // Turning the GPS provider off sends an all-zero SetGPSData.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitForEngine("SetGPSData(0, 0, 0.0, 0.0, 0.0, 0.0, 0.000000, 0.000000, 0, 0, 0)");

        // Robolectric's SDK 35 refuses GpsStatus to every app; a device does so only from target
        // SDK 31 on, so here it is allowed, and the status is delivered by hand
        final long blockGpsStatus = LocationManager.class.getDeclaredField("BLOCK_GPS_STATUS_USAGE").getLong(null);
        // The delegate enables every compatibility change except the one read from
        // BLOCK_GPS_STATUS_USAGE by reflection; it is cleared in finally so later tests in the
        // same process do not inherit it.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate()
        {
            public boolean isChangeEnabled(long changeId)
            {
                return changeId != blockGpsStatus;
            }
        });
        try
        {
            set(Class.forName("android.location.LocationManager$GpsStatusTransport"), null, "sGnssStatus",
                    new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 30, 45, 90,
                            true, true, true, false, 0, false, 0).build());
            // The status stored in sGnssStatus holds one GPS satellite marked as used in the
            // position; the handler is called directly, so its command is in the log at once:
            // SetGPSInfo(1, [4], 0) for satellite status, SetGPSInfo(0, [1], 0) once stopped.
            synoria.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            assertTrue(engine(), engine().contains("SetGPSInfo(1, [4], 0)"));
            synoria.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            assertTrue(engine().contains("SetGPSInfo(0, [1], 0)"));
        }
        finally
        {
            Compatibility.clearBehaviorChangeDelegate();
        }
    }

    @Test
    public void compassTurnsWithTheDisplayAndSendsOnlyMovesOverThreeDegrees() throws Exception
    {
        Synoria synoria = navigator(MAP);
        SensorManager sm = (SensorManager) synoria.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION gives the azimuth in degrees as the first value.
        Sensor compass = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {100, 0, 0}).build());
        assertTrue(engine().contains("SetCompassAngle(100)"));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {102, 0, 0}).build());
        // 102 is only 2 degrees from the last angle sent, under the 3-degree step, so nothing is
        // sent.
        assertFalse(engine().contains("SetCompassAngle(102)"));
        shadowOf(synoria.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {300, 0, 0}).build());
        // With the display turned a quarter, the 300-degree reading is expected as 30, that is 300
        // + 90 - 360.
        assertTrue(engine().contains("SetCompassAngle(30)"));
    }

    private static MotionEvent touch(long down, long at, int action, float... xy)
    {
        // xy holds one x and y pair per pointer, and each pointer id equals its index; an odd
        // trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The remaining arguments set no meta or button state, precision 1 on both axes, and zero
        // device id, edge flags, source and flags.
        return MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesBecomeTapsDoubleTapsDragsAndZoom() throws Exception
    {
        CTopWnd wnd = navigator(MAP).m_wTopWnd;
        // A down and an up 50 ms later at one point give actions 1 and 2.
        wnd.dispatchTouchEvent(touch(1000, 1000, MotionEvent.ACTION_DOWN, 50, 60));
        wnd.dispatchTouchEvent(touch(1000, 1050, MotionEvent.ACTION_UP, 50, 60));
        assertTrue(engine().contains("HandleMouse(1, 50, 60, 1)"));
        assertTrue(engine().contains("HandleMouse(2, 50, 60, 0)"));
        // a second tap close by within 200 ms is a double tap; a late one is a tap again
        wnd.dispatchTouchEvent(touch(1150, 1150, MotionEvent.ACTION_DOWN, 55, 62));
        // This down comes 150 ms after the first, 5 and 2 pixels away, so it is action 3 and its
        // move is action 4.
        assertTrue(engine().contains("HandleMouse(3, 55, 62, 1)"));
        wnd.dispatchTouchEvent(touch(1150, 1200, MotionEvent.ACTION_MOVE, 70, 90));
        assertTrue(engine().contains("HandleMouse(4, 70, 90, 1)"));
        wnd.dispatchTouchEvent(touch(1150, 1250, MotionEvent.ACTION_UP, 70, 90));
        assertTrue(engine().contains("HandleMouse(2, 70, 90, 0)"));
        // This down comes 350 ms after the last, past the 200 ms, so it is a plain tap again.
        wnd.dispatchTouchEvent(touch(1500, 1500, MotionEvent.ACTION_DOWN, 100, 200));
        assertTrue(engine().contains("HandleMouse(1, 100, 200, 1)"));

        // two fingers moving apart: a zoom, once it has been told from rotate and pan
        wnd.dispatchTouchEvent(touch(1500, 1510, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        // Pointer index 1 shifted into the action marks the second finger as the one going down;
        // the engine gets action 0 at the first finger's point.
        assertTrue(engine().contains("HandleMouse(0, 100, 200, 1)"));
        // Each move spreads the fingers 10 pixels further on each side; after 12 moves they stand
        // at -20 and 320, 340 pixels apart, and by then action 5 must have been sent.
        for (int i = 1; i <= 12; i++)
            wnd.dispatchTouchEvent(touch(1500, 1510 + i, MotionEvent.ACTION_MOVE, 100 - 10 * i, 200, 200 + 10 * i, 200));
        assertTrue(engine().contains("HandleMouse(5, 320, 0, 1)"));
        // Lifting the second finger ends the gesture with action 8.
        wnd.dispatchTouchEvent(touch(1500, 1600, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 200));
        assertTrue(engine().contains("HandleMouse(8, 0, 0, 4)"));
        // the finger left drags on
        wnd.dispatchTouchEvent(touch(1500, 1610, MotionEvent.ACTION_MOVE, 300, 220));
        assertTrue(engine().contains("HandleMouse(4, 300, 220, 1)"));
        wnd.dispatchTouchEvent(touch(1500, 1620, MotionEvent.ACTION_UP, 300, 220));

        // the moves of a gesture lifted before it was told do not count towards the next one
        spread(wnd, 2000, 5);
        // Only the log after the five-move spread is checked. Five and seven moves make twelve, as
        // many as above produced action 5, so action 5 or 6 here would mean the first gesture's
        // moves were carried over.
        int told = engine().length();
        spread(wnd, 3000, 7);
        assertFalse(engine().substring(told).contains("HandleMouse(5,"));
        assertFalse(engine().substring(told).contains("HandleMouse(6,"));
    }

    /** Two fingers moving apart, moves times, then lifted. */
    private static void spread(CTopWnd wnd, long down, int moves)
    {
        wnd.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, 100, 200));
        wnd.dispatchTouchEvent(touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        for (int i = 1; i <= moves; i++)
            wnd.dispatchTouchEvent(touch(down, down + 10 + i, MotionEvent.ACTION_MOVE, 100 - 10 * i, 200, 200 + 10 * i, 200));
        // The closing up carries only the first finger, at the point its last move reached.
        wnd.dispatchTouchEvent(touch(down, down + 100, MotionEvent.ACTION_UP, 100 - 10 * moves, 200));
    }
}
