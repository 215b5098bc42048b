// A plain stand-in of the Unity engine's UnityPlayer, so that the plug-in builds and runs its tests
// without the engine. It holds only what MovieTexture reads: the activity that Unity runs in, which
// the host (here the example or a test) sets. The plug-in jar leaves it out; Unity brings the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
