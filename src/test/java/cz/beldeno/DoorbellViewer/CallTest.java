/*
 * Robolectric tests of calling from the main screen. Each builds ActivityMain and SipService,
 * drives calls through the on-screen buttons and the static LinphoneCore.receiveCall and hangUp
 * hooks, and checks button pictures, toasts, the call window and the service's broadcasts to the
 * screens. A receiver registered before each test records those broadcasts, and waitForState polls
 * the record, because state changes arrive through posted callbacks. The activity and service
 * controllers are torn down after every test.
 */
package cz.beldeno.DoorbellViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Linphone.SipService;

import doorphone.Doorphone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the service reports to the screens: "address state". */
    private final List<String> reported = new CopyOnWriteArrayList<>();
    private ServiceController<SipService> service;
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    @Before
    public void listen() {
        // the phone's ringtone, which the service plays on an incoming call
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records the call address and the state number from each screen-request broadcast, to
        // match the strings the tests build with State.value(). A copy-on-write list means
        // iterating it in contains never meets a concurrent change.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported.add(intent.getStringExtra(SipService.INTENT_EXTRA_CALL_REQUEST) + " "
                        + intent.getExtras().get(SipService.INTENT_EXTRA_CALL_REQUEST_DATA));
            }
        }, new IntentFilter(ActivityMain.INTENT_SERVICE_REQUEST));
    }

    @After
    public void stopAll() {
        // Either controller may be null, because incomingCallWithTheMainScreenClosed builds only
        // the service.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /**
     * commit() writes synchronously, so the activity and service built next read these values.
     * With "1", callPrefix goes in front of the SIP name, as
     * outgoingCallThroughTheSipServerDialsTheSipName shows.
     */
    private void settings(String audioMode, String prefix) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("audioMode", audioMode)
                .putString("callPrefix", prefix).commit();
    }

    /**
     * Builds the main screen first and then the service; the tests reach the service only through
     * the engine hooks and broadcasts.
     */
    private ActivityMain start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        service = Robolectric.buildService(SipService.class).create();
        TestSupport.waitFor("the engine", () -> true);
        return main;
    }

    /**
     * Looks up a view inside one fragment of the main screen, so a test can press the buttons of a
     * chosen doorphone page.
     */
    private View button(int fragment, int id) {
        return MainScreenTest.fragment(main, fragment).getView().findViewById(id);
    }

    /**
     * Gives the drawable resource a background was made from; the tests tell the call and end-call
     * buttons apart this way.
     */
    private int picture(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /**
     * Waits until the record holds this exact address and state string.
     */
    private void waitForState(String report) {
        TestSupport.waitFor(report, () -> reported.contains(report));
    }

    /**
     * Direct mode "0" with no SIP name: pressing call dials the doorphone's own host and reaches
     * OutgoingInit, and the button turns into end-call.
     */
    @Test
    public void outgoingCallDialsTheDoorphone() {
        settings("0", "");
        TestSupport.save("Gate", 1, null);
        start();
        button(R.id.videoFragment, R.id.acceptButton).performClick();
        waitForState("sip:udvguard@127.0.0.1 " + LinphoneCall.State.OutgoingInit.value());
        assertTrue(main.inCall);
        assertEquals(R.drawable.linkcom_call_end_button, picture(button(R.id.videoFragment, R.id.acceptButton)));
    }

    /**
     * Server mode "1" dials the prefix plus the SIP name rather than the doorphone host; prefix
     * "*" and name "front" give the dialled user "*front".
     */
    @Test
    public void outgoingCallThroughTheSipServerDialsTheSipName() {
        settings("1", "*");
        TestSupport.save("Gate", 1, "front");
        start();
        button(R.id.videoFragment, R.id.acceptButton).performClick();
        waitForState("sip:*front " + LinphoneCall.State.OutgoingInit.value());
    }

    /**
     * On a large screen with oneWindowMode off, several pages show. A page with no doorphone
     * toasts noDoorbellSet. In server mode, a doorphone with no SIP name fails asynchronously with
     * connectionError and stays idle. Once a call runs, pressing call on any other page toasts
     * nextCallError.
     */
    @Test
    @Config(qualifiers = "large")
    public void outgoingCallErrors() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("oneWindowMode", false).commit();
        settings("1", "");
        TestSupport.save("named", 1, "front");
        TestSupport.save("unnamed", 1, null);
        start();
        button(R.id.videoFragment4, R.id.acceptButton).performClick();
        assertEquals(app.getString(R.string.noDoorbellSet), ShadowToast.getTextOfLatestToast());

        button(R.id.videoFragment2, R.id.acceptButton).performClick();
        TestSupport.waitFor("the error", () -> app.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.inCall);
        assertEquals(R.drawable.linkcom_call_button, picture(button(R.id.videoFragment2, R.id.acceptButton)));

        button(R.id.videoFragment, R.id.acceptButton).performClick();
        TestSupport.waitFor("the call", () -> main.inCall);
        button(R.id.videoFragment4, R.id.acceptButton).performClick();
        assertEquals(app.getString(R.string.nextCallError), ShadowToast.getTextOfLatestToast());
        // Resetting makes the last check prove that the second page raised its own toast, not the
        // one left from videoFragment4.
        ShadowToast.reset();
        button(R.id.videoFragment2, R.id.acceptButton).performClick();
        assertEquals(app.getString(R.string.nextCallError), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The caller's user part is matched against the saved SIP names, so "back" opens the second
     * doorphone's page with the incoming buttons and sets incomingCall. Declining releases the
     * call and hides the buttons.
     */
    @Test
    public void incomingCallShowsOnTheCallingDoorphonesPage() {
        settings("1", "");
        TestSupport.save("first", 1, "front");
        Doorbell second = TestSupport.save("second", 1, "back");
        start();
        LinphoneCore.receiveCall("sip:back@sip.example");
        TestSupport.waitFor("the incoming buttons", () -> button(R.id.videoFragment, R.id.incomingButtonContainer).getVisibility() == View.VISIBLE);
        assertEquals(second.id, MainScreenTest.fragment(main, R.id.videoFragment).currentDoorbellId);
        assertTrue(main.incomingCall);

        button(R.id.videoFragment, R.id.declineFragButton).performClick();
        waitForState("sip:back@sip.example " + LinphoneCall.State.CallReleased.value());
        assertFalse(main.incomingCall);
        assertEquals(View.GONE, button(R.id.videoFragment, R.id.incomingButtonContainer).getVisibility());

        // A caller that matches no saved doorphone is released by the app itself, with an
        // unknownCaller toast.
        LinphoneCall unknown = LinphoneCore.receiveCall("sip:udvguard@10.0.0.9");
        TestSupport.waitFor("the hang-up", () -> unknown.getState() == LinphoneCall.State.CallReleased);
        assertEquals(app.getString(R.string.unknownCaller), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no main screen, an incoming call is released until popUp is set. After that, the
     * service starts ActivityMain with the caller address and the IncomingReceived state as
     * extras.
     */
    @Test
    public void incomingCallWithTheMainScreenClosed() {
        service = Robolectric.buildService(SipService.class).create();
        LinphoneCall refused = LinphoneCore.receiveCall("sip:udvguard@127.0.0.1");
        TestSupport.waitFor("the hang-up", () -> refused.getState() == LinphoneCall.State.CallReleased);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("popUp", true).commit();
        LinphoneCore.receiveCall("sip:udvguard@127.0.0.1");
        TestSupport.waitFor("the screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), opened.getComponent().getClassName());
        assertEquals("sip:udvguard@127.0.0.1", opened.getStringExtra(SipService.INTENT_EXTRA_CALL_REQUEST));
        assertEquals(LinphoneCall.State.IncomingReceived.value(), opened.getIntExtra(SipService.INTENT_EXTRA_CALL_REQUEST_DATA, -1));
    }

    /**
     * Accepting an incoming call reaches Connected and shows end-call. The speaker button turns
     * the speakerphone on and then off, and the call button then releases the call.
     */
    @Test
    public void acceptSpeakerAndEnd() {
        settings("0", "");
        TestSupport.save("Gate", 1, null);
        start();
        LinphoneCore.receiveCall("sip:udvguard@127.0.0.1");
        TestSupport.waitFor("the incoming buttons", () -> main.incomingCall);
        button(R.id.videoFragment, R.id.acceptFragButton).performClick();
        waitForState("sip:udvguard@127.0.0.1 " + LinphoneCall.State.Connected.value());
        assertTrue(main.inCall);
        assertEquals(R.drawable.linkcom_call_end_button, picture(button(R.id.videoFragment, R.id.acceptButton)));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        button(R.id.videoFragment, R.id.speakerButton).performClick();
        TestSupport.waitFor("the speaker", audio::isSpeakerphoneOn);
        button(R.id.videoFragment, R.id.speakerButton).performClick();
        TestSupport.waitFor("the earpiece", () -> !audio.isSpeakerphoneOn());

        button(R.id.videoFragment, R.id.acceptButton).performClick();
        waitForState("sip:udvguard@127.0.0.1 " + LinphoneCall.State.CallReleased.value());
        assertFalse(main.inCall);
        assertEquals(R.drawable.linkcom_call_button, picture(button(R.id.videoFragment, R.id.acceptButton)));
    }

    /** The call window over the main screen, which a phone then only pauses (the window is translucent). */
    private ActivityController<ActivityCall> openWindow(Intent maximize) {
        // The window is built from the very intent the main screen started for a result.
        controller.pause();
        return Robolectric.buildActivity(ActivityCall.class, maximize).setup();
    }

    /**
     * Hands the window's result code to the main screen as the answer to the maximize request,
     * then destroys the window and resumes the main screen, since Android delivers results before
     * onResume.
     */
    private void closeWindow(ActivityController<ActivityCall> window, Intent maximize) {
        shadowOf(main).receiveResult(maximize, shadowOf(window.get()).getResultCode(), null);
        window.pause().stop().destroy();
        controller.resume();
    }

    /**
     * Starts an outgoing call, waits for it, presses maximize and returns the intent the main
     * screen started for a result.
     */
    private Intent callAndMaximize() {
        button(R.id.videoFragment, R.id.acceptButton).performClick();
        TestSupport.waitFor("the call", () -> main.inCall);
        button(R.id.videoFragment, R.id.maximizeButton).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * Uses a Doorphone test server on the port start(0) returns. A MINIMIZE result keeps the call
     * and the end-call button. On the second window, a pulse on relay 0 shows up as
     * controlButton1's tag, and hanging up from the window releases the call with CALL_END.
     */
    @Test
    public void callWindow() throws Exception {
        settings("0", "");
        Doorphone door = new Doorphone("admin", "secret");
        Doorbell gate = TestSupport.save("Gate", door.start(0), null);
        start();
        Intent maximize = callAndMaximize();
        assertEquals(gate.id, maximize.getIntExtra(MjpegViewFragment.INTENT_DOORPHONE, -1));

        ActivityController<ActivityCall> minimized = openWindow(maximize);
        View toggle = minimized.get().findViewById(R.id.maximizeButton);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertEquals(ActivityCall.MINIMIZE, shadowOf(minimized.get()).getResultCode());
        assertTrue(minimized.get().isFinishing());
        closeWindow(minimized, maximize);
        assertTrue(main.inCall);
        assertEquals(R.drawable.linkcom_call_end_button, picture(button(R.id.videoFragment, R.id.acceptButton)));

        ActivityController<ActivityCall> window = openWindow(maximize);
        // The pause and resume cycle runs the window's onResume once more before the pulse is
        // sent.
        window.pause().resume();
        door.pulse(0);
        TestSupport.waitFor("the relay", () -> Boolean.TRUE.equals(window.get().findViewById(R.id.controlButton1).getTag()));
        door.stop();
        window.get().findViewById(R.id.acceptButton).performClick();
        waitForState("sip:udvguard@127.0.0.1 " + LinphoneCall.State.CallReleased.value());
        assertEquals(ActivityCall.CALL_END, shadowOf(window.get()).getResultCode());
        closeWindow(window, maximize);
        assertFalse(main.inCall);
        assertEquals(R.drawable.linkcom_call_button, picture(button(R.id.videoFragment, R.id.acceptButton)));
    }

    /**
     * A hang-up from the doorphone finishes the window by itself with CALL_END and resets the main
     * screen's button even before the result is delivered.
     */
    @Test
    public void callWindowClosesWhenTheDoorphoneHangsUp() {
        settings("0", "");
        TestSupport.save("Gate", 1, null);
        start();
        Intent maximize = callAndMaximize();
        ActivityController<ActivityCall> window = openWindow(maximize);
        LinphoneCore.hangUp();
        TestSupport.waitFor("the window closing", window.get()::isFinishing);
        assertEquals(ActivityCall.CALL_END, shadowOf(window.get()).getResultCode());
        assertEquals(R.drawable.linkcom_call_button, picture(button(R.id.videoFragment, R.id.acceptButton)));
        closeWindow(window, maximize);
        assertFalse(main.inCall);
    }

    /**
     * With autoMaxCallWindow on a large screen, accepting starts ActivityCall for a result, and
     * that window's theme is translucent. After the doorphone hangs up and the window returns, no
     * second window is started.
     */
    @Test
    @Config(qualifiers = "large")
    public void callWindowOpensByItselfOnALargeScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("oneWindowMode", false)
                .putBoolean("autoMaxCallWindow", true).commit();
        settings("0", "");
        TestSupport.save("Gate", 1, null);
        start();
        LinphoneCall call = LinphoneCore.receiveCall("sip:udvguard@127.0.0.1");
        TestSupport.waitFor("the incoming buttons", () -> main.incomingCall);
        button(R.id.videoFragment, R.id.acceptFragButton).performClick();
        Intent maximize = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityCall.class.getName(), maximize.getComponent().getClassName());

        ActivityController<ActivityCall> window = openWindow(maximize);
        assertTrue(window.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        waitForState("sip:udvguard@127.0.0.1 " + LinphoneCall.State.StreamsRunning.value());
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        LinphoneCore.hangUp();
        TestSupport.waitFor("the window closing", window.get()::isFinishing);
        closeWindow(window, maximize);
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    /**
     * Server mode with credentials: registering shows the user and domain in an "Registration Ok"
     * toast and as the ticker of notification 0.
     */
    @Test
    public void registrationShowsOnTheMainScreenAndInTheNotification() {
        settings("1", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sipUsername", "flat12")
                .putString("sipPassword", "pw").putString("sipDomain", "sip.example").commit();
        start();
        TestSupport.waitFor("the toast", () -> "Registration Ok flat12@sip.example".equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("flat12@sip.example", shadowOf(notifications).getNotification(0).tickerText.toString());
    }
}
