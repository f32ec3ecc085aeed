/*
 * Sets the activity's progress text to a whole percent, so 42 shows as "42%". The English locale
 * gives the same digits on every device.
 */
package com.ralvaNia.ninjaHeroAttack;

import java.util.Locale;

final class ProgressUpdater implements Runnable {

    private DownloadTask task;
    private int progress;

    ProgressUpdater(DownloadTask task, int progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public final void run() {
        task.activity.downloadingText.setText( String.format(Locale.ENGLISH, "%d%%", this.progress ) );
    }
}
