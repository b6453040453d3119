// Stand-in for Unity's player activity: not the real Unity player.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
