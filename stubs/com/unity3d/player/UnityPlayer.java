/*
 * Stand-in for Unity's UnityPlayer, which the engine supplies at run time. It holds only what the
 * plug-in uses, so that the plug-in builds and runs under Robolectric. It stays out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * The activity Unity runs in, and the messages sent to the game's scripts
 */
public class UnityPlayer {
  /** The activity that Unity runs in; UnityPlayerActivity sets it when created. */
  public static Activity currentActivity;

  /**
   * Unity calls the method on the named GameObject with the message; this stand-in logs it.
   */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("Unity", gameObject + " " + method + " " + message);
  }
}
