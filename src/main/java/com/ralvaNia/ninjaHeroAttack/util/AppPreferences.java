/*
 * Wraps this package's private SharedPreferences file, which holds the remote url, a zipped flag
 * and an allowed flag. Each setter uses apply, so the value is visible in memory at once and
 * written to disk in the background.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences
{

    private SharedPreferences preferences;

    public final void setUrl(String url)
    {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("url", url);
        editor.apply();
    }

    public final String getUrl() {
        // Returns null when no url has been stored.
        return this.preferences.getString("url", null);
    }

    public final void setZipped(boolean zipped) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("zipped", zipped);
        editor.apply();
    }

    public AppPreferences(Context context) {
        this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public final void setAllowed(boolean allowed) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("allowed", allowed);
        editor.apply();
    }

    /**
     * Returns false until ConfigFetchTask stores a result.
     */
    public final boolean isAllowed() {return this.preferences.getBoolean("allowed", false);}

}
