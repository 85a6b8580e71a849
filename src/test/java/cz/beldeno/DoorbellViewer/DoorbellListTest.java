/*
 * Robolectric tests of the doorphone list screen against a Doorphone test server, started before
 * each test with a host name, SIP mode "S" and SIP name "front". add() fills in and confirms the
 * add dialog. Each test then waits for the saved row or for the error dialog, because the check
 * against the server finishes later. Further tests cover deleting a checked row and what back does
 * on the first start.
 */
package cz.beldeno.DoorbellViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;

import doorphone.Doorphone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DoorbellListTest {
    /**
     * Built with the credentials add() sends with "secret"; any other password makes adding fail,
     * as addingErrors checks.
     */
    private final Doorphone doorphone = new Doorphone("admin", "secret");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private int port;

    @Before
    public void startDoorphone() throws Exception {
        doorphone.hostName = "Front door";
        doorphone.sipMode = "S";
        doorphone.sipName = "front";
        // start(0) returns the port the server listens on, and every add and save in these tests
        // uses it.
        port = doorphone.start(0);
    }

    @After
    public void stopDoorphone() {
        doorphone.stop();
    }

    /**
     * Opens a new settings screen for each add and always sends username admin. Pressing the
     * positive button only starts the check, so callers must wait for its outcome.
     */
    private ActivityDoorbellSettings add(String address, String port, String password) {
        ActivityDoorbellSettings activity = Robolectric.buildActivity(ActivityDoorbellSettings.class).setup().get();
        activity.findViewById(R.id.addDoorbell).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.doorbellUrl)).setText(address);
        ((EditText) dialog.findViewById(R.id.doorbellPort)).setText(port);
        ((EditText) dialog.findViewById(R.id.doorbellUsername)).setText("admin");
        ((EditText) dialog.findViewById(R.id.doorbellPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /**
     * Waits until the newest alert dialog carries this message, then checks that nothing was
     * saved.
     */
    private void assertError(int message) {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        TestSupport.waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(0, DoorbellMeta.getDoorbellCount(resolver));
    }

    /**
     * Saved values come from the doorphone's reply, not the dialog: name, versions 2.0 and 1.0,
     * camera, and SIP mode "S" stored as sipServer with name front. The list row shows name,
     * address and port.
     */
    @Test
    public void addingSavesWhatTheDoorphoneReports() {
        ActivityDoorbellSettings activity = add("127.0.0.1", String.valueOf(port), "secret");
        TestSupport.waitFor("the save", () -> DoorbellMeta.getDoorbellCount(resolver) == 1);
        Doorbell saved = DoorbellMeta.getAllDoorbell(resolver)[0];
        assertEquals("Front door", saved.name);
        assertEquals("2.0", saved.version);
        assertEquals("1.0", saved.biosVersion);
        assertTrue(saved.hasCamera);
        assertEquals(InfoListener.SipMode.sipServer, saved.sipMode);
        assertEquals("front", saved.sipName);
        ListView list = activity.findViewById(R.id.doorbellList);
        TestSupport.waitFor("the list", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals("Front door, 127.0.0.1, " + port, ((TextView) list.getChildAt(0)).getText().toString());
    }

    /**
     * Every failure leaves the table empty. An empty address fails before any request reaches the
     * doorphone; a wrong password and a stopped doorphone both give unableConnectDoorPhone.
     */
    @Test
    public void addingErrors() {
        add("", String.valueOf(port), "secret");
        assertError(R.string.invalidUrl);
        assertTrue(doorphone.requests.isEmpty());

        add("127.0.0.1", String.valueOf(port), "wrong");
        assertError(R.string.unableConnectDoorPhone);

        // The server otherwise reports 2.0, which is accepted; 1.6 is refused with
        // wrongVersionNumber.
        doorphone.version = "1.6";
        add("127.0.0.1", String.valueOf(port), "secret");
        assertError(R.string.wrongVersionNumber);

        doorphone.stop();
        add("127.0.0.1", String.valueOf(port), "secret");
        assertError(R.string.unableConnectDoorPhone);
    }

    /**
     * Clicking the first row checks it, and delete removes only that doorphone; the database and
     * the adapter both drop to one entry.
     */
    @Test
    public void deletingRemovesTheCheckedDoorphone() {
        TestSupport.save("first", port, null);
        Doorbell second = TestSupport.save("second", port, null);
        ActivityDoorbellSettings activity = Robolectric.buildActivity(ActivityDoorbellSettings.class).setup().get();
        ListView list = activity.findViewById(R.id.doorbellList);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.deleteDoorbell).performClick();
        Doorbell[] left = DoorbellMeta.getAllDoorbell(resolver);
        assertEquals(1, left.length);
        assertEquals(second.id, left[0].id);
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * With the firstStart extra, back clears the firstStart preference, opens ActivityMain and
     * finishes. Without the extra, back only finishes.
     */
    @Test
    public void backOnTheFirstStartOpensTheMainScreen() {
        ActivityController<ActivityDoorbellSettings> first = Robolectric.buildActivity(ActivityDoorbellSettings.class,
                new Intent().putExtra("firstStart", true)).setup();
        first.get().onBackPressed();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(first.get()).getBoolean("firstStart", true));
        assertEquals(ActivityMain.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        ActivityDoorbellSettings later = Robolectric.buildActivity(ActivityDoorbellSettings.class).setup().get();
        later.onBackPressed();
        assertNull(shadowOf(later).getNextStartedActivity());
        assertTrue(later.isFinishing());
    }
}
