/*
 * Stand-in for Unity's UnityPlayerActivity, which the engine supplies at run time. It renders
 * nothing; like Unity's, it becomes UnityPlayer.currentActivity when created. It stays out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity the game runs in
 */
public class UnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }
}
