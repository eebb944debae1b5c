/*
 * Drives LibUSB's static API the way native code does: init with a context, search by vendor and
 * product id, then bulk transfers and interface releases on whichever reader the search opened.
 * Readers are plugged into Robolectric's USB manager through TactivoReader, which queues packets
 * for IN endpoints and records the bytes sent to OUT endpoints. LibUSB keeps a log that
 * getLogEntry hands out one entry at a time. Each test must call init before search, and search
 * before any transfer.
 */
package com.brametro.tactivo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbEndpoint;

import com.brametro.tactivo.stubs.TactivoReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brametro.tactivo.stubs.TactivoReader.BULK;
import static com.brametro.tactivo.stubs.TactivoReader.CTRL_IN;
import static com.brametro.tactivo.stubs.TactivoReader.CTRL_OUT;
import static com.brametro.tactivo.stubs.TactivoReader.SENSOR_IN;
import static com.brametro.tactivo.stubs.TactivoReader.SENSOR_OUT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Calls LibUSB as the native driver does, on the reader stand-in
@RunWith(RobolectricTestRunner.class)
public class LibUSBTest {
    private static final short VID = 0x1234, PID = 0x5678;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LibUSB.init(context);
        // Drops the entries written by init, so each test's assertions see only its own log.
        logs();
    }

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        // Loops until getLogEntry returns null; the exact-list check at the end of the file relies
        // on a call like this emptying the log.
        for (LibUSB.LogEntry entry; (entry = LibUSB.getLogEntry()) != null; ) {
            messages.add(entry.Msg);
        }
        return messages;
    }

    @Test
    public void searchOpensTheOneMatchingReader() {
        // A reader with another product id is plugged first, so search must filter on pid as well
        // as vid.
        TactivoReader.plug(context, VID, 0x0042, true, true);
        TactivoReader.plug(context, VID, PID, true, true);

        LibUSB.SearchResults results = LibUSB.search(VID, PID);

        assertEquals(1, results.DeviceCount);
        // Endpoint fields are signed bytes, so CTRL_IN 0x81 is compared as (byte) 0x81, which is
        // -127.
        assertEquals((byte) CTRL_IN, results.EpCtrlIn);
        assertEquals((byte) CTRL_OUT, results.EpCtrlOut);
        assertEquals((byte) SENSOR_IN, results.EpSensorIn);
        assertEquals((byte) SENSOR_OUT, results.EpSensorOut);
        assertEquals(0, results.InterfaceCtrl);
        assertEquals(1, results.InterfaceSensor);
        assertEquals(0, LibUSB.releaseInterface(results.InterfaceSensor));
        assertEquals(0, LibUSB.releaseInterface(results.InterfaceCtrl));

        // After both interfaces are released, a new search succeeds. Id 0x8087 cast to short is
        // negative, so ids above 0x7FFF must still match.
        TactivoReader.plug(context, 0x8087, 0xF001, false, true);
        assertEquals(1, LibUSB.search((short) 0x8087, (short) 0xF001).DeviceCount);
    }

    @Test
    public void searchWithoutSensorInterfaceOpensControlOnly() {
        TactivoReader.plug(context, VID, PID, false, true);

        LibUSB.SearchResults results = LibUSB.search(VID, PID);

        assertEquals(1, results.DeviceCount);
        // -1 marks the absent sensor endpoint and interface, and a transfer on that endpoint then
        // fails with -1.
        assertEquals(-1, results.EpSensorIn);
        assertEquals(-1, results.InterfaceSensor);
        assertEquals(-1, LibUSB.tryBulkTransfer((byte) SENSOR_IN, new byte[4]));
    }

    @Test
    public void searchCountsButOpensNoneUnlessExactlyOneMatches() {
        // With no match, search still returns results with count 0 rather than null, and nothing
        // is open for transfers or release.
        assertEquals(0, LibUSB.search(VID, PID).DeviceCount);
        assertEquals(-1, LibUSB.bulkTransfer((byte) CTRL_OUT, new byte[1], 0));
        assertEquals(-1, LibUSB.releaseInterface(0));

        TactivoReader.plug(context, VID, PID, true, true);
        // Two identical readers are counted as 2, but neither is opened, so the transfer still
        // fails.
        TactivoReader.plug(context, VID, PID, true, true);
        assertEquals(2, LibUSB.search(VID, PID).DeviceCount);
        assertEquals(-1, LibUSB.bulkTransfer((byte) CTRL_OUT, new byte[1], 0));
        assertTrue(logs().containsAll(Arrays.asList("No reader found", "Device not opened",
                "Invalid parameter in releaseInterface()", "Multiple tactivos found, ignoring all")));
    }

    @Test
    public void searchRefusesMisshapenReaders() {
        // Each device breaks one rule: 1 has no 0xF0 control interface, 2 has an endpoint of type
        // 3 rather than BULK, 3 has two IN endpoints (0x83 is IN), and 4 has two 0xF1 sensor
        // interfaces.
        UsbEndpoint in = new UsbEndpoint(CTRL_IN, BULK, 64, 0), out = new UsbEndpoint(CTRL_OUT, BULK, 64, 0);
        TactivoReader.plug(context, VID, 1, true, TactivoReader.usbInterface(0, 0xF1, in, out));
        TactivoReader.plug(context, VID, 2, true, TactivoReader.usbInterface(0, 0xF0, in, new UsbEndpoint(CTRL_OUT, 3, 64, 1)));
        TactivoReader.plug(context, VID, 3, true, TactivoReader.usbInterface(0, 0xF0, in, new UsbEndpoint(0x83, BULK, 64, 0)));
        TactivoReader.plug(context, VID, 4, true, TactivoReader.usbInterface(0, 0xF0, in, out),
                TactivoReader.usbInterface(1, 0xF1, in, out), TactivoReader.usbInterface(2, 0xF1, in, out));

        // A misshapen reader makes search return null, unlike the count-0 result when nothing
        // matches.
        assertNull(LibUSB.search(VID, (short) 1));
        assertNull(LibUSB.search(VID, (short) 2));
        assertNull(LibUSB.search(VID, (short) 3));
        assertNull(LibUSB.search(VID, (short) 4));
        assertTrue(logs().containsAll(Arrays.asList("No control interface found", "Control interface has a non-BULK endpoint",
                "Control interface has invalid combination of BULK endpoints", "Multiple sensor interfaces found")));
    }

    @Test
    public void searchAsksForMissingPermission() {
        TactivoReader.plug(context, VID, PID, true, false);

        assertNull(LibUSB.search(VID, PID));
        // FLAG_NO_CREATE returns null unless search has already created the "usb" broadcast intent
        // that asks for permission.
        assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("usb"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        assertTrue(logs().contains("USB permissions for device are missing"));
    }

    @Test
    public void searchWithoutContextFails() {
        // Replaces the context that setUp passed in.
        LibUSB.init(null);

        assertNull(LibUSB.search(VID, PID));
        assertTrue(logs().contains("Context reference is null"));
    }

    @Test
    public void transfersMoveBytesThroughTheReader() {
        TactivoReader reader = TactivoReader.plug(context, VID, PID, true, true);
        LibUSB.search(VID, PID);
        // Packets are queued before the reads. Each read copies min(packet, buffer) bytes, so 3
        // bytes land in an 8-byte buffer and the rest stay zero.
        reader.send(CTRL_IN, new byte[] {7, 8, 9});
        reader.send(SENSOR_IN, new byte[] {5, 6});

        assertEquals(2, LibUSB.bulkTransfer((byte) CTRL_OUT, new byte[] {1, 2}, 0));
        byte[] in = new byte[8];
        assertEquals(3, LibUSB.bulkTransfer((byte) CTRL_IN, in, 0));
        byte[] sensor = new byte[8];
        assertEquals(2, LibUSB.tryBulkTransfer((byte) SENSOR_IN, sensor));

        assertArrayEquals(new byte[] {1, 2}, reader.received(CTRL_OUT));
        assertArrayEquals(new byte[] {7, 8, 9, 0, 0, 0, 0, 0}, in);
        assertArrayEquals(new byte[] {5, 6, 0, 0, 0, 0, 0, 0}, sensor);
        // An empty openRequests means every UsbRequest that LibUSB initialized was closed again.
        assertTrue(reader.openRequests.isEmpty());
    }

    @Test
    public void transferFailuresAreLogged() {
        TactivoReader reader = TactivoReader.plug(context, VID, PID, true, true);
        LibUSB.search(VID, PID);
        logs();

        // 0x85 is not on the reader. CTRL_IN has nothing queued, so its request fails to queue.
        // Once the reader is detached, a request queues but requestWait returns null.
        assertEquals(-1, LibUSB.bulkTransfer((byte) 0x85, new byte[1], 0));
        assertEquals(-1, LibUSB.bulkTransfer((byte) CTRL_IN, new byte[1], 0));
        reader.detached = true;
        assertEquals(-1, LibUSB.bulkTransfer((byte) CTRL_OUT, new byte[1], 0));
        assertTrue(reader.openRequests.isEmpty());
        assertEquals(-1, LibUSB.releaseInterface(5));
        // After the control interface is released, LibUSB treats the device as not opened.
        assertEquals(0, LibUSB.releaseInterface(0));
        assertEquals(-1, LibUSB.bulkTransfer((byte) CTRL_OUT, new byte[1], 0));
        // The exact ordered list shows that each failure writes one entry.
        assertEquals(
                Arrays.asList("Invalid endpoint number", "Could not queue bulk transfer",
                        "Could not complete bulk transfer", "Invalid parameter in releaseInterface()", "Device not opened"),
                logs());
    }
}
