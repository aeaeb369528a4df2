/*
 * Prepares the Robolectric device the app runs on. Construction grants every permission the
 * manifest requests, sets a fixed device id, connects Wi-Fi, adds an orientation sensor, mounts
 * one non-removable volume under the given folder with registered free space, and starts a
 * BackendServer on its own folder, routing HTTP through it. The static helpers change storage and
 * connectivity later in a test, and settle drives the main looper.
 */
package com.synoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import standin.BackendServer;

/**
 * The device's part, for the launcher and the tests: the app's permissions granted at install, a
 * device id, Wi-Fi, a compass, one mounted storage volume, and the backend stand-in as the HTTP
 * proxy.
 */
public class Device
{
    public static final String IMEI = "356938035643809";

    public final File storage;
    public final File backendFolder;
    public final BackendServer backend;

    public Device(File folder) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Exactly the permissions the app requests are granted, so its runtime permission checks
        // pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        wifi(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(
                ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        storage = new File(folder, "storage");
        storage.mkdirs();
        mount(storage, false, Environment.MEDIA_MOUNTED);
        // 1 << 20 blocks in total, of which 1 << 19 are free and available, so half the volume
        // reads as free.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        backendFolder = new File(folder, "backend");
        backendFolder.mkdirs();
        backend = new BackendServer(backendFolder, 0);
        backend.useAsProxy();
    }

    /** Adds a storage volume in that state. */
    public static void mount(File path, boolean removable, String state)
    {
        // The folder's name serves as both the volume's id and its description, and the volume
        // belongs to the current user.
        shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE))
                .addStorageVolume(new StorageVolumeBuilder(path.getName(), path, path.getName(), Process.myUserHandle(), state)
                        .setIsRemovable(removable).build());
    }

    public static void wifi(boolean connected)
    {
        network(ConnectivityManager.TYPE_WIFI, connected);
    }

    public static void network(int type, boolean connected)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network always reads as available; connected decides both the detailed state and the
        // connected flag.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected));
    }

    /** Runs the main looper for a while, as the device would, so that work of other threads arrives. */
    public static void settle(long millis) throws InterruptedException
    {
        // Idles every 20 ms until millis have passed, then once more, so settle(0) still runs the
        // looper a single time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
