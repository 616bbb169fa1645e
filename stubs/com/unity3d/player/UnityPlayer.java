// Stand-in for the Unity engine's message entry: the engine is not part of this project.
// Each message that would reach the Unity scene is logged under the tag "Unity", where the
// example prints it and the tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * The gameObject and method arguments are dropped, and only the message text is logged.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, message);
    }
}
