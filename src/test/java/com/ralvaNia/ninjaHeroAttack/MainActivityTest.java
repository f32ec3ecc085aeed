/*
 * Robolectric tests that drive MainActivity through its start button and check what each case must
 * end in. A game already in files/data starts the emulator activity at once. Without storage
 * permission a dialog asks for it first. An OBB zip in the external obb folder is unpacked into
 * files/data before the emulator starts. An encrypted or damaged OBB gives the start screen back.
 * The helpers build the files each case needs, pump the main looper while background work runs,
 * and assert the two possible end states.
 */
package com.ralvaNia.ninjaHeroAttack;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views and window
        // flags are ready when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        // Tests the single keep-screen-on bit in the window's flags mask, which the other flags in
        // that mask don't affect.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Unpacking finishes on another thread and posts back to the main looper, so this runs the
     * looper in 20 ms steps until the activity finishes or the deadline passes. It never fails on
     * timeout; callers assert afterwards. For example, 20_000 ms becomes a deadline 20_000_000_000
     * ns ahead.
     */
    private static void idleUntilFinishing(MainActivity activity, long millis) throws InterruptedException {
        final long end = System.nanoTime() + millis * 1_000_000L;
        while (!activity.isFinishing() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted just before the loop stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File obbFolder() {
        final File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + RuntimeEnvironment.getApplication().getPackageName());
        // mkdirs gives false if the folder already exists, so each test may call this only once.
        assertTrue(folder.mkdirs());
        return folder;
    }

    private static File gameFile(String name) throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // 200_000 zero bytes give the zip entry real data; the content itself doesn't matter.
        Files.write(file.toPath(), new byte[200_000]);
        return file;
    }

    private static void assertEmulatorStartedWith(MainActivity activity, File game) {
        // getNextStartedActivity takes the intent off the queue, so a second call would see the
        // next one or null.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("org.ppsspp.ppsspp.PpssppActivity", started.getComponent().getClassName());
        assertEquals(Uri.fromFile(game), started.getData());
        // The screen-on flag set at launch must be cleared once the game is handed to the
        // emulator.
        assertFalse(keepsScreenOn(activity));
        assertTrue(activity.isFinishing());
    }

    private static void assertStartScreenBack(MainActivity activity) {
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        // Start must be clickable again so the user can retry after a failed unpack.
        assertTrue(activity.findViewById(R.id.start).isClickable());
        assertFalse(activity.isFinishing());
    }

    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The button's listener may post work, so the looper is idled before the caller looks at
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantStorage() {
        // Granting in the application's shadow makes later permission checks by the activity
        // report granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startScreenShowsStartAndHidesDownloadPanel() {
        final MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        assertTrue(keepsScreenOn(activity));
    }

    @Test
    public void tapPlaysGameAlreadyUnpacked() throws Exception {
        final MainActivity activity = launch();
        final File data = new File(activity.getFilesDir(), "data");
        assertTrue(data.mkdirs());
        final File game = new File(data, "game.cso");
        assertTrue(game.createNewFile());

        activity.findViewById(R.id.start).performClick();

        assertEmulatorStartedWith(activity, game);
    }

    @Test
    public void storagePermissionDialog() {
        MainActivity activity = launch();
        activity.findViewById(R.id.start).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_permission_storage_message), shadowOf(dialog).getMessage());
        // The negative button must finish the activity.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // A fresh activity, because the first one is finishing.
        activity = launch();
        activity.findViewById(R.id.start).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());

        // The grant goes in before the result callback, so any permission check the activity makes
        // there already sees it.
        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // job 3 set its progress going, found no OBB on the device and gave the start screen back
        assertTrue(((ProgressBar) activity.findViewById(R.id.downloading)).isIndeterminate());
        assertStartScreenBack(activity);
    }

    @Test
    public void rationaleDialogAlsoAsksForStorage() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        final MainActivity activity = launch();
        activity.findViewById(R.id.start).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void tapUnpacksPlainObbThenPlays() throws Exception {
        // The OBB's name carries a version number and the package name; the zip holds the game and
        // an extra file, and both must be unpacked.
        final ZipFile obb = new ZipFile(new File(obbFolder(), "main.1.com.ralvaNia.ninjaHeroAttack.obb"));
        final File game = gameFile("game.iso");
        obb.createZipFile(new ArrayList<>(Arrays.asList(game, gameFile("readme.txt"))), new ZipParameters());
        grantStorage();
        final MainActivity activity = launch();

        activity.findViewById(R.id.start).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        idleUntilFinishing(activity, 20_000);

        final File data = new File(activity.getFilesDir(), "data");
        // File.list() gives no set order, so the names are sorted before they are compared.
        assertEquals(Arrays.asList("game.iso", "readme.txt"), sortedNames(data));
        // Only game.iso, not readme.txt, goes to the emulator.
        assertEmulatorStartedWith(activity, new File(data, "game.iso"));
    }

    @Test
    public void encryptedOrDamagedObbGivesTheStartScreenBack() throws Exception {
        final ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        // Encrypted with a password other than the app's key, so the app cannot decrypt it and
        // must not create files/data.
        parameters.setPassword("not the app's key");
        final File obb = new File(obbFolder(), "main.obb");
        new ZipFile(obb).createZipFile(gameFile("game.iso"), parameters);
        grantStorage();
        final MainActivity activity = launch();

        activity.findViewById(R.id.start).performClick();
        idleUntilFinishing(activity, 1_000);
        assertFalse(new File(activity.getFilesDir(), "data").exists());
        assertStartScreenBack(activity);

        assertTrue(obb.delete());
        parameters.setEncryptFiles(false);
        new ZipFile(obb).createZipFile(gameFile("game.iso"), parameters);
        try (RandomAccessFile damage = new RandomAccessFile(obb, "rw")) {
            // A zip local file header is 30 fixed bytes followed by the entry name, with no extra
            // field here. Seeking to 30 + 8 therefore reaches the first byte of game.iso's
            // compressed data.
            damage.seek(30 + "game.iso".length());
            damage.write(0xff);   // the compressed game now starts with an invalid block type
        }
        // Same activity, since the failed first attempt left it on the start screen.
        activity.findViewById(R.id.start).performClick();
        idleUntilFinishing(activity, 5_000);
        assertStartScreenBack(activity);
        // This time files/data exists but must be left empty, so a partly written game is not
        // kept, and no activity is started.
        assertEquals(0, new File(activity.getFilesDir(), "data").list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static java.util.List<String> sortedNames(File folder) {
        final String[] names = folder.list();
        // A null list means the folder was never created.
        assertNotNull(names);
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
