/*
 * Routes each launch and then finishes. On a first start (the preference unset or true) it opens
 * the doorphone settings with the first-start extra, and otherwise it opens ActivityMain.
 */
package cz.beldeno.DoorbellViewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ActivityFirstRun extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean(getString(R.string.firtStartKey), true)) {
            Intent intent = new Intent(this, ActivityDoorbellSettings.class);
            intent.putExtra(getString(R.string.firtStartKey), true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ActivityMain.class);
            startActivity(intent);
        }
        finish();
    }
}
