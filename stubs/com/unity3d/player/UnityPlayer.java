// Stand-in for Unity's player class: Unity is the host engine and is not rebuilt here. It logs each
// message that the plug-in sends to a Unity object under the tag "UnityPlayer", so a run or a test
// can read what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
