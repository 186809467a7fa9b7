/*
 * Tests EidSdk2 over the CardReader on its USB HID and UART links: init or initUart picks the
 * link, start opens it with a card listener and a status listener, and the card's events, APDU
 * answers, firmware updates and logs are checked. EidSdk2 is static, so the @After releases it
 * after every test; card events go to the Events recorder as "type:data" and statuses to a list.
 */
package com.lorvevia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CardReader;
import valrilia.UsbCardReader;

@RunWith(RobolectricTestRunner.class)
public class EidSdk2Test {
    final Context context = RuntimeEnvironment.getApplication();
    final CardReader reader = new CardReader("SAM-0002", "P2", "H2");
    final Wait.Events events = new Wait.Events();
    final List<Integer> statuses = new CopyOnWriteArrayList<>();

    @After
    public void release() {
        EidSdk2.release();
    }

    @Test
    public void readsACardOverUsbHid() {
        // usb(true) gives the app USB permission, so start can open the reader.
        reader.usb(true);
        assertTrue(EidSdk2.init(context, true, "app"));
        assertTrue(EidSdk2.start(events, statuses::add));
        assertEquals(Arrays.asList(Codes.ES_IDCARD_STARTING, Codes.ES_IDCARD_RUNNING), statuses);
        // start opens the reader's connection, and release sets it back to null.
        assertNotNull(UsbCardReader.getInstance().connection);
        reader.putCard('B', new byte[] {0x01, 0x02}, "req-2", "{}");
        reader.removeCard();
        Wait.until(() -> events.has("0:null"));
        // The card type B and the UID bytes 0x01, 0x02 come back as "1:B" and "4:0102", ahead of
        // the request id, the JSON and the leave.
        assertEquals(Arrays.asList("1:B", "4:0102", "3:req-2", "2:{}", "0:null"), events.list);
        assertEquals("SAM-0002", EidSdk2.getSAMIDToStr());

        EidSdk2.release();
        assertNull(UsbCardReader.getInstance().connection);
    }

