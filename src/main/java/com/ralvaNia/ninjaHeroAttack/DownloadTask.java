/*
 * Watches a zip4j ProgressMonitor on a background thread while the extraction runs elsewhere, and
 * mirrors its percent in MainActivity's progress bar and text. When the monitor leaves the busy
 * state, it calls playGame on success and stopExtracting otherwise. The activity's progress bar
 * and start button must already be set up, because onPreExecute and onProgressUpdate use them.
 */
package com.ralvaNia.ninjaHeroAttack;

import android.os.AsyncTask;

import net.lingala.zip4j.progress.ProgressMonitor;

final class DownloadTask extends AsyncTask<ProgressMonitor, Integer, Boolean>
{

    /**
     * Every return inside download sets this to false, so the loop cannot run a second time.
     */
    private boolean running = true;
    final MainActivity activity;

    DownloadTask( MainActivity activity )
    {
        this.activity = activity;
    }

    @Override
    protected final Boolean doInBackground(ProgressMonitor[] m) {
        return download( m );
    }

    @Override
    protected final void onPostExecute( Boolean confirm )
    {
        super.onPostExecute( confirm );
        // The callbacks run only while the activity still returns an application context.
        if ( activity.getApplicationContext() != null) {
            if ( confirm ) {
                activity.playGame();
            } else {
                activity.stopExtracting();
            }
        }
    }

    @Override
    protected final void onProgressUpdate( Integer... progress )
    {
        super.onProgressUpdate( progress );
        final int p = progress[0];
        // At 100 or more, the bar becomes indeterminate and the text is left alone. For example,
        // 37 sets the bar to 37 and the text to "37%".
        if (p >= 100) {
            activity.downloading.setIndeterminate ( true );
        } else {
            activity.downloading.setIndeterminate(false);
            activity.downloading.setProgress( p );
            // onProgressUpdate already runs on the UI thread, so runOnUiThread runs the updater at
            // once.
            activity.runOnUiThread(new ProgressUpdater( this, p ));
        }
    }

    private Boolean download( ProgressMonitor[] m )
    {
        final ProgressMonitor monitor = m[0];
        // Polls with no pause until the state is no longer busy. An exception thrown by the
        // monitor counts as failure.
        while ( running )
        {
            try {
                // ready ends, busy reports progress, anything else fails
                switch ( monitor.getState() )
                {
                    case ProgressMonitor.STATE_READY:
                        running = false;
                        return monitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
                    case ProgressMonitor.STATE_BUSY:
                        publishProgress ( monitor.getPercentDone() );
                        break;
                    default:
                        running = false;
                        return false;
                }
            }catch ( Exception ignore)
            {
                running = false;
                return false;
            }
        }
        // Reached only if running was already false on entry.
        return true;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        activity.downloading.setIndeterminate(true);
        activity.startBtn.setImageResource(R.drawable.unzip);
    }
}
