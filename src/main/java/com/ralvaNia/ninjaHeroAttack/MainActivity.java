/*
 * The launcher screen, which unpacks a game archive from this package's OBB folder into internal
 * storage and then opens the unpacked image in the PPSSPP activity. A start tap first looks for an
 * .iso or .cso file under filesDir/data. If there is none, it checks the storage permission and
 * extracts the first .obb file with zip4j in a background thread, using the key read in onCreate
 * when the archive is encrypted. DownloadTask watches that extraction and calls back playGame or
 * stopExtracting.
 */
package com.ralvaNia.ninjaHeroAttack;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvaNia.ninjaHeroAttack.util.AdsManager;
import com.ralvaNia.ninjaHeroAttack.util.AsyncTaskExecutor;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * The request code used by both permission dialog listeners and matched in
     * onRequestPermissionsResult.
     */
    static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 101;
    /**
     * These views are package-private so that DownloadTask and ProgressUpdater can update them.
     */
    ProgressBar downloading;
    ImageView startBtn;
    TextView downloadingText;
    private String hashKey;
    private AlertDialog.Builder warningStoragePermission;
    private LinearLayout layoutDownload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hashKey = android.support.v4.app.e.f( this );

        // Keeps the screen on during extraction. playGame clears the flag before it leaves.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initAds casts this context to Activity, and here the context is an Activity.
        AdsManager.checkAndFetch(this);

        setContentView(R.layout.activity_main);

        init();
    }

    private void init()
    {
        startBtn = findViewById(R.id.start);
        startBtn.setOnClickListener(this);
        layoutDownload = findViewById(R.id.layout_download);
        layoutDownload.setVisibility(View.INVISIBLE);
        downloading = findViewById(R.id.downloading);
        downloading.setProgress(0);
        downloadingText = findViewById(R.id.text_download);

        // The builder is built once. checkStoragePermission sets a new positive button before each
        // show, replacing the listener set before.
        warningStoragePermission = new AlertDialog.Builder(this);

        // The dialog can't be cancelled, so the user must pick OK to request the permission or
        // Cancel to close the activity.
        warningStoragePermission.setCancelable(false);
        warningStoragePermission.setNegativeButton(
                getString( android.R.string.cancel ),
                new ExitListener( this )
        );
        warningStoragePermission.setMessage(
                getString(R.string.request_permission_storage_message)
        );
    }

    @Override
    public void onResume ()
    {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() )
        {
            case R.id.start:
                preparing ();
                break;
        }
    }

    /**
     * An already unpacked game skips the permission check and the extraction. If the permission is
     * missing, a dialog is shown and extraction resumes from onRequestPermissionsResult.
     */
    private void preparing() {
        if ( getFileGame() != null) {
            playGame();
        }
        else if ( checkStoragePermission() ) {
            extracting();
        }

    }

    /**
     * Returns the first path, in listFiles order, that ends in "iso" or "cso". For example,
     * data/game.cso matches and data/game.txt does not.
     */
    private String getFileGame() {
        final File zipFolder = new File( getFilesDir(), "data" );
        if ( zipFolder.exists() )
        {
            for ( File file : zipFolder.listFiles() )
            {
                final String fileName = file.getAbsolutePath();
                if ( fileName.endsWith( "iso" ) || fileName.endsWith( "cso"))
                {
                    return fileName;
                }
            }
        }
        return null;
    }

    private void extracting() {
        layoutDownload.setVisibility( View.VISIBLE );
        startBtn.setImageResource(R.drawable.unzip);
        startBtn.setClickable( false );
        downloading.setIndeterminate(true);
        final File file = new File( Environment.getExternalStorageDirectory(), "Android/obb/"+getPackageName());
        // Only the first file ending in .obb is extracted. With none, the UI is reset.
        if ( file.exists() && file.list().length > 0)
        {
            for ( File list : file.listFiles() )
            {
                if (list.getAbsolutePath().endsWith( ".obb" )) {
                    unzip ( list.getAbsolutePath () );
                    return;
                }
            }
        }
        stopExtracting();
    }

    /**
     * Reached for a missing OBB, an unzip exception or a failed DownloadTask. It also turns the
     * start button back on so the user can retry.
     */
    final void stopExtracting()
    {
        // a file that a failed extraction left would be taken for the game on the next tap
        final File[] unpacked = new File( getFilesDir(), "data" ).listFiles();
        if ( unpacked != null ) {
            for ( File file : unpacked ) {
                file.delete();
            }
        }
        layoutDownload.setVisibility( View.INVISIBLE );
        startBtn.setImageResource(R.drawable.start);
        startBtn.setClickable( true );
    }

    /**
     * If the emulator class can't be found, the stack trace is printed and this screen stays open.
     * Otherwise finish removes it once the emulator has started.
     */
    final void playGame()
    {
        AdsManager.showAd (this);
        getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // getFileGame is called again here, so a game file must exist; new File(null) throws.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File( getFileGame() ) ), this, Class.forName( "org.ppsspp.ppsspp.PpssppActivity" ));
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace ();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermission() {
        // Below Android M the permission is granted at install, so this returns true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both branches show the same message. They differ only in the listener attached, and
            // both listeners make the same request.
            if (this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                warningStoragePermission.setPositiveButton(this.getString(android.R.string.ok), new PermissionRationaleListener( this ));
                warningStoragePermission.show();
            } else {
                warningStoragePermission.setPositiveButton(this.getString(android.R.string.ok), new PermissionRequestListener( this ));
                warningStoragePermission.show();
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION: {
                // An empty result array, as after a cancelled request, is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    extracting();
                } else {
                    Toast.makeText(this, getString(R.string.permission_storage_denied), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    private void unzip(String file)
    {
        try {
            ZipFile zipFile = new ZipFile( file );
            // Makes extractAll return at once while zip4j extracts in its own thread, so that
            // DownloadTask can poll the monitor.
            zipFile.setRunInThread(true);
            if ( zipFile.isEncrypted() )
            {
                final String key = this.hashKey;
                // When this check fails, the thrown exception reaches the catch below, which
                // resets the UI.
                if ( !android.support.v4.app.e.n(key) )
                {
                    throw new NullPointerException();
                }
                zipFile.setPassword(key.toCharArray());
            }
            // Extracts into filesDir/data, the folder that getFileGame scans and stopExtracting
            // empties.
            zipFile.extractAll( new File( getFilesDir(), "data" ).getAbsolutePath(), null);
            AsyncTaskExecutor.execute(
                    new DownloadTask( this ),
                    new ProgressMonitor[]{ zipFile.getProgressMonitor() }
            );
        } catch (Exception e)
        {
            e.printStackTrace();
            stopExtracting();
        }
    }
}
