/*
 * Fetches a JSON config in the background and stores its data string as the url and its zipped
 * flag. It then stores whether enable equals 1 as the allowed flag.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

final class ConfigFetchTask extends AsyncTask<Object, Void, Boolean> {

    private Context context;
    ConfigFetchTask( Context context ) {
        this.context = context;
    }

    /**
     * Launch Task
     */
    @Override
    protected final Boolean doInBackground(Object[] m) {
        return fetchConfig();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread after every fetch and stores false whenever the request or the
        // parsing failed.
        if (context != null) {
            new AppPreferences( context ).setAllowed( result );
        }
    }

    /**
     * A null body, bad JSON or any exception leaves ok false. For example,
     * {"enable":1,"zipped":0,"data":"x"} stores url "x" and zipped false and returns true.
     */
    private Boolean fetchConfig() {
        boolean ok = false;

        try {
            String conn = AdsManager.httpGet(
                    "https://config.example/app/index.php",
                    15000
            );

            if (conn != null) {
                JSONObject jsonObject = new JSONObject(conn);
                if ( context != null ) {
                    // optString gives "" for a missing data key, which checkAndFetch treats as no
                    // url.
                    new AppPreferences( context ).setUrl( jsonObject.optString ( "data" ));
                    new AppPreferences( context ).setZipped( jsonObject.optInt( "zipped" ) == 1 );
                }
                ok = jsonObject.optInt("enable") == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }
}
