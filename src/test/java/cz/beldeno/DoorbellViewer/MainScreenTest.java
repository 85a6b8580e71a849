/*
 * Robolectric tests of the main screen against Doorphone instances run inside the test. Doorbells
 * are stored through TestSupport and read back through DoorbellMeta. Each test saves its doorbells
 * and launches ActivityMain. It then polls with TestSupport.waitFor for requests a doorphone
 * recorded, entries in DrawingSurfaceView.drawn, view tags or stored fields. The before and after
 * methods start and stop the shared doorphone and tear down the launched activity.
 */
package cz.beldeno.DoorbellViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener;
import cz.beldeno.DoorbellViewer.Linphone.SipService;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;

import doorphone.Doorphone;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Installing the recording shadow makes every SurfaceView in these tests hand out a recording
 * canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingSurfaceView.class)
public class MainScreenTest {
    private final Doorphone doorphone = new Doorphone("admin", "secret");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private int port;
    private ActivityController<ActivityMain> controller;

    @Before
    public void startDoorphone() throws Exception {
        port = doorphone.start(0);
        doorphone.pulseMillis = 300;
        // drawn is static and would otherwise carry frames from an earlier test.
        DrawingSurfaceView.drawn.clear();
    }

    @After
    public void stopAll() {
        // The controller is null when a test never launched. Pausing, stopping and destroying end
        // the activity before its doorphone is stopped.
        if (controller != null) controller.pause().stop().destroy();
        doorphone.stop();
    }

    private ActivityMain launch() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Runs main-looper tasks due within 100 ms of simulated time, so work the activity posted
        // on start has run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    static MjpegViewFragment fragment(ActivityMain main, int id) {
        return (MjpegViewFragment) main.getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * The shadow reports which drawable resource the background was built from; this is how these
     * tests tell the lock picture from the unlock one.
     */
    private int lockPicture(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /**
     * Clears drawn first, so the frame and name found come from after this call. The request count
     * is cumulative on that doorphone, which is why callers pass 1, 2 and then 3 for Gate. The
     * expected frame is 160x120 centred on the 320x240 surface: (320 - 160) / 2 = 80 and (240 -
     * 120) / 2 = 60.
     */
    private void waitForVideo(Doorphone from, int requests, String name) {
        DrawingSurfaceView.drawn.clear();
        TestSupport.waitFor(name + "'s frames", () -> from.requests.stream().filter("/video.mjpg"::equals).count() >= requests
                && DrawingSurfaceView.drawn.contains("frame 160x120 at [80,60][240,180]") && DrawingSurfaceView.drawn.contains("text " + name));
    }

    @Test
    public void videoIsDrawnInTheChosenSizeWithTheName() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("videoSize", "1").commit();
        doorphone.hostName = "Gate";
        Doorphone shed = new Doorphone("admin", "secret");
        shed.hostName = "Shed";
        TestSupport.save("Gate", port, null);
        Doorbell withPath = TestSupport.save("Shed", shed.start(0), null);
        // Shed's stored URL already ends in /video.mjpg, yet waitForVideo counts the same
        // /video.mjpg request on both doorphones.
        withPath.mjpegUrl += "/video.mjpg";
        DoorbellMeta.updateDoorbell(resolver, withPath);
        ActivityMain main = launch();
        MjpegView view = fragment(main, R.id.videoFragment).view;
        DrawingSurfaceView.showSurface(view);
        waitForVideo(doorphone, 1, "Gate");

        main.findViewById(R.id.rightDoorbell).performClick();
        waitForVideo(shed, 1, "Shed");
        main.findViewById(R.id.leftDoorbell).performClick();
        waitForVideo(doorphone, 2, "Gate");
        // Going to the background and losing the surface, then coming back with a new one, must
        // open the Gate stream a third time.
        controller.pause().stop();
        view.surfaceDestroyed(view.getHolder());
        controller.start().resume();
        DrawingSurfaceView.showSurface(view);
        waitForVideo(doorphone, 3, "Gate");

        // With both doorphones gone, the view draws a No image text in place of frames.
        shed.stop();
        doorphone.stop();
        TestSupport.waitFor("no image", () -> DrawingSurfaceView.drawn.contains("text No image"));
    }

