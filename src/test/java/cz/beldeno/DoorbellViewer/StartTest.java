/*
 * Checks, under Robolectric, which screen the app's launcher entry leads to. launch() starts
 * ActivityFirstRun with the package's launch intent, asserts that the next activity it starts is
 * the expected class, and hands that intent back. Each test then builds the target activity from
 * exactly what the first-run screen sent. With fresh preferences the settings list opens with the
 * welcome dialog; once firstStart is stored as false, the main screen opens with its video
 * fragment and starts SipService.
 */
package cz.beldeno.DoorbellViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import cz.beldeno.DoorbellViewer.Linphone.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * If ActivityFirstRun starts no activity, next is null and the comparison below ends in a
     * NullPointerException instead of an assertion message.
     */
    static Intent launch(Class<? extends Activity> expected) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start and resume, where it records the
        // activity it starts next; getNextStartedActivity then takes the earliest intent recorded.
        Activity first = Robolectric.buildActivity(ActivityFirstRun.class, launcher).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstStartOpensTheListWithTheWelcome() {
        Robolectric.buildActivity(ActivityDoorbellSettings.class, launch(ActivityDoorbellSettings.class)).setup();
        // Compares the text of the most recently shown alert dialog with the welcome string
        // resource, so another dialog shown after the welcome one would make this fail.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.welcomeMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void laterStartsOpenTheMainScreen() {
        // commit() writes synchronously, so the flag is stored before ActivityFirstRun reads the
        // preferences inside launch().
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStart", false).commit();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launch(ActivityMain.class)).setup();
        ActivityMain main = controller.get();
        // A non-null view shows that the fragment with the id videoFragment was created and
        // inflated during setup.
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.videoFragment).getView());
        // Only the first started service is checked, so SipService has to be the first service
        // that ActivityMain starts.
        assertEquals(SipService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Running pause, stop and destroy makes the activity's teardown code run before the test
        // ends.
        controller.pause().stop().destroy();
    }
}
