// Stand-in for Unity's player class: a game's engine is not rebuilt here. The game side sets
// currentActivity (in Unity, its player activity); the plug-ins only read it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
