package com.calbevel.android.plugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

/**
 * All methods in this class are to be called from the Unity side
 */
public class PermissionGranter {

  /**
   * Display an alert box to allow the user accepting the permission from the application directly or through the settings
   */
  private static void displayAlertBox(String title, String message, final String gameObject, final String method, final String permission) {
    // The dialog runs on Unity's current activity and cannot be cancelled, so the user leaves it
    // only through one of the two buttons. Each button passes the Unity target and method on, so
    // the answer reaches the same receiver.
    final Activity activity = UnityPlayer.currentActivity;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setCancelable(false);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Both paths report back to Unity from a fragment. Dismissing the dialog itself sends
        // nothing.
        PermissionGranter.goToSettings(gameObject, method, permission);
      }
    });
    builder.setPositiveButton(R.string.alert_perm_grant, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        PermissionGranter.requestPermission(gameObject, method, permission);
      }
    });
    builder.create().show();
  }

  /**
   * Open the app settings through a fragment that reports back to Unity
   */
  private static void goToSettings(String gameObject, String method, String permission) {
    // Settings are opened from a fragment rather than directly, so that the fragment's onResume
    // can report back when the user returns.
    final Activity activity = UnityPlayer.currentActivity;
    FragmentManager fragmentManager = activity.getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    GoToSettingsFragment fragment = new GoToSettingsFragment();
    // The fields must be set before commit, because the fragment reads them in onStart, which runs
    // only once the transaction executes.
    fragment.m_gameObject = gameObject;
    fragment.m_method = method;
    fragment.m_permission = permission;
    // Container id 0 attaches the fragment without placing it in any view; it is used only for its
    // lifecycle callbacks.
    fragmentTransaction.add(0, fragment);
    fragmentTransaction.commit();
  }

  /**
   * Sends true to Unity if the permission is already granted, otherwise asks the user for it
   */
  public static void grantPermission(String title, String message, String gameObject, String method, String permission) {
    // Below Android 6 permissions are granted at install time, so true is sent without checking.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
      || UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      // Unity messages carry only strings, so the boolean arrives as "true" or "false".
      UnityPlayer.UnitySendMessage(gameObject, method, String.valueOf(true));
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // marshmallow for android 6
      displayAlertBox(title, message, gameObject, method, permission);
    }
  }

  /**
   * Send to Unity whether the permission is currently granted
   */
  public static void hasPermission(String gameObject, String method, String permission) {
    // Unlike grantPermission, this never prompts the user; it just sends "false" when the
    // permission is missing.
    boolean hasPermission = UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    UnityPlayer.UnitySendMessage(gameObject, method, String.valueOf(hasPermission));
  }

  /**
   * Directly request the permission from the android OS system
   */
  private static void requestPermission(String gameObject, String method, String permission) {
    final Activity activity = UnityPlayer.currentActivity;
    FragmentManager fragmentManager = activity.getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    RequestPermissionFragment fragment = new RequestPermissionFragment();
    // These must be set before commit; onStart uses m_permission both as the request and as its
    // request code.
    fragment.m_gameObject = gameObject;
    fragment.m_method = method;
    fragment.m_permission = permission;
    fragmentTransaction.add(0, fragment);
    fragmentTransaction.commit();
  }

  @TargetApi(Build.VERSION_CODES.M)
  @RequiresApi(Build.VERSION_CODES.M)
  public static class GoToSettingsFragment extends Fragment {
    private String m_gameObject;
    private String m_method;
    private String m_permission;
    // Set when the activity pauses for the settings page, so that only the resume on return reports
    private boolean m_settingsShown;

    @Override
    public void onPause() {
      super.onPause();
      m_settingsShown = true;
    }

    @Override
    public void onResume() {
      super.onResume();
      // The resume right after onStart comes before the user has seen the settings page
      if (!m_settingsShown)
        return;
      // Report the permission state when the fragment resumes, e.g. after the application settings
      Activity activity = UnityPlayer.currentActivity;
      boolean hasPermission = activity.checkCallingOrSelfPermission(m_permission) == PackageManager.PERMISSION_GRANTED;
      UnityPlayer.UnitySendMessage(m_gameObject, m_method, String.valueOf(hasPermission));
      // Remove the fragment from the activity after sending the result
      FragmentManager fm = activity.getFragmentManager();
      FragmentTransaction fts = fm.beginTransaction();
      // Removing the fragment after the report stops later resumes from sending another result.
      fts.remove(this);
      fts.commit();
    }

    @Override
    public void onStart() {
      super.onStart();
      // The start on the user's return must not open the settings page again
      if (m_settingsShown)
        return;
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // The "package" URI with this application's name opens its own details page, where the user
      // can toggle permissions.
      Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
      intent.setData(uri);
      startActivity(intent);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @RequiresApi(Build.VERSION_CODES.M)
  public static class RequestPermissionFragment extends Fragment {
    private String m_gameObject;
    private String m_method;
    private String m_permission;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the permission name's hash without its sign bit, as passed in onStart.
      // Results with any other code are ignored, and the fragment stays attached.
      if (requestCode == (m_permission.hashCode() & Integer.MAX_VALUE)) {
        // An empty result array means the request was interrupted, and it counts as a refusal.
        boolean hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        UnityPlayer.UnitySendMessage(m_gameObject, m_method, String.valueOf(hasPermission));
        // Remove the fragment once the result is sent
        Activity activity = UnityPlayer.currentActivity;
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction fts = fm.beginTransaction();
        fts.remove(this);
        fts.commit();
      }
    }

    @Override
    public void onStart() {
      super.onStart();
      // Exactly one permission is requested, so grantResults[0] in the callback refers to it. A
      // negative request code gets no result, so the hash's sign bit is cleared.
      requestPermissions(new String[]{m_permission}, m_permission.hashCode() & Integer.MAX_VALUE);
    }
  }
}
