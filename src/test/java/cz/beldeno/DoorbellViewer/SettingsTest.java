/*
 * Robolectric tests of the settings screens. They cover which preferences a screen size shows and
 * how switching off one window mode makes the main screen recreate itself with four views. They
 * also cover restarting the SIP service after audio changes, echo calibration results, the gain
 * seek bar and the SIP account screen. Preferences are driven through the list view with click, or
 * set directly, and results are read from the default shared preferences.
 */
package cz.beldeno.DoorbellViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import cz.beldeno.DoorbellViewer.Linphone.SipService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Finds the first list item whose key or title equals the argument and clicks it through the
     * list's shadow, as a tap would. String.valueOf gives "null" for a missing title, so the
     * compare can't throw, and no match fails the test.
     */
    private static void click(ActivitySettings settings, String keyOrTitle) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            if (keyOrTitle.equals(preference.getKey()) || keyOrTitle.equals(String.valueOf(preference.getTitle()))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no preference " + keyOrTitle);
    }

    /**
     * Settings is started for a result; its intent is taken from the shadow and used to build
     * ActivitySettings.
     */
    private ActivitySettings openFromTheMenu(ActivityMain main) {
        shadowOf(main).clickMenuItem(R.id.settings);
        return Robolectric.buildActivity(ActivitySettings.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void normalScreenHasNoTabletCategory() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertNull(settings.findPreference("tablet"));
    }

    @Test
    @Config(qualifiers = "large")
    public void oneWindowModeOffRecreatesTheMainScreenWithFourViews() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        assertFalse(controller.get().multiple);
        ActivitySettings settings = openFromTheMenu(controller.get());
        // autoMaxCallWindow stays disabled while oneWindowMode is on and becomes enabled once the
        // click turns it off. The screen then sets RECREATE as its result.
        assertFalse(settings.findPreference("autoMaxCallWindow").isEnabled());
        click(settings, "oneWindowMode");
        assertFalse(prefs.getBoolean("oneWindowMode", true));
        assertTrue(settings.findPreference("autoMaxCallWindow").isEnabled());
        assertEquals(ActivitySettings.RECREATE, shadowOf(settings).getResultCode());

        // The result is handed back as the main screen would receive it. After 200 ms of simulated
        // idling, the main screen has been rebuilt with four views.
        shadowOf(controller.get()).receiveResult(new Intent(app, ActivitySettings.class), ActivitySettings.RECREATE, null);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(controller.get().multiple);
        assertTrue(controller.get().findViewById(R.id.videoFragment4) != null);
        controller.pause().stop().destroy();
    }

    @Test
    public void changedAudioSettingsRestartTheService() {
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        ((ListPreference) controller.get().findPreference("audioMode")).setValue("1");
        controller.pause().stop();
        assertEquals(SipService.class.getName(), shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SipService.class.getName(), shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void echoCalibration() {
        ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        Preference calibration = settings.findPreference("echoCalibration");
        CheckBoxPreference echo = (CheckBoxPreference) settings.findPreference("echoCancellation");
        echo.setChecked(false);
        // Calibration shows a calibrating summary at once. After the main looper idles here, it
        // shows an error and turns echo cancellation back on.
        click(settings, "echoCalibration");
        assertEquals(app.getString(R.string.ec_calibrating), calibration.getSummary());
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error), calibration.getSummary());
        assertTrue(echo.isChecked());

        // A Done status with 30 ms counts as no echo and unchecks the box, while one with 120 ms
        // shows the delay and checks it. InProgress leaves the summary as it was, and DoneNoEcho
        // unchecks the box again.
        settings.onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus.Done, 30);
        assertEquals(app.getString(R.string.no_echo), calibration.getSummary());
        assertFalse(echo.isChecked());
        settings.onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus.Done, 120);
        assertEquals("Calibrated (120 ms)", calibration.getSummary());
        assertTrue(echo.isChecked());
        settings.onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus.InProgress, 0);
        assertEquals("Calibrated (120 ms)", calibration.getSummary());
        settings.onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus.DoneNoEcho, 0);
        assertEquals(app.getString(R.string.no_echo), calibration.getSummary());
        assertFalse(echo.isChecked());
        service.destroy();
    }

    @Test
    public void gainShowsAndStoresItsValue() {
        ActivitySettings first = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Opening the screen stores the default gain of 5, although nothing had been saved.
        assertEquals(5, prefs.getInt("gain", 0));
        assertEquals("5", ((TextView) first.getListView().findViewById(R.id.seekbarValue)).getText().toString());
        prefs.edit().putInt("gain", 7).commit();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals("7", ((TextView) settings.getListView().findViewById(R.id.seekbarValue)).getText().toString());
        View view = settings.findPreference("gain").getView(null, settings.getListView());
        SeekBar bar = view.findViewById(R.id.seekbar);
        // Stopping the touch stores the value. The shown and stored gain is one more than the
        // progress: here 2 + 1 = 3.
        bar.setProgress(2);
        ((SeekBarPreference) settings.findPreference("gain")).onStopTrackingTouch(bar);
        assertEquals("3", ((TextView) view.findViewById(R.id.seekbarValue)).getText().toString());
        assertEquals(3, prefs.getInt("gain", 0));
    }

    @Test
    public void sipAccountIsSavedOnlyWhenComplete() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        click(settings, "SIP account");
        // The old username is saved before the account screen opens, so its field shows it.
        prefs.edit().putString("sipUsername", "old").commit();
        ActivityController<ActivityUserSettings> controller = Robolectric.buildActivity(ActivityUserSettings.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        ActivityUserSettings account = controller.get();
        assertEquals("old", ((EditText) account.findViewById(R.id.editTextUsername)).getText().toString());
        ((EditText) account.findViewById(R.id.editTextUsername)).setText("flat12");
        ((EditText) account.findViewById(R.id.editTextPassword)).setText("pw");
        // Stopping with the domain empty leaves the stored username unchanged.
        controller.pause().stop();
        assertEquals("old", prefs.getString("sipUsername", ""));

        controller.restart().resume();
        ((EditText) account.findViewById(R.id.editTextUsername)).setText("flat12");
        ((EditText) account.findViewById(R.id.editTextPassword)).setText("pw");
        ((EditText) account.findViewById(R.id.editTextDomain)).setText("sip.example");
        // With username, password and domain all filled, stopping saves all three.
        controller.pause().stop();
        assertEquals("flat12", prefs.getString("sipUsername", ""));
        assertEquals("pw", prefs.getString("sipPassword", ""));
        assertEquals("sip.example", prefs.getString("sipDomain", ""));
    }
}
