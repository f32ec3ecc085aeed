/*
 * Opens this package's private preferences file and keeps no reference to it.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import android.content.Context;

public class PrefsOpener
{
    /**
     * Prefs Opener
     */
    public PrefsOpener ( Context c ) {
        c.getSharedPreferences( c.getPackageName(), Context.MODE_PRIVATE );
    }
}
