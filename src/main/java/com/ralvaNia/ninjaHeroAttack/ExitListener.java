/*
 * A dialog button handler that closes MainActivity, whichever dialog or button fired it.
 */
package com.ralvaNia.ninjaHeroAttack;

import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener
{

    private MainActivity activity;

    ExitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
