// Stand-in for Unity's player view. Unity is the host program and is not rebuilt here: this plain
// FrameLayout lets SplashSupport add its views over it, and UnitySendMessage only logs the call so
// that a run can see what the game would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
