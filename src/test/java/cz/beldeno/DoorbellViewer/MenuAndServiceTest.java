/*
 * Robolectric tests of the main menu, the SIP service and the log. They cover the about dialog and
 * its manual, sending the log and exiting, the service's notification, volume key handling,
 * concurrent logging, and blanking the screen by proximity during a call. Checks read what the
 * activity started or stopped through its shadow, or files the app writes under the folder field.
 */
package cz.beldeno.DoorbellViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.Linphone.SipService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder these tests read the app's log.txt and manual_linkcom.pdf from.
     */
    private final File folder = new File("/sdcard/" + app.getPackageName());

    @Test
    public void aboutShowsTheAppAndItsManual() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(main).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Door Manager 0.95\nCopyright the Door Manager authors\nhttps://doormanager.example.com\nWi-Fi is not enabled",
                shadowOf(about).getMessage().toString());

        // The folder is replaced by a plain file of the same name, so the manual can't be written
        // into it. The manual button then starts nothing, and the finally block removes the file
        // again.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        folder.createNewFile();
        try {
            about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(app.getMainLooper()).idle();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            folder.delete();
        }
        // With the path free again, the same button leaves the manual in the folder and asks to
        // view it as a PDF.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(app.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(new File(folder, "manual_linkcom.pdf")), view.getData());
        assertTrue(new String(Files.readAllBytes(new File(folder, "manual_linkcom.pdf").toPath())).contains("Door Manager manual"));

        // Once Robolectric starts only activities that resolve, no viewer exists, and the app
        // shows a toast in place of the view.
        shadowOf(app).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.about);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void sendLogAndExit() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // The log goes out through a chooser wrapping a send intent, with log.txt attached and one
        // recipient.
        shadowOf(main).clickMenuItem(R.id.sendLog);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(new File(folder, "log.txt")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[]{"developer@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Exit stops SipService and finishes the activity.
        shadowOf(main).clickMenuItem(R.id.exit);
        assertEquals(SipService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void serviceNotifiesLogsAndTakesTheVolumeKeys() throws Exception {
        // Creating the service alone posts ongoing notification 0, which opens ActivityMain. It
        // also writes device details such as MODEL= into log.txt.
        ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("App running", notification.tickerText.toString());
        assertEquals(R.drawable.app_linkcom_icon, notification.icon);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ActivityMain.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(new String(Files.readAllBytes(new File(folder, "log.txt").toPath())).contains("MODEL="));

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        // A volume-up key on the main screen raises the voice call stream by one step, from 3 to
        // 4.
        controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        controller.pause().stop().destroy();
        service.destroy();
    }

    @Test
    public void eventsLoggedAtOnceAreWrittenOnceEach() throws Exception {
        ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
        // nanoTime makes this run's lines unique, so lines left in log.txt by earlier runs don't
        // count.
        String run = "event " + System.nanoTime() + " ";
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            String thread = run + t + "/";
            threads[t] = new Thread(() -> {
                // Four threads log 40 events each at the same time; every one of the 160 lines
                // must appear exactly once.
                for (int i = 0; i < 40; i++) Logger.logEvent(thread + i);
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        Logger.logEvent(run + "end");
        List<String> lines = Files.readAllLines(new File(folder, "log.txt").toPath());
        for (int t = 0; t < threads.length; t++)
            for (int i = 0; i < 40; i++) assertEquals(run + t + "/" + i, 1, Collections.frequency(lines, run + t + "/" + i));

        File log = new File(folder, "log.txt");
        // A directory at the log's path makes the write of lost fail, and logEvent must not throw.
        // Once the empty directory is deleted, the next event creates the file again.
        log.delete();
        log.mkdir();
        Logger.logEvent(run + "lost");
        log.delete();
        Logger.logEvent(run + "kept");
        assertTrue(Files.readAllLines(log.toPath()).contains(run + "kept"));
        service.destroy();
    }

    @Test
    public void proximityBlanksTheScreenDuringACall() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A proximity sensor with a maximum range of 5; the test sends readings of 0 and then 5,
        // the full range.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
        TestSupport.save("Gate", 1, null);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        main.findViewById(R.id.acceptButton).performClick();
        TestSupport.waitFor("the call", () -> main.inCall);
        // The first child of the content frame is the layout the activity set, and the sensor
        // drives its visibility.
        View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);

        // A reading of 0 during the call hides the content. After the call ends, a reading of 5
        // shows it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).setTimestamp(1).build());
        assertEquals(View.INVISIBLE, content.getVisibility());
        main.findViewById(R.id.acceptButton).performClick();
        TestSupport.waitFor("the end", () -> !main.inCall);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).setTimestamp(2).build());
        assertEquals(View.VISIBLE, content.getVisibility());
        controller.pause().stop().destroy();
        service.destroy();
    }
}
