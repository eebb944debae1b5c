/*
 * Stand-in for a Tactivo reader, for the tests: the device's end of the USB connection, played on Robolectric's USB
 * host by shadows of UsbDeviceConnection and UsbRequest (registered in robolectric.properties). It holds the reader's
 * serial number, the packets waiting on each IN endpoint, the bytes that each OUT endpoint received and the requests
 * left open.
 */
package com.brametro.tactivo.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public class TactivoReader {
    public static final int CTRL_IN = 0x81, CTRL_OUT = 0x01, SENSOR_IN = 0x82, SENSOR_OUT = 0x02;
    public static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;

    // Readers by their device; an entry goes when Robolectric drops the device after its test
    private static final Map<UsbDevice, TactivoReader> readers = new WeakHashMap<>();
    private static int deviceCount = 0;

    public String serial = "TACTIVO-0001";
    // Set to unplug the reader: a request queued after it never completes, and the wait for it fails
    public boolean detached = false;
    // UsbRequests initialized on this reader and not closed yet
    public final Set<UsbRequest> openRequests = new HashSet<>();
    private final Map<Integer, ArrayDeque<byte[]>> waiting = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> received = new HashMap<>();

    /** Plugs in a reader shaped as LibUSB.search expects it: a control interface and, optionally, a sensor one. */
    public static TactivoReader plug(Context context, int vid, int pid, boolean sensor, boolean permission) {
        UsbInterface ctrl = usbInterface(0, 0xF0, new UsbEndpoint(CTRL_IN, BULK, 64, 0), new UsbEndpoint(CTRL_OUT, BULK, 64, 0));
        if (!sensor) {
            return plug(context, vid, pid, permission, ctrl);
        }
        return plug(context, vid, pid, permission, ctrl,
                usbInterface(1, 0xF1, new UsbEndpoint(SENSOR_IN, BULK, 512, 0), new UsbEndpoint(SENSOR_OUT, BULK, 512, 0)));
    }

    /** Plugs in a device with the given interfaces. */
    public static TactivoReader plug(Context context, int vid, int pid, boolean permission, UsbInterface... interfaces) {
        final TactivoReader reader = new TactivoReader();
        UsbConfiguration config = new UsbConfiguration(1, "Tactivo", 0, 100);
        config.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++deviceCount), vid, pid, 0, 0, 0, "Tactivo",
                "Tactivo", "1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return reader.serial;
                    }
                });
        readers.put(device, reader);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return reader;
    }

    /** A vendor specific (class 0xFF) interface. */
    public static UsbInterface usbInterface(int id, int subclass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, 0xFF, subclass, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** Queues a packet that the reader sends on an IN endpoint. */
    public void send(int endpoint, byte[] packet) {
        waiting.computeIfAbsent(endpoint, e -> new ArrayDeque<>()).add(packet);
    }

    /** All the bytes that an OUT endpoint received. */
    public byte[] received(int endpoint) {
        ByteArrayOutputStream bytes = received.get(endpoint);
        return bytes == null ? new byte[0] : bytes.toByteArray();
    }

    /** Moves one packet between the host's buffer and the endpoint; -1 when nothing waits on an IN endpoint. */
    private int transfer(UsbEndpoint endpoint, byte[] data, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.computeIfAbsent(endpoint.getAddress(), e -> new ByteArrayOutputStream()).write(data, offset, length);
            return length;
        }
        ArrayDeque<byte[]> packets = waiting.get(endpoint.getAddress());
        if (packets == null || packets.isEmpty()) {
            return -1;
        }
        byte[] packet = packets.remove();
        int n = Math.min(packet.length, length);
        System.arraycopy(packet, 0, data, offset, n);
        return n;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private TactivoReader reader;
        private final ArrayDeque<UsbRequest> completed = new ArrayDeque<>();

        @Implementation
        protected void __constructor__(UsbDevice device) {
            reader = readers.get(device);
        }

        /**
         * Does nothing in this stub, unlike Android, where close releases the connection's system
         * resources.
         */
        @Implementation
        protected void close() {
        }

        @Implementation
        protected String getSerial() {
            return reader.serial;
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Always true in this stub, unlike Android, which returns false when the interface
            // cannot be claimed.
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The timeout is ignored and the call returns at once, where Android waits up to the
            // timeout for the device.
            return reader.transfer(endpoint, buffer, 0, length);
        }

        @Implementation
        protected UsbRequest requestWait() {
            // Gives null at once when no request has completed, where Android's requestWait blocks
            // until one does.
            return completed.poll();
        }
    }

    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest realRequest;
        private Connection connection;
        private UsbEndpoint endpoint;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = Shadow.extract(connection);
            this.endpoint = endpoint;
            this.connection.reader.openRequests.add(realRequest);
            return true;
        }

        @Implementation
        protected void close() {
            connection.reader.openRequests.remove(realRequest);
        }

        /** Completes at once, or never once detached; an IN request fails to queue when nothing waits to be sent. */
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            if (connection.reader.detached) {
                return true;
            }
            int n = connection.reader.transfer(endpoint, buffer.array(), buffer.arrayOffset(), length);
            if (n < 0) {
                return false;
            }
            buffer.position(n);
            connection.completed.add(realRequest);
            return true;
        }
    }
}
