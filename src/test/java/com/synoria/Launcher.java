/*
 * Starts the activity named by the activity system property under Robolectric, follows any chain
 * of activities that finish after starting another, then prints the visible texts of the final
 * window, an open dialog and the latest toast. It then saves a PNG of the window with the dialog
 * drawn over it. Preferences are copied from target/launch into the app's data folder before the
 * start and back at the end, so a later run sees the changes only if launch runs to its end.
 */
package com.synoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts one activity of the app as a device would, and shows what it shows: the texts on screen,
 * an open dialog, the latest toast, and target/launch/ACTIVITY.png. No clicks, no checks.
 *   mvn -q test -Dtest=Launcher -Dactivity=com.synoria.Synoria
 * The app's preferences and storage stay in target/launch for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void launch() throws Exception
    {
        File folder = new File("target/launch").getAbsoluteFile();
        new Device(folder);
        File prefs = new File(folder, "shared_prefs");
        File appPrefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        // Only the top-level files of shared_prefs are copied; on a first run the folder is
        // missing and nothing is copied.
        copy(prefs, appPrefs);

        Class<?> start = Class.forName(System.getProperty("activity", "com.synoria.Synoria"));
        // asSubclass throws ClassCastException when the named class is not an Activity; setup runs
        // the activity through create, start and resume.
        Activity activity = (Activity) Robolectric.buildActivity(start.asSubclass(Activity.class)).setup().get();
        Device.settle(2000);
        // an activity that opens another and finishes hands over to it
        Intent next;
        // Each step needs the current activity to be finishing and to have started another. The
        // started Intent is passed on, so its extras reach the next activity; the loop ends at the
        // first activity that stays, or that finished without starting one.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null)
        {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
            Device.settle(2000);
        }

        System.out.println("== " + activity.getClass().getName());
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog != null && dialog.isShowing())
        {
            View box = dialog.getWindow().getDecorView();
            // The dialog's decor is centred over the window: for a 480 by 800 window and a 400 by
            // 300 dialog the canvas moves by (40, 250) before drawing.
            canvas.translate((window.getWidth() - box.getWidth()) / 2f, (window.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The picture is named by the final activity's simple class name, so a later run of the
        // same activity overwrites it.
        File png = new File(folder, activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== picture: " + png);
        copy(appPrefs, prefs);
    }

    private static void printTexts(View view)
    {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
            return;
        // Buttons and other TextView subclasses print too, in depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void copy(File from, File to) throws Exception
    {
        // The target is made first so no copy lacks its parent; listFiles gives null for a missing
        // source, which ends the loop at once.
        to.mkdirs();
        File[] files = from.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