    @Test
    public void withoutUsbPermissionStartAsksForItAndFails() {
        reader.usb(false);
        assertTrue(EidSdk2.init(context, true, "app"));
        // Without permission start fails with the I/O error status and asks for permission:
        // FLAG_NO_CREATE gives a PendingIntent only if one for that intent already exists, so a
        // non-null result shows the request was made.
        assertFalse(EidSdk2.start(events, statuses::add));
        assertEquals(Codes.ES_IDCARD_ERROR_IO, EidJni.getInst().getStatus());
        Intent asked = new Intent("com.lorvevia.hidusbmanager.USB_PERMISSION");
        assertNotNull(PendingIntent.getBroadcast(context, 0, asked, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void pausesResumesRestartsAndStops() {
        reader.usb(true);
        EidSdk2.init(context, true, "app");
        EidSdk2.start(events, statuses::add);
        assertTrue(EidSdk2.pause());
        assertTrue(EidSdk2.isPause());
        assertTrue(EidSdk2.isStart());
        reader.putCard('A', new byte[] {1}, "req", "{}");
        // The APDU answer follows the card's events on the link, so they have been handled once it is here.
        List<Byte> answers = new CopyOnWriteArrayList<>();
        EidSdk2.setApduCB((type, sw1, sw2, data) -> answers.add(sw1));
        EidSdk2.sendApduA(new byte[] {0});
        Wait.until(() -> !answers.isEmpty());
        // While paused, the card's events never reach the listener, so the list is still empty
        // after the card was put.
        assertEquals(Arrays.asList(), events.list);

        assertTrue(EidSdk2.resume());
        assertFalse(EidSdk2.isPause());
        statuses.clear();
        // restart goes through stop and start, so the statuses come as stopping, stop, starting,
        // running.
        assertTrue(EidSdk2.restart());
        assertEquals(Arrays.asList(Codes.ES_IDCARD_STOPPING, Codes.ES_IDCARD_STOP, Codes.ES_IDCARD_STARTING, Codes.ES_IDCARD_RUNNING), statuses);
        assertTrue(EidSdk2.stop());
        assertFalse(EidSdk2.isStart());
    }

    @Test
    public void readsACardOverUart() {
        reader.uart("/dev/ttyS1");
        // initUart accepts a port no reader is on; only start finds that out and fails, and a
        // second initUart with the reader's port replaces the first.
        assertTrue(EidSdk2.initUart(context, true, "app", "/dev/ttyS9", Codes.ES_UART_115200));
        assertFalse(EidSdk2.start(events, statuses::add));
        assertTrue(EidSdk2.initUart(context, true, "app", "/dev/ttyS1", Codes.ES_UART_115200));
        assertTrue(EidSdk2.start(events, statuses::add));
        reader.putCard('A', new byte[] {(byte) 0xFE}, "req-3", "{}");
        Wait.until(() -> events.has("2:{}"));
        // The card stays in place, so the list ends at the JSON with no "0:null".
        assertEquals(Arrays.asList("1:A", "4:FE", "3:req-3", "2:{}"), events.list);
    }

    @Test
    public void sendsApdusToTheCardInApduMode() {
        List<String> answers = new CopyOnWriteArrayList<>();
        EidSdk2.setApduCB((type, sw1, sw2, data) -> answers.add(String.format("%d %02X %02X %s", type, sw1, sw2, Arrays.toString(data))));
        reader.usb(true);
        EidSdk2.init(context, true, "app");
        EidSdk2.start(events, statuses::add);
        reader.putCard('A', new byte[] {1}, "req", "{}");
        // Before APDU mode the reader answers 6F 00 with no data; once the mode is on it answers
        // 90 00 and echoes the APDU, so 0x00, 0xA4 shows as [0, -92] in signed bytes.
        assertTrue(EidSdk2.sendApduA(new byte[] {0x00, (byte) 0xA4}));
        assertTrue(EidSdk2.onApduMode(true));
        assertTrue(EidSdk2.sendApduA(new byte[] {0x00, (byte) 0xA4}));
        assertTrue(EidSdk2.sendApduB(new byte[] {0x00, (byte) 0xB0}));
        Wait.until(() -> answers.size() == 3);
        assertEquals(Arrays.asList("1 6F 00 []", "1 90 00 [0, -92]", "1 90 00 [0, -80]"), answers);

        // onRestartNfc replays the card's first four events, so the list grows to eight with both
        // halves equal.
        assertTrue(EidSdk2.onRestartNfc());
        Wait.until(() -> events.list.size() == 8);
        assertEquals(events.list.subList(0, 4), events.list.subList(4, 8));
    }

    @Test
    public void updatesTheReadersFirmware() throws Exception {
        byte[] file = new byte[600];
        String path = Wait.firmwareFile(file).getPath();
        reader.usb(true);
        EidSdk2.init(context, true, "app");
        EidSdk2.start(events, statuses::add);
        assertTrue(EidSdk2.onUpdateFile(path));
        assertArrayEquals(file, reader.firmware());
        // A path with no file behind it makes onUpdateFile return false.
        assertFalse(EidSdk2.onUpdateFile(path + ".missing"));

        EidSdk2.onUpdateBegin();
        // Only the first 2 of the 3 bytes are sent, so after success the reader holds {1, 2}.
        EidSdk2.onUpdateData(new byte[] {1, 2, 3}, 2);
        assertTrue(EidSdk2.onUpdateSuccess());
        assertArrayEquals(new byte[] {1, 2}, reader.firmware());
        EidSdk2.onUpdateBegin();
        EidSdk2.onUpdateData(new byte[] {9}, 1);
        // onUpdateError drops what was sent since onUpdateBegin, so {9} never lands and the
        // firmware stays {1, 2}.
        assertTrue(EidSdk2.onUpdateError());
        assertArrayEquals(new byte[] {1, 2}, reader.firmware());
    }

    @Test
    public void logsGoToTheCallbackElseToLogcat() {
        List<String> logs = new CopyOnWriteArrayList<>();
        EidSdk2.setLogCB((level, log) -> logs.add(level + " " + log));
        EidSdk2.init(context, true, "app");
        // With a log callback set, init's log goes to it with its level and not to Logcat.
        assertEquals(Arrays.asList(Codes.ES_LOG_LEVEL_INFO + " init: USBHID"), logs);
        EidSdk2.setLogCB(null);
        // With the callback cleared, start's failure is logged to Logcat under the tag EidJni at
        // error level; no reader was set up in this test, so start finds none.
        EidSdk2.start(events, statuses::add);
        assertTrue(ShadowLog.getLogsForTag("EidJni").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("start: no reader on the USBHID link")));
    }

    @Test
    public void idcardListenerTurnsEventsIntoStrings() {
        EidJni jni = EidJni.getInst();
        jni.setCheckCardCB(events);
        jni.onIdcardCB(Codes.ESIDCARD_NOTIFY_FIND, new byte[] {'A'});
        jni.onIdcardCB(Codes.ESIDCARD_NOTIFY_FIND_RF, new byte[] {'V'});
        jni.onIdcardCB(Codes.ESIDCARD_NOTIFY_RF_UID, new byte[] {(byte) 0xC3, 0x05});
        jni.onIdcardCB(Codes.ESIDCARD_NOTIFY_REQID, "r".getBytes());
        jni.onIdcardCB(Codes.ESIDCARD_NOTIFY_RF_SUCCESS, new byte[] {1});
        jni.onIdcardCB(Codes.ESIDCARD_NOTIFY_ERROR_SOCKET, null);
        // Each native notification becomes "status:data": find and request id keep their text, the
        // RF find's 'V' shows as B, the RF UID bytes 0xC3, 0x05 become hex "C305", and the RF
        // success and socket error carry no data.
        assertEquals(Arrays.asList("1:A", "5:B", "6:C305", "3:r", "7:null", "-4:null"), events.list);
    }
}
