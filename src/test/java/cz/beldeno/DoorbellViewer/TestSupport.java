/*
 * save() fills a Doorbell with a loopback address, fixed credentials and versions, plus the
 * caller's name, port and SIP name. It stores the Doorbell with DoorbellMeta and returns it as
 * read back from the provider. waitFor() alternates driving the main looper with short real sleeps
 * until a condition holds, and fails the test after 15 seconds of wall time.
 */
package cz.beldeno.DoorbellViewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: a doorphone saved through the app's provider, waiting on the main looper. */
final class TestSupport {
    static Doorbell save(String name, int port, String sipName) {
        Doorbell doorbell = new Doorbell();
        doorbell.name = name;
        doorbell.mjpegUrl = "127.0.0.1";
        // The port is kept as a string; for example, 8080 is stored as "8080".
        doorbell.port = String.valueOf(port);
        doorbell.username = "admin";
        doorbell.password = "secret";
        doorbell.version = "2.0";
        doorbell.biosVersion = "1.0";
        doorbell.sipName = sipName;
        DoorbellMeta.saveDoorbell(RuntimeEnvironment.getApplication().getContentResolver(), doorbell);
        Doorbell[] all = DoorbellMeta.getAllDoorbell(RuntimeEnvironment.getApplication().getContentResolver());
        // Returns the last record the provider lists, which is a read-back object rather than the
        // one built above, so it carries whatever the provider stored. This assumes the new record
        // is listed last, and an empty list throws ArrayIndexOutOfBoundsException.
        return all[all.length - 1];
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // In Robolectric's paused looper mode the main looper runs tasks only when told to.
            // Advancing its clock by 20 ms runs tasks posted to the main thread, such as results
            // from background threads, before the condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition, so a condition met on the last
            // pass still counts. fail throws AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // A real sleep gives background threads wall time to make progress. An interrupt
                // is rethrown unchecked because waitFor declares no checked exception.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
