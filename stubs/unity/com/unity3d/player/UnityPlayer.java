// Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity's own classes.jar is not available here).
// It keeps and prints each message the plug-in sends to a GameObject, as the Unity side would receive it.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    // Each message as {gameObject, method, argument}
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        // No GameObject receives it here, whereas Unity's method hands it to the engine.
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + argument + ")");
        messages.add(new String[] {gameObject, method, argument});
    }
}
