/*
 * The OK-button handler for the storage dialog shown when Android advises a rationale. It requests
 * write-storage permission under MainActivity's request code, and the answer reaches
 * onRequestPermissionsResult.
 */
package com.ralvaNia.ninjaHeroAttack;

import android.Manifest;
import android.content.DialogInterface;

final class PermissionRationaleListener implements DialogInterface.OnClickListener {

    private MainActivity activity;

    PermissionRationaleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.WRITE_EXTERNAL_STORAGE_PERMISSION);
    }
}
