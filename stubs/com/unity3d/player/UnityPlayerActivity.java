// A plain stand-in for the Unity engine's player activity: the engine is not part of this
// project, so this empty Activity only lets PrivacyActivity's launch of the game run here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which starts its player.
 */
public class UnityPlayerActivity extends Activity {
}
