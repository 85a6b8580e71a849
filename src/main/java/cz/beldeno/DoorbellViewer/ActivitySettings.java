/*
 * Preference screen for the app. On small and normal screens it removes the tablet category. On
 * larger screens it enables the auto-maximize option only while one-window mode is off, and sets
 * RECREATE when that mode changes. Changing an audio, SIP account, gain or echo-cancellation key
 * sets needReset, and onStop then restarts SipService. Echo calibration runs through SipManager,
 * and its result updates the calibration summary and the echo-cancellation checkbox.
 */
package cz.beldeno.DoorbellViewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.Linphone.SipManager;
import cz.beldeno.DoorbellViewer.Linphone.SipService;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.Log;

public class ActivitySettings extends PreferenceActivity implements SipManager.EcCalibrationListener {
    private CheckBoxPreference ecPref;
    private Preference ecCalibratePref;

    /**
     * Result code set whenever the one-window mode checkbox changes, which happens only on larger
     * screens.
     */
    public final static int RECREATE = 3;

    /**
     * Set by the listener and consumed and cleared in onStop.
     */
    private boolean needReset;

    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only these keys mark the SIP service for a restart; other keys simply change the
            // preference.
            if (key.equals(getString(R.string.audioKey))
                    || key.equals(getString(R.string.pref_username_key))
                    || key.equals(getString(R.string.pref_passwd_key))
                    || key.equals(getString(R.string.pref_domain_key)) || key.equals(getString(R.string.gainKey))
                    || key.equals(getString(R.string.pref_echo_cancellation_key))) {
                needReset = true;
            }

            if (key.equals(getString(R.string.gainKey))) {
                Logger.logEvent("Gain has changed to: " + sharedPreferences.getInt(key, 0));
            } else if (key.equals(getString(R.string.pref_echo_cancellation_key))) {
                Logger.logEvent("Echo is enabled: " + sharedPreferences.getBoolean(key, false));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.settings);
        PreferenceScreen prefScreen = getPreferenceScreen();

        // Masks the screen-size bits out of screenLayout.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Preference tablet = prefScreen.findPreference(getString(R.string.pref_tablet_category));
                prefScreen.removePreference(tablet);
                break;
            default:
                final CheckBoxPreference maximizeWindowPref = (CheckBoxPreference) findPreference(getString(R.string.autoMaxCallWindowKey));
                final CheckBoxPreference oneWindowPref = (CheckBoxPreference) findPreference(getString(R.string.pref_one_window_mode_key));
                // Takes its starting state from the stored one-window setting.
                maximizeWindowPref.setEnabled(!oneWindowPref.isChecked());

                oneWindowPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean result = true;
                        // A non-Boolean value is refused by returning false, so it is not stored.
                        if (newValue instanceof Boolean) {
                            maximizeWindowPref.setEnabled(!(Boolean) newValue);
                            setResult(RECREATE);
                        } else {
                            result = false;
                        }
                        return result;
                    }
                });
                break;
        }

        ecCalibratePref = findPreference(getString(R.string.pref_echo_canceller_calibration_key));
        ecCalibratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Logger.logEvent("Started echo calibration");
                startEcCalibration();
                // Returning false leaves the click to the default handling.
                return false;
            }
        });

        ecPref = (CheckBoxPreference) findPreference(getString(R.string.pref_echo_cancellation_key));
    }

    protected void startEcCalibration() {
        try {
            // Passes this activity as the listener, so results arrive in onEcCalibrationStatus. On
            // LinphoneCoreException the summary and the stored flag stay as they were, and only a
            // warning is logged.
            SipManager.getInstance().startEcCalibration(this);
            ecCalibratePref.setSummary(R.string.ec_calibrating);
            ecCalibratePref.getEditor()
                    .putBoolean(getString(R.string.pref_echo_canceller_calibration_key), false)
                    .commit();
        } catch (LinphoneCoreException e) {
            Log.w(e, "Cannot calibrate EC");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is active only between onStart and onStop, so changes made while the screen
        // is stopped do not set needReset.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
        // The restart happens once per stop that follows a change, after the listener is removed.
        // Stopping and then starting the service makes it reload the preferences.
        if (needReset) {
            stopService(new Intent(this, SipService.class));
            startService(new Intent(this, SipService.class));
            needReset = false;
        }
    }

    @Override
    public void onEcCalibrationStatus(final LinphoneCore.EcCalibratorStatus status, final int delayMs) {
        // Posted to the UI thread because the handler changes preference views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // DoneNoEcho, or a Done status under 50 ms, counts as no echo and turns cancellation
                // off. For example, 30 ms shows no echo, while 120 ms shows the calibrated 120 ms
                // and turns it on. Failed keeps cancellation on, and other statuses change nothing.
                if (status == LinphoneCore.EcCalibratorStatus.DoneNoEcho || status == LinphoneCore.EcCalibratorStatus.Done && delayMs < 50) {
                    ecCalibratePref.setSummary(R.string.no_echo);
                    // setChecked stores the value. If that changes it while the screen is started,
                    // the listener also sets needReset for the echo key.
                    ecPref.setChecked(false);
                } else if (status == LinphoneCore.EcCalibratorStatus.Done) {
                    ecCalibratePref.setSummary(String.format(getString(R.string.ec_calibrated), delayMs));
                    ecPref.setChecked(true);
                } else if (status == LinphoneCore.EcCalibratorStatus.Failed) {
                    ecCalibratePref.setSummary(R.string.error);
                    ecPref.setChecked(true);
                }
            }
        });
    }
}
