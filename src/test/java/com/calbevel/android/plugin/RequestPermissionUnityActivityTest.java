/*
 * Checks the launcher activity in the order Android runs it. If the storage-write permission is
 * held, it starts UnityPlayerActivity and finishes; otherwise it shows a black window and a dialog
 * that can't be cancelled. The static helpers here play the user and the platform, pressing dialog
 * buttons and answering the system permission prompt, and PermissionGranterTest and
 * UnityGameExample reuse them. Each test builds a fresh launcher, so the permission is held only
 * after grantPermissions or a granting answer.
 */
package com.calbevel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher activity, as Android launches it
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionUnityActivityTest {
  private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  /**
   * Answers the pending permission prompt as the platform does, and returns that prompt
   */
  static IntentForResult answer(Activity activity, int... results) {
    IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
    // Robolectric also records the prompt among plain started activities; taking it off that queue
    // leaves getNextStartedActivity to see only later launches, such as UnityPlayerActivity in
    // assertStartedUnity.
    shadowOf(activity).getNextStartedActivity();
    String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    // Only a first result of PERMISSION_GRANTED grants the prompt's permissions before the result
    // arrives, so later checks see them held; a denial or an empty answer leaves them unheld.
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      shadowOf(activity.getApplication()).grantPermissions(names);
    }
    // An empty results array goes with an empty names array, as the platform sends when the prompt
    // is interrupted; for example answer(activity) delivers two empty arrays.
    Intent result = new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.length == 0 ? new String[0] : names)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    // receiveResult hands the result back to the activity that started the prompt, which routes it
    // to onRequestPermissionsResult; idling then runs whatever that handler posted.
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, result);
    shadowOf(Looper.getMainLooper()).idle();
    return prompt;
  }

  /**
   * Presses a button of the last dialog shown
   */
  static void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // AlertDialog posts button clicks to a handler, so the listener runs only once the main looper
    // is idled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Checks that the last dialog shown can't be cancelled and has this text and the two buttons
   */
  static void assertDialog(Activity activity, String title, String message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // A dialog that can't be cancelled can't be left by back or an outside tap, only through one
    // of its buttons.
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals(title, shadowOf(dialog).getTitle().toString());
    assertEquals(message, shadowOf(dialog).getMessage().toString());
    assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    assertEquals(activity.getString(R.string.alert_perm_grant),
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
  }

  private static void assertStartedUnity(Activity activity) {
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    // After starting the game the launcher must also be finishing.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void launchWithPermissionStartsUnityAndFinishes() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    // Only create is run, so the handoff is expected before the activity starts or resumes.
    assertStartedUnity(Robolectric.buildActivity(RequestPermissionUnityActivity.class).create().get());
  }

  @Test
  public void launchWithoutPermissionShowsBlackWindowAndDialog() {
    Activity activity = Robolectric.setupActivity(RequestPermissionUnityActivity.class);
    // The decor view's background is expected to be a ColorDrawable; any other drawable makes this
    // cast fail.
    assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertDialog(activity, activity.getString(R.string.alert_perm_title), activity.getString(R.string.alert_perm_msg));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void grantButtonAsksSystemAndGrantStartsUnity() {
    Activity activity = Robolectric.setupActivity(RequestPermissionUnityActivity.class);
    press(DialogInterface.BUTTON_POSITIVE);
    IntentForResult prompt = answer(activity, PackageManager.PERMISSION_GRANTED);
    // The request code is the permission string's hashCode.
    assertEquals(WRITE.hashCode(), prompt.requestCode);
    assertEquals(WRITE, prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
    assertStartedUnity(activity);
  }

  @Test
  public void refusedOrEmptyAnswerShowsDialogAgain() {
    Activity activity = Robolectric.setupActivity(RequestPermissionUnityActivity.class);
    // Two rounds on one activity, a denial and then an empty answer; each must leave a new dialog
    // showing and start nothing.
    for (int[] results : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
      AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
      press(DialogInterface.BUTTON_POSITIVE);
      answer(activity, results);
      assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void settingsButtonOpensDetailsAndGrantThereStartsUnityOnResume() {
    ActivityController<RequestPermissionUnityActivity> controller =
      Robolectric.buildActivity(RequestPermissionUnityActivity.class).setup();
    Activity activity = controller.get();
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    press(DialogInterface.BUTTON_NEUTRAL);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.calbevel.android.plugin", settings.getDataString());
    // Opening settings replaces the dialog with a new one that is still showing.
    assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    shadowOf(activity.getApplication()).grantPermissions(WRITE);
    // Pausing and resuming, as returning from settings does, is enough to start Unity once the
    // permission is held.
    controller.pause().resume();
    assertStartedUnity(activity);
  }
}
