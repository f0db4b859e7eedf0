package se.norrotec.mobil;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import se.lanteno.dynapp.Bootstrap;
import se.lanteno.dynapp.SyncStart;

/**
 * Launcher to which the Android system delegates control. Shows a splash screen,
 * runs the bootstrap and then forwards the user to {@link TouristGuide}. Always
 * triggers a call to {@link SyncStart#checkNow} to make sure we have fresh data.
 * 
 * @see Bootstrap
 * @see SyncStart
 */
public class LauncherActivity extends Activity {

  private static final String TAG = LauncherActivity.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.splash);
    // The bootstrap runs off the UI thread so the splash screen stays responsive.
    new BootstrapTask().execute();
  }

  private class BootstrapTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      try {
        Log.d(TAG, "Begin bootstrap");
        Bootstrap.bootstrap(LauncherActivity.this);
        Log.d(TAG, "Bootstrap finished");
      } catch (Exception e) {
        Log.e(TAG, "Bootstrap fail.", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      Log.d(TAG, "Trigger sync");
      // onPostExecute runs on the UI thread after the bootstrap returns.
      SyncStart.checkNow(LauncherActivity.this);
      Log.d(TAG, "Launching TouristGuide");
      Intent intent = new Intent(LauncherActivity.this, TouristGuide.class);
      LauncherActivity.this.startActivity(intent);
      // Finish so that back from TouristGuide doesn't return to the splash screen.
      LauncherActivity.this.finish();
    }
  }
}
