/*
 * Stand-in for the emulator activity that plays the game file (a game engine, not part of this app):
 * MainActivity starts it with ACTION_VIEW and the game file's Uri.
 */
package org.ppsspp.ppsspp;

import android.app.Activity;

public class PpssppActivity extends Activity {
}
