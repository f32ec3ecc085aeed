/*
 * Hands the real app to a person in Robolectric: it puts an optional OBB in place, launches the
 * activity, taps start and answers any permission dialog. It then pumps the main looper until the
 * work settles and prints what happened, with screenshots saved under target/. System properties
 * pick the OBB file, whether to grant storage and whether to relaunch after a pause. The second
 * launch runs in the same process, so preferences, files and the OBB stay from the first.
 */
package com.ralvaNia.ninjaHeroAttack;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, and does the host's and the user's part (the README's
 * run command, with its settings -Dobb, -Dgrant and -Dagain; not a test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, so the app's log lines appear with the
        // report.
        ShadowLog.stream = System.out;
        final String obb = System.getProperty("obb");
        if (obb != null) {
            final File folder = new File(Environment.getExternalStorageDirectory(),
                    "Android/obb/" + RuntimeEnvironment.getApplication().getPackageName());
            folder.mkdirs();
            // Files.copy without a replace option throws if the file is already in the obb folder.
            Files.copy(new File(obb).toPath(), new File(folder, new File(obb).getName()).toPath());
        }
        MainActivity activity = startAndTap(true);
        // Long.getLong gives null when the property is missing or not a number; the value is in
        // seconds, so -Dagain=5 sleeps 5000 ms.
        final Long away = Long.getLong("again");
        if (away != null) {
            Thread.sleep(away * 1000);
            System.out.println("== started again, " + away + " s later");
            activity = startAndTap(false);
        }
        screenshot(activity, "end");
    }

    private static MainActivity startAndTap(boolean first) throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent, as the home screen would send.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        if (first) {
            screenshot(activity, "launch");
        }
        activity.findViewById(R.id.start).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return a dialog that was dismissed earlier, such as the first
        // launch's, so only a showing one is answered. There is none when permission is already
        // held or the game is already unpacked.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage() + " -> OK");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Boolean.getBoolean is true only when the property is the text "true", case ignored;
            // anything else or a missing property means deny.
            final boolean grant = Boolean.getBoolean("grant");
            System.out.println("asked for " + Arrays.toString(request.requestedPermissions) + " -> " + (grant ? "granted" : "denied"));
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        final View panel = activity.findViewById(R.id.layout_download);
        final long start = System.currentTimeMillis();
        // Stops at finishing, at 30 s, or once the download panel is hidden after at least 2 s.
        // The 2 s floor gives work a chance to show the panel. If the panel never shows, the loop
        // ends after about 2 s; if it shows for 10 s, the loop ends about when it hides.
        for (long waited = 0; !activity.isFinishing() && waited < 30_000
                && (panel.getVisibility() == View.VISIBLE || waited < 2_000); waited = System.currentTimeMillis() - start) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        report(activity, panel);
        return activity;
    }

    private static void report(MainActivity activity, View panel) {
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        final File[] data = new File(activity.getFilesDir(), "data").listFiles();
        System.out.println("files/data: " + (data == null ? "none" : Arrays.toString(data)));
        System.out.println("download panel: " + (panel.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", text '" + ((TextView) activity.findViewById(R.id.text_download)).getText() + "'");
        // Prints every started intent; each call takes one off the queue, so the loop ends at
        // null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + (started.getComponent() == null ? "" : started.getComponent().getClassName() + " ")
                    + started.getAction() + " " + started.getData());
        }
        System.out.println("finished: " + activity.isFinishing());
        // The preferences file named after the package, mode 0 being private.
        System.out.println("preferences: " + activity.getSharedPreferences(activity.getPackageName(), 0).getAll());
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        final View root = activity.getWindow().getDecorView();
        // The decor view already has its size from setup; NATIVE graphics mode makes draw produce
        // real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen-" + name + ".png");
    }
}
