/*
 * Checks PermissionGranter's static calls as a game script makes them, against a
 * UnityPlayerActivity that Robolectric builds before each test. Every answer to the script is read
 * back from the lines UnitySendMessage logs under the tag Unity, so a test compares the exact
 * sequence of "gameObject method value" strings. The granting tests drive the dialog and the
 * system prompt through the press and answer helpers of RequestPermissionUnityActivityTest. They
 * then check that the request fragment added to the activity is gone once it has answered.
 */
package com.calbevel.android.plugin;

import static com.calbevel.android.plugin.RequestPermissionUnityActivityTest.answer;
import static com.calbevel.android.plugin.RequestPermissionUnityActivityTest.assertDialog;
import static com.calbevel.android.plugin.RequestPermissionUnityActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The calls of the game's scripts, on Unity's current activity
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
  private static final String CAMERA = Manifest.permission.CAMERA;

  private ActivityController<UnityPlayerActivity> m_controller;
  private Activity m_unity;

  @Before
  public void startUnity() {
    // setup runs onCreate, which makes this activity UnityPlayer.currentActivity; the next line
    // reads it back so each test works on the activity PermissionGranter finds.
    m_controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    m_unity = UnityPlayer.currentActivity;
  }

  /** What UnitySendMessage received, one "gameObject method value" each */
  private static List<String> messages() {
    // Reads the log in order, so two calls give a two-item list in call order, as
    // hasPermissionSendsStateAndNeverAsks expects.
    return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
  }

  private List<Fragment> fragments() {
    return m_unity.getFragmentManager().getFragments();
  }

  private static void grantCamera() {
    PermissionGranter.grantPermission("Camera", "For your photo", "Player", "OnCamera", CAMERA);
  }

  @Test
  public void hasPermissionSendsStateAndNeverAsks() {
    PermissionGranter.hasPermission("Player", "OnCamera", CAMERA);
    // Granting between the two calls shows that the second call reports the new state rather than
    // repeating the first.
    shadowOf(m_unity.getApplication()).grantPermissions(CAMERA);
    PermissionGranter.hasPermission("Player", "OnCamera", CAMERA);
    assertEquals(List.of("Player OnCamera false", "Player OnCamera true"), messages());
    // Neither call may show a dialog or start the system prompt.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertNull(shadowOf(m_unity).getNextStartedActivityForResult());
  }

  @Test
  public void grantPermissionWhenGrantedSendsTrueWithoutDialog() {
    shadowOf(m_unity.getApplication()).grantPermissions(CAMERA);
    grantCamera();
    assertEquals(List.of("Player OnCamera true"), messages());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void grantButtonRequestsThroughFragmentThatAnswersAndLeaves() {
    String location = Manifest.permission.ACCESS_FINE_LOCATION; // its hash is negative
    PermissionGranter.grantPermission("Location", "For the map", "Player", "OnLocation", location);
    assertDialog(m_unity, "Location", "For the map");
    // Nothing is sent while the dialog waits for the user.
    assertTrue(messages().isEmpty());
    press(DialogInterface.BUTTON_POSITIVE);
    IntentForResult prompt = answer(m_unity, PackageManager.PERMISSION_GRANTED);
    assertEquals(location, prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
    // Platform permission requests require a request code of zero or more, so the code used must
    // stay nonnegative for this permission too.
    assertTrue(prompt.requestCode >= 0);
    assertEquals(List.of("Player OnLocation true"), messages());
    // Once it has answered, the fragment that made the request must be removed from the activity.
    assertTrue(fragments().isEmpty());
  }

  @Test
  public void fragmentSendsFalseOnRefusal() {
    grantCamera();
    press(DialogInterface.BUTTON_POSITIVE);
    answer(m_unity, PackageManager.PERMISSION_DENIED);
    assertEquals(List.of("Player OnCamera false"), messages());
    assertTrue(fragments().isEmpty());
  }

  @Test
  public void fragmentIgnoresResultWithAnotherRequestCode() {
    grantCamera();
    press(DialogInterface.BUTTON_POSITIVE);
    Fragment fragment = fragments().get(0);
    // Delivers a grant under a code one above the camera permission's hash; the test counts on
    // this differing from the fragment's own code, so no message is sent and the fragment stays
    // attached.
    fragment.onRequestPermissionsResult(CAMERA.hashCode() + 1, new String[]{CAMERA},
      new int[]{PackageManager.PERMISSION_GRANTED});
    assertTrue(messages().isEmpty());
    assertEquals(List.of(fragment), fragments());
  }

  @Test
  public void settingsButtonOpensDetailsAndSendsStateOnReturn() {
    grantCamera();
    press(DialogInterface.BUTTON_NEUTRAL);
    Intent settings = shadowOf(m_unity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The package URI names the test application's own package.
    assertEquals("package:com.calbevel.android.plugin", settings.getDataString());
    assertTrue(messages().isEmpty());
    shadowOf(m_unity.getApplication()).grantPermissions(CAMERA);
    // Returning from settings runs the full pause, stop, restart and resume sequence; idling the
    // main looper then runs any work posted on resume before the checks.
    m_controller.pause().stop().restart().resume();
    shadowOf(Looper.getMainLooper()).idle();
    // Coming back must not open settings or any other activity again.
    assertNull(shadowOf(m_unity).getNextStartedActivity());
    assertEquals(List.of("Player OnCamera true"), messages());
    assertTrue(fragments().isEmpty());
  }
}
