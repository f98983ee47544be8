package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's native player activity, which can't be had here.
 * A plain Activity: the engine itself (rendering, the game's scripts) is not rebuilt.
 */
public class UnityPlayerNativeActivity extends Activity {
}
