package com.calbevel.android.plugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

/**
 * This activity asks the user for the WRITE_EXTERNAL_STORAGE permission if needed, then starts Unity.
 */
public class RequestPermissionUnityActivity extends Activity {
  private AlertDialog m_alertDialog;

  /**
   * This part shows an alert to the user allowing him to grant the permission from the system or from the settings
   */
  @TargetApi(Build.VERSION_CODES.M)
  @RequiresApi(Build.VERSION_CODES.M)
  private void displayAlertBox() {
    // The dialog cannot be cancelled, so the only ways forward are the settings page or the system
    // prompt. Unity starts only once the permission is granted.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setTitle(R.string.alert_perm_title);
    builder.setMessage(R.string.alert_perm_msg);
    builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        goToSettings();
      }
    });
    builder.setPositiveButton(R.string.alert_perm_grant, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        requestPermission();
      }
    });
    m_alertDialog = builder.create();
    m_alertDialog.show();
  }

  /**
   * Go to the settings of the app
   */
  @TargetApi(Build.VERSION_CODES.M)
  @RequiresApi(Build.VERSION_CODES.M)
  private void goToSettings() {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", getPackageName(), null);
    intent.setData(uri);
    startActivity(intent);
    // Show the alert box again in case the user comes back to the activity without granting the permission
    displayAlertBox();
  }

  /**
   * Ask the system to request the permission from the user
   */
  @TargetApi(Build.VERSION_CODES.M)
  @RequiresApi(Build.VERSION_CODES.M)
  private void requestPermission() {
    // The permission name's hash is the request code; onRequestPermissionsResult compares against
    // the same expression.
    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
      Manifest.permission.WRITE_EXTERNAL_STORAGE.hashCode());
  }

  private void setBackgroundColor(int color) {
    View decorView = getWindow().getDecorView();
    decorView.setBackgroundColor(color);
  }

  private void startUnity() {
    Intent intent = new Intent(this, UnityPlayerActivity.class);
    startActivity(intent);
    // The dialog shown again after the settings page is still open on return; left open, it leaks
    if (m_alertDialog != null)
      m_alertDialog.dismiss();
    // Finishing this activity removes it from the back stack, so leaving Unity does not return to
    // the permission screen.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The black window stays behind the dialog while the permission is pending.
    setBackgroundColor(Color.BLACK);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
      || checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      // In case the permission is already granted when this activity is launched
      startUnity();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // marshmallow for android 6
      displayAlertBox();
    }
  }

  /**
   * Start Unity if the permission has been granted, otherwise show the alert box again
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == Manifest.permission.WRITE_EXTERNAL_STORAGE.hashCode()) {
      // A refusal or an empty result reopens the dialog, so there is no way past it without
      // granting the permission.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        startUnity();
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        displayAlertBox();
    }
  }

  /**
   * If the user came from the application settings, he already gave his permission, so the application can resume
   */
  @Override
  protected void onResume() {
    super.onResume();
    // This also runs on return from the settings page. A permission granted there starts Unity
    // without prompting again.
    if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      startUnity();
  }
}
