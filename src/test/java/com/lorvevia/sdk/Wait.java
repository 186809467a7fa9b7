/*
 * Gives the tests a bounded wait that keeps Robolectric's paused main looper moving, so answers
 * posted to it get to run. It also offers a way to run a blocking call on another thread, a
 * reproducible firmware file and a recorder of card events. until and offMain are meant for the
 * test thread, which Robolectric uses as the main thread.
 */
package com.lorvevia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: a bounded wait that drives the main looper, a firmware file and a recorder of card events. */
public class Wait {
    public static void until(BooleanSupplier condition) {
        // The deadline is 10 seconds of real time, while each idleFor moves the looper's clock on
        // by 100 ms, so delayed posts such as scan or connect timeouts fire well before the
        // deadline.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep lets other threads, such as the reader's, make progress
                // between checks.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a call that writes over BLE off the main thread, driving the main looper until it returns. */
    public static boolean offMain(BooleanSupplier call) {
        // result stays null until the call returns, which until polls for; a call that never
        // returns ends in the 10 second timeout.
        Boolean[] result = new Boolean[1];
        new Thread(() -> result[0] = call.getAsBoolean()).start();
        until(() -> result[0] != null);
        return result[0];
    }

    /** A temporary firmware file of random bytes. */
    public static File firmwareFile(byte[] bytes) throws IOException {
        // Seeding with the length gives the same bytes for the same size on every run; the
        // caller's array is filled in place, so it can be compared with what the reader received.
        new Random(bytes.length).nextBytes(bytes);
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Records each event as "type:data". */
    public static class Events implements CheckCardCB {
        public final List<String> list = new CopyOnWriteArrayList<>();

        @Override
        public void onNotify(int status, String message) {
            list.add(status + ":" + message);
        }

        public boolean has(String event) {
            return list.contains(event);
        }
    }
}
