/*
 * Runs the plug-in's whole path once and prints it. The launcher opens without the storage-write
 * permission, the user grants it, and the game activity starts from the launcher's intent. A
 * script then queries storage and camera and grants the camera. Output is the dialog's texts, the
 * started class, and every line UnitySendMessage logged under the tag Unity.
 */
package com.calbevel.android.plugin;

import static com.calbevel.android.plugin.RequestPermissionUnityActivityTest.answer;
import static com.calbevel.android.plugin.RequestPermissionUnityActivityTest.press;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the plug-in's callers: Android launches the launcher activity without the permission, the
 * user grants it, then the game calls PermissionGranter. Not a test: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
  @Test
  public void run() {
    Activity launcher = Robolectric.setupActivity(RequestPermissionUnityActivity.class);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " | "
      + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText() + ", "
      + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    press(DialogInterface.BUTTON_POSITIVE);
    answer(launcher, PackageManager.PERMISSION_GRANTED);
    Intent unity = shadowOf(launcher).getNextStartedActivity();
    System.out.println("Granted; started " + unity.getComponent().getClassName());
    // Building from the launcher's own intent makes this activity UnityPlayer.currentActivity,
    // which the PermissionGranter calls below use.
    Robolectric.buildActivity(UnityPlayerActivity.class, unity).setup();

    // Storage was granted through the launcher, so this message ends in true, while the camera is
    // not yet held, so the next one ends in false.
    PermissionGranter.hasPermission("Player", "OnStorage", Manifest.permission.WRITE_EXTERNAL_STORAGE);
    PermissionGranter.hasPermission("Player", "OnCamera", Manifest.permission.CAMERA);
    PermissionGranter.grantPermission("Camera", "For your photo", "Player", "OnCamera", Manifest.permission.CAMERA);
    press(DialogInterface.BUTTON_POSITIVE);
    // The camera prompt is started from the game activity, so it is answered there rather than on
    // the launcher.
    answer(UnityPlayer.currentActivity, PackageManager.PERMISSION_GRANTED);
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      System.out.println("UnitySendMessage: " + item.msg);
    }
  }
}
