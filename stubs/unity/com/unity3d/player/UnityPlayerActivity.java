// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: a plain Activity, with no Unity player inside.
package com.unity3d.player;

import android.app.Activity;

/**
 * The class body is empty, so it keeps plain Activity behaviour; Unity's class creates its player
 * in onCreate and forwards lifecycle events to it.
 */
public class UnityPlayerActivity extends Activity {
}