    @Test
    public void aDoorphoneThatDoesNotAnswerLeavesTheScreenFree() throws Exception {
        // A socket that accepts connections but never answers. The ten-second accept timeout ends
        // the test, instead of hanging it, if no request arrives.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            TestSupport.save("Gate", silent.getLocalPort(), null);
            MjpegView view = fragment(launch(), R.id.videoFragment).view;
            view.surfaceCreated(view.getHolder());
            List<Socket> asked = new ArrayList<>();
            // Keeps accepting until a connection whose first line names /video.mjpg. Earlier
            // connections are kept open unanswered, and all of them are closed at the end.
            do asked.add(silent.accept());
            while (new Scanner(asked.get(asked.size() - 1).getInputStream()).findInLine("/video.mjpg") == null);
            // surfaceChanged runs off the test thread and must return within two seconds, or get
            // throws TimeoutException; the stalled stream must not hold it up.
            CompletableFuture.runAsync(() -> view.surfaceChanged(view.getHolder(), 0, 320, 240)).get(2, TimeUnit.SECONDS);
            for (Socket socket : asked) socket.close();
        }
    }

    @Test
    public void aRefusedLoginIsTriedAgainOnlyAfterAWait() throws Exception {
        // Its password differs from the secret of the other tests' doorphones, so the app's login
        // is refused here.
        Doorphone locked = new Doorphone("admin", "other");
        TestSupport.save("Gate", locked.start(0), null);
        launch();
        TestSupport.waitFor("the login", () -> locked.requests.contains("/events.txt"));
        // A second of waiting leaves room for quick retries, which would push the count past the
        // two first attempts.
        Thread.sleep(1000);
        // the view's first doorphone and its page's one, each tried once
        assertTrue(locked.requests.stream().filter("/events.txt"::equals).count() <= 2);
        locked.stop();
    }

    @Test
    public void arrowsPageThroughTheDoorphones() {
        Doorbell first = TestSupport.save("one", port, null);
        Doorbell second = TestSupport.save("two", port, null);
        Doorbell third = TestSupport.save("three", port, null);
        ActivityMain main = launch();
        MjpegViewFragment view = fragment(main, R.id.videoFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.arrowButtonContainer).getVisibility());
        // On the first page the left arrow is hidden, and on the last page the right one is.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.leftDoorbell).getVisibility());
        assertEquals(first.id, view.currentDoorbellId);

        main.findViewById(R.id.rightDoorbell).performClick();
        assertEquals(second.id, view.currentDoorbellId);
        main.findViewById(R.id.rightDoorbell).performClick();
        assertEquals(third.id, view.currentDoorbellId);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rightDoorbell).getVisibility());
        main.findViewById(R.id.leftDoorbell).performClick();
        assertEquals(second.id, view.currentDoorbellId);

        // The service is created before accept is pressed. During the call, a page turn keeps the
        // second doorbell and shows the in-call toast instead.
        Robolectric.buildService(SipService.class).create();
        view.getView().findViewById(R.id.acceptButton).performClick();
        TestSupport.waitFor("the call", () -> main.inCall);
        main.findViewById(R.id.leftDoorbell).performClick();
        assertEquals(second.id, view.currentDoorbellId);
        assertEquals(main.getString(R.string.currentlyInCall), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsFourViews() {
        // Four views need a large screen with oneWindowMode off; the arrows are then GONE.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("oneWindowMode", false).commit();
        TestSupport.save("one", port, null);
        ActivityMain main = launch();
        assertTrue(main.multiple);
        assertNotNull(fragment(main, R.id.videoFragment4).getView());
        assertEquals(View.GONE, main.findViewById(R.id.arrowButtonContainer).getVisibility());
    }

    @Test
    public void followingStoresWhatChangedAndShowsTheRelays() {
        Doorbell saved = TestSupport.save("old name", port, null);
        doorphone.hostName = "Back door";
        doorphone.version = "2.1";
        doorphone.swVersion = "1.1";
        doorphone.sipMode = "S";
        doorphone.sipName = "back";
        ActivityMain main = launch();
        // Waits on sipName, then reads the record once more and expects the name, versions, camera
        // and SIP mode stored with it. swVersion lands in biosVersion, and mode S becomes
        // sipServer.
        TestSupport.waitFor("the update", () -> "back".equals(DoorbellMeta.getDoorbell(resolver, saved.id).sipName));
        Doorbell updated = DoorbellMeta.getDoorbell(resolver, saved.id);
        assertEquals("Back door", updated.name);
        assertEquals("2.1", updated.version);
        assertEquals("1.1", updated.biosVersion);
        assertTrue(updated.hasCamera);
        assertEquals(InfoListener.SipMode.sipServer, updated.sipMode);

        View relay2 = main.findViewById(R.id.controlButton2);
        // pulse(1) on the doorphone shows on controlButton2: its tag turns TRUE with the unlock
        // picture, then FALSE with the lock picture once the pulse is over.
        doorphone.pulse(1);
        TestSupport.waitFor("unlocked", () -> Boolean.TRUE.equals(relay2.getTag()));
        assertEquals(R.drawable.linkcom_unlock_button, lockPicture(relay2));
        TestSupport.waitFor("locked", () -> Boolean.FALSE.equals(relay2.getTag()));
        assertEquals(R.drawable.linkcom_lock_button, lockPicture(relay2));
    }

    @Test
    public void relayButtonSwitchesTheRelay() {
        TestSupport.save("Gate", port, null);
        ActivityMain main = launch();
        View relay1 = main.findViewById(R.id.controlButton1);
        relay1.performClick();
        TestSupport.waitFor("unlocked", () -> Boolean.TRUE.equals(relay1.getTag()));
        assertEquals(R.drawable.linkcom_unlock_button, lockPicture(relay1));
        assertTrue(doorphone.requests.contains("/cgi-bin/remctrl.sh?id=relay1"));
        TestSupport.waitFor("locked again", () -> Boolean.FALSE.equals(relay1.getTag()));
        assertEquals(R.drawable.linkcom_lock_button, lockPicture(relay1));
    }

    @Test
    public void relaysActOnTheDoorphoneShownAfterAPageTurn() throws Exception {
        Doorphone shed = new Doorphone("admin", "secret");
        TestSupport.save("Gate", port, null);
        TestSupport.save("Shed", shed.start(0), null);
        ActivityMain main = launch();
        main.findViewById(R.id.rightDoorbell).performClick();
        main.findViewById(R.id.controlButton1).performClick();
        TestSupport.waitFor("the relay request", () -> shed.requests.contains("/cgi-bin/remctrl.sh?id=relay1"));
        // After the page turn, the relay request goes only to Shed, not to the first doorphone.
        assertFalse(doorphone.requests.contains("/cgi-bin/remctrl.sh?id=relay1"));
        shed.stop();
    }
}
