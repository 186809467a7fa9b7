/*
 * Tests EidSdk, which reads cards through a polling loop: cardCallback collects the reader's
 * notifications as pending state, and checkCard replays them to its caller in a fixed order,
 * blocking until the card leaves. connect opens the reader by its USB ids, and its read loop ends
 * when the JNI link disconnects. The @After releases the SDK and sends a leave, so a card left
 * pending by one test doesn't reach the next.
 */
package com.lorvevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.CardReader;

@RunWith(RobolectricTestRunner.class)
public class EidSdkTest {
    final CardReader reader = new CardReader("SAM-0001", "P1.2", "H3.4");

    @After
    public void release() {
        EidSdk.release();
        EidSdk.cardCallback.onNotify(Codes.ESIDCARD_NOTIFY_LEAVE, null);
    }

    @Test
    public void readsACardThroughThePollingLoop() throws Exception {
        reader.usb(true);
        assertTrue(EidSdk.init("app"));
        assertTrue(EidSdk.connect());
        assertTrue(EidSdk.isConnect());
        // With no card pending, checkCard returns false at once instead of blocking.
        assertFalse(EidSdk.checkCard(new Wait.Events()));

        reader.putCard('A', new byte[] {0x12, (byte) 0xAB}, "req-1", "{\"info\":{}}");
        Wait.until(() -> EidSdk.pendingResult != null);
        Wait.Events events = new Wait.Events();
        boolean[] result = new boolean[1];
        // checkCard blocks until the card leaves, so it runs on its own thread while the test
        // sends an error and then removes the card.
        Thread check = new Thread(() -> result[0] = EidSdk.checkCard(events));
        check.start();
        Wait.until(() -> events.has("2:{\"info\":{}}"));
        reader.sendError(Codes.ESIDCARD_NOTIFY_ERROR_READ);
        Wait.until(() -> events.has("-3:null"));
        reader.removeCard();
        check.join(10000);
        assertTrue(result[0]);
        // In this path the find event carries no data, unlike EidSdk2's "1:A"; an error after the
        // JSON is passed on as -3, and the last event is the leave.
        assertEquals(Arrays.asList("1:null", "4:12AB", "3:req-1", "2:{\"info\":{}}", "-3:null"), events.list.subList(0, 5));
        assertEquals("0:null", events.list.get(events.list.size() - 1));
        assertEquals("SAM-0001", EidSdk.getSAMIDToStr());
        assertEquals("P1.2", EidSdk.getProVersion());
        assertEquals("H3.4", EidSdk.getHardVersion());

        EidSdk.release();
        assertFalse(EidSdk.isConnect());
    }

    @Test
    public void connectsAgainAfterTheReadLoopEnded() {
        reader.usb(true);
        assertTrue(EidSdk.init("app"));
        assertTrue(EidSdk.connect());
        // Ending the JNI link ends the read loop, and connect must then bring it back so a new
        // card is still read.
        EidSdk.jni.disconnect();
        Wait.until(() -> !EidSdk.isConnect());
        assertTrue(EidSdk.connect());
        reader.putCard('A', new byte[] {1}, "req-2", "{}");
        Wait.until(() -> "{}".equals(EidSdk.pendingResult));
    }

    @Test
    public void connectFailsWithoutAReaderOfThoseIds() {
        // A reader under other USB ids (0x1234, 0xe806) is not the one connect looks for, so
        // connect fails.
        new CardReader("SAM-0003", "P", "H").usb(0x1234, 0xe806, true);
        assertTrue(EidSdk.init("app"));
        assertFalse(EidSdk.connect());
        assertFalse(EidSdk.isConnect());
    }

    @Test
    public void checkCardReplaysInItsOwnOrderUntilTheCardLeaves() throws Exception {
        CheckCardCB reading = EidSdk.cardCallback;
        reading.onNotify(Codes.ESIDCARD_NOTIFY_FIND, null);
        reading.onNotify(Codes.ESIDCARD_NOTIFY_SUCCESS, "json");
        reading.onNotify(Codes.ESIDCARD_NOTIFY_RF_UID, "rf");
        reading.onNotify(Codes.ESIDCARD_NOTIFY_REQID, "req");
        reading.onNotify(Codes.ESIDCARD_NOTIFY_UUID, "uid");
        Wait.Events events = new Wait.Events();
        Thread check = new Thread(() -> EidSdk.checkCard(events));
        check.start();
        Wait.until(() -> events.list.size() == 4);
        reading.onNotify(Codes.ESIDCARD_NOTIFY_LEAVE, null);
        check.join(10000);
        // The notifications came as find, success, RF UID, request id, UUID, but checkCard replays
        // find, UUID, request id, success and then leave, without the RF UID; a second checkCard
        // after the leave finds nothing and returns false.
        assertEquals(Arrays.asList("1:null", "4:uid", "3:req", "2:json", "0:null"), events.list);
        assertFalse(EidSdk.checkCard(events));
    }
}
