package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's engine, which is not rebuilt here: the game's activity, and the messages
 * the plug-ins send to the game's objects, each printed and kept as {object, method, message}.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + "." + method + ": " + message);
        messages.add(new String[]{object, method, message});
    }
}
