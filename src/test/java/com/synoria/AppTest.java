/*
 * Base for the Robolectric tests. Before each test it resets static fields of app classes through
 * reflection, resets the update state, builds a fresh Device with its backend, and redirects
 * System.out into a buffer, where the engine's calls appear as printed text. After each test it
 * restores System.out, stops the backend and resets the billing answer. The helpers drive the main
 * looper until a condition holds, read the services the app started, launch activities, feed
 * location fixes and build files and zips.
 */
package com.synoria;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.synoria.billing.BillingStandIn;
import com.synoria.update.UpdateThread;
import com.synoria.worldlist.MainActivity;
import com.synoria.worldlist.setting.SettingMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the tests share: a fresh device and backend stand-in for each test, what the engine
 * stand-in was told, and the app's static caches cleared (one sandbox serves all tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    /**
     * Package folder under Android/data where the tests write map data.
     */
    public static final String PKG = "com.synoria.my.chinese";
    /**
     * Written into package.version files, which makes a map count as ready.
     */
    public static final int VERSION = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Device device;
    private PrintStream mOut;
    /**
     * ByteArrayOutputStream locks itself in write and toByteArray, so engine() locks the same
     * object to read a consistent snapshot while other threads print.
     */
    private final ByteArrayOutputStream mEngine = new ByteArrayOutputStream();

    /**
     * One sandbox serves all tests, so static caches and flags left by the previous test must be
     * cleared before the new Device exists.
     */
    @Before
    public void setUpDevice() throws Exception
    {
        set(Utils.class, null, "mDeviceID", null);
        set(Utils.class, null, "mInstalledApks", null);
        set(Synoria.class, null, "isServiceRun", false);
        set(SettingMainActivity.class, null, "isServiceRun", false);
        set(MainActivity.class, null, "mDownloadPath", null);
        UpdateThread.setCurState(UpdateThread.STATE_INIT);
        device = new Device(folder.getRoot());
        mOut = System.out;
        // Autoflush makes each print reach the buffer at once, and UTF-8 keeps Chinese arguments
        // intact when engine() decodes them.
        System.setOut(new PrintStream(mEngine, true, "UTF-8"));
    }

    @After
    public void tearDownDevice()
    {
        // Output is restored first, so nothing the teardown prints is captured.
        System.setOut(mOut);
        device.backend.stop();
        BillingStandIn.answerPaidForTest(false);
    }

    /** All that the engine stand-in was told so far. */
    protected String engine()
    {
        synchronized (mEngine)
        {
            return new String(mEngine.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    protected void waitForEngine(String call) throws Exception
    {
        try
        {
            // On timeout, the failure message is extended with everything the engine received.
            waitFor(() -> engine().contains(call), "the engine to get " + call);
        }
        catch (AssertionError e)
        {
            throw new AssertionError(e.getMessage() + "; it got:\n" + engine());
        }
    }

    /** Runs the main looper, as the device would, until condition holds. */
    protected static void waitFor(Callable<Boolean> condition, String what) throws Exception
    {
        // Polls every 20 ms for up to 20 000 ms and idles the main looper before each check, so
        // even an already true condition runs posted work once; a timeout fails through an
        // AssertionError.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; )
        {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The latest start request with that action that the app sent to a service. */
    protected static Intent startedService(String action)
    {
        // Drains the whole queue of started services, so a later call sees only newer requests; it
        // returns the last match or null.
        Intent started, found = null;
        while ((started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (action.equals(started.getAction()))
                found = started;
        return found;
    }

    protected static void click(android.app.AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // Idling after the click lets the work that the button posts run before the test goes on.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends android.app.Activity> ActivityController<T> start(Class<T> cls, Intent intent)
    {
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The navigator in world-list mode on a ready map of that package. */
    protected Synoria navigator(String mapPackage) throws Exception
    {
        // Points the app's storage setting at the device's volume before the activity starts.
        Utils.setConfig(RuntimeEnvironment.getApplication(), "storageDisk", device.storage.getPath());
        // The map counts as ready when its package.version under Android/data/PKG/mapPackage/0
        // holds VERSION.
        write(new File(device.storage, "Android/data/" + PKG + "/" + mapPackage + "/0/package.version"), "" + VERSION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Synoria.class);
        intent.putExtra("startMode", "worldlist");
        intent.putExtra("packageName", mapPackage);
        return start(Synoria.class, intent).get();
    }

    protected static Location fix(String provider, double lat, long time)
    {
        // Only the latitude, provider and time vary; longitude 100.5, bearing 0, speed 10 and
        // accuracy 8 are fixed.
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(100.5);
        location.setBearing(0);
        location.setSpeed(10);
        location.setAccuracy(8);
        location.setTime(time);
        return location;
    }

    /** A fix, a second after the last one. */
    protected static void simulate(LocationManager lm, Location location)
    {
        // The looper clock advances one second before the elapsed time is stamped, so consecutive
        // fixes lie a second apart.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(location);
    }

    protected static void write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Text that does not shrink in a zip. */
    protected static String noise(int length)
    {
        // Seeded with the length, so equal lengths give equal text; uniformly random letters
        // barely compress.
        java.util.Random random = new java.util.Random(length);
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            text.append((char) ('a' + random.nextInt(26)));
        return text.toString();
    }

    /** A zip of name and content pairs; a name that ends with / is a folder. */
    protected static File zip(File file, String... entries) throws Exception
    {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // Entries come in pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
        // name.
        for (int i = 0; i < entries.length; i += 2)
        {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T get(Object owner, String name) throws Exception
    {
        // The search starts at the owner's runtime class.
        Field f = field(owner.getClass(), name);
        return (T) f.get(owner);
    }

    protected static void set(Class<?> cls, Object owner, String name, Object value) throws Exception
    {
        // owner is null for a static field.
        field(cls, name).set(owner, value);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException
    {
        // Walks from cls up to Object and returns the first declared match, so a subclass field
        // hides a superclass field of the same name; if no class declares it, NoSuchFieldException
        // is thrown.
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
