package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, on the test and example class path only: the
 * game's activity, and the message call that LanvotecAdapter reaches by reflection. It only reports
 * what it receives, on System.out.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only prints the call on System.out, unlike Unity, where it invokes the named method on that
     * GameObject in the running scene.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
