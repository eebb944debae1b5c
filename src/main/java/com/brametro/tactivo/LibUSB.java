package com.brametro.tactivo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.brametro.tactivo.TactivoDriver.LOGLEVEL_DEBUG;
import static com.brametro.tactivo.TactivoDriver.LOGLEVEL_ERROR;
import static com.brametro.tactivo.TactivoDriver.LOGLEVEL_INFO;
import static com.brametro.tactivo.TactivoDriver.LOGLEVEL_WARNING;

/*
 * This class mimics a subset of the libusb functions on top of Android's USB host API, so the native driver
 * can access the devices through Java.
 */

public class LibUSB {
    /**
     * Endpoint fields hold USB endpoint addresses, including the direction bit. The sensor fields
     * are -1 when the device has no sensor interface.
     */
    public static class SearchResults {
        public byte EpCtrlIn, EpCtrlOut;
        public byte EpSensorIn, EpSensorOut;
        public byte InterfaceCtrl, InterfaceSensor;
        public int DeviceCount;
    }

    /**
     * Level uses the LOGLEVEL_ constants of TactivoDriver.
     */
    public static class LogEntry {
        public int Level;
        public String Msg;
    }

    private static final int SUCCESS = 0;
    private static final int ERROR = -1;

    /**
     * Entries accumulate until drained through getLogEntry(), oldest first.
     */
    private static List<LogEntry> logs = new ArrayList<>();
    /**
     * Held weakly so the context is not kept alive here. If it has been collected, search() logs
     * an error and returns null.
     */
    private static WeakReference<Context> context = new WeakReference<>(null);
    private static UsbDeviceConnection devConnection;
    private static HashMap<Byte, UsbEndpoint> endpoints = new HashMap<>();
    private static UsbInterface claimedInterfaceCtrl, claimedInterfaceSensor;

    private static final int INTERFACE_CLASS = 0xFF;
    private static final int INTERFACE_CTRL = 0xF0;
    private static final int INTERFACE_SENSOR = 0xF1;

    /**
     * Makes a log entry that can later be retrieved.
     * @param Level The log level
     * @param msg A message describing the log
     */
    private static void log(int Level, String msg) {
        LogEntry entry = new LogEntry();
        entry.Level = Level;
        entry.Msg = msg;
        logs.add(entry);
    }

    /**
     * Initialize the class. Must be called once, so we know the context.
     * @param c A context.
     */
    public static void init(Context c) {
        context = new WeakReference<>(c);
    }

    /**
     * Retrieve the oldest log entry in the queue
     * @return The oldest log entry, or null, if none can be found
     */
    public static LogEntry getLogEntry() {
        LogEntry tmp = null;
        if (!logs.isEmpty()) {
            tmp = logs.remove(0);
        }

        return tmp;
    }

    /**
     * Searches for a tactivo reader device with the specified VID and PID. If a device is found, a connection
     * is attempted.
     * @param vid The vedor ID of the device
     * @param pid The product ID of the device
     * @return SearchResults containing information about the device found and the status of the search.
     */
    @Nullable
    public static SearchResults search(short vid, short pid) {
        // Close an old connection
        close();

        Context tmpContext = context.get();

        if (tmpContext == null) {
            log(LOGLEVEL_ERROR, "Context reference is null");
            return null;
        }

        // Find device
        SearchResults results = new SearchResults();
        results.DeviceCount = 0;
        UsbManager manager = (UsbManager) tmpContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devs = manager.getDeviceList();
        UsbDevice tmpDev = null;

        if (devs.isEmpty()) {
            log(LOGLEVEL_DEBUG, "No reader found");
            return results;
        }

        // Check each device, if VID/PID is matching
        for (Map.Entry<String, UsbDevice> devEntry: devs.entrySet()) {
            // Java shorts are signed, so IDs above 0x7FFF arrive negative; masking turns them back
            // into 0..65535 as getVendorId() reports them. For example, 0x8086 passed as a short
            // is -32634, and -32634 & 0xFFFF is 32902.
            if (devEntry.getValue().getVendorId() == (vid & 0xFFFF) && devEntry.getValue().getProductId() == (pid & 0xFFFF)) {
                results.DeviceCount++;
                tmpDev = devEntry.getValue();
            }
        }

        // Exactly one matching device is required. DeviceCount is still returned so the caller can
        // tell none from several, while structural failures below return null.
        if (results.DeviceCount != 1) {
            if (results.DeviceCount > 0) {
                log(LOGLEVEL_WARNING, "Multiple tactivos found, ignoring all");
            } else {
                log(LOGLEVEL_DEBUG, "No tactivo found");
            }
            return results;
        }

        // Device found, now find interfaces: We need 1-2 interfaces, one control interface and a sensor interface. The
        // sensor interface is optional.
        int ctrlInterface = -1, sensorInterface = -1;
        // Only vendor-class interfaces with the control or sensor subclass are considered. A
        // second interface of either kind aborts the search.
        for (int i = 0; i < tmpDev.getInterfaceCount(); i++) {
            UsbInterface usbInterface = tmpDev.getInterface(i);
            if (usbInterface.getInterfaceClass() == INTERFACE_CLASS) {
                if (usbInterface.getInterfaceSubclass() == INTERFACE_CTRL) {
                    if (ctrlInterface >= 0) {
                        log(LOGLEVEL_ERROR, "Multiple control interfaces found");
                        return null;
                    } else {
                        ctrlInterface = i;
                        log(LOGLEVEL_DEBUG, "Control interface found");
                    }
                } else if (usbInterface.getInterfaceSubclass() == INTERFACE_SENSOR) {
                    if (sensorInterface >= 0) {
                        log(LOGLEVEL_ERROR, "Multiple sensor interfaces found");
                        return null;
                    } else {
                        sensorInterface = i;
                        log(LOGLEVEL_DEBUG, "Sensor interface found");
                    }
                }
            }
        }

        // We need a control interface. A sensor interface is optional
        if (ctrlInterface < 0) {
            log(LOGLEVEL_ERROR, "No control interface found");
            return null;
        }

        if (sensorInterface < 0) {
            log(LOGLEVEL_INFO, "No sensor interface found");
        }

        int epCtrlIn = -1, epCtrlOut = -1;
        int epSensorIn = -1, epSensorOut = -1;

        UsbInterface tmpInterface = tmpDev.getInterface(ctrlInterface);
        // Exactly one IN and one OUT bulk endpoint are needed, in either order; their indexes are
        // resolved into addresses after claiming.
        if (tmpInterface.getEndpointCount() != 2) {
            log(LOGLEVEL_ERROR, "Control interface has an invalid number of endpoints");
            return null;
        }

        // Control interface must have exactly 2 BULK endpoints, endpoint 0 must be input, endpoint 1 output, or vice
        // versa
        if (tmpInterface.getEndpoint(0).getType() != UsbConstants.USB_ENDPOINT_XFER_BULK ||
                tmpInterface.getEndpoint(1).getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            log(LOGLEVEL_ERROR, "Control interface has a non-BULK endpoint");
            return null;
        }

        // We need an input bulk endpoint
        if (tmpInterface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_IN && tmpInterface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_OUT) {
            epCtrlIn = 0;
            epCtrlOut = 1;
        } else if (tmpInterface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_OUT && tmpInterface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_IN) {
            epCtrlOut = 0;
            epCtrlIn = 1;
        } else {
            log(LOGLEVEL_ERROR, "Control interface has invalid combination of BULK endpoints");
            return null;
        }

        // Sensor interface is optional, but must have exactly 2 BULK endpoints if it exists
        if (sensorInterface >= 0) {
            tmpInterface = tmpDev.getInterface(sensorInterface);
            if (tmpInterface.getEndpointCount() != 2) {
                log(LOGLEVEL_ERROR, "Sensor interface has an invalid number of endpoints");
                return null;
            }

            if (tmpInterface.getEndpoint(0).getType() != UsbConstants.USB_ENDPOINT_XFER_BULK ||
                    tmpInterface.getEndpoint(1).getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                log(LOGLEVEL_ERROR, "Sensor interface has a non-BULK endpoint");
                return null;
            }

            // We need an input bulk endpoint
            if (tmpInterface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_IN && tmpInterface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_OUT) {
                epSensorIn = 0;
                epSensorOut = 1;
            } else if (tmpInterface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_OUT && tmpInterface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_IN) {
                epSensorOut = 0;
                epSensorIn = 1;
            } else {
                log(LOGLEVEL_ERROR, "Sensor interface has invalid combination of BULK endpoints");
                return null;
            }
        }

        // We have found and matched the tactivo device, now request USB permissions if they are missing
        if (!manager.hasPermission(tmpDev)) {
            // The permission request is asynchronous and its result is not awaited. The search
            // returns null now, and only a later search succeeds, once the user has granted
            // access.
            PendingIntent pi = PendingIntent.getBroadcast(tmpContext, 0, new Intent("usb"), PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(tmpDev, pi);
            log(LOGLEVEL_WARNING, "USB permissions for device are missing");
            return null;
        }

        UsbDeviceConnection tmpConnection = manager.openDevice(tmpDev);
        if (tmpConnection == null) {
            log(LOGLEVEL_ERROR, "Could not open USB device");
            return null;
        }

        // Claim interfaces. On failure close the connection
        if (!tmpConnection.claimInterface(tmpDev.getInterface(ctrlInterface), false)) {
            log(LOGLEVEL_ERROR, "Could not claim control interface");
            tmpConnection.close();
            return null;
        }

        // If the sensor claim fails, the control interface is released before closing, so no claim
        // is left behind.
        if (sensorInterface >= 0 && !tmpConnection.claimInterface(tmpDev.getInterface(sensorInterface), false)) {
            log(LOGLEVEL_ERROR, "Could not claim sensor interface");
            tmpConnection.releaseInterface(tmpDev.getInterface(ctrlInterface));
            tmpConnection.close();
            return null;
        }

        // Everything is fine, we could open the device. Keep the data
        devConnection = tmpConnection;
        claimedInterfaceCtrl = tmpDev.getInterface(ctrlInterface);
        if (sensorInterface >= 0) {
            claimedInterfaceSensor = tmpDev.getInterface(sensorInterface);
        }

        UsbEndpoint usbCtrlEpIn = claimedInterfaceCtrl.getEndpoint(epCtrlIn);
        UsbEndpoint usbCtrlEpOut = claimedInterfaceCtrl.getEndpoint(epCtrlOut);
        // Endpoints are keyed by address cast to byte, direction bit included, because that is the
        // value callers pass to bulkTransfer. For example, 0x81 is stored as the byte -127.
        endpoints.put((byte) usbCtrlEpIn.getAddress(), usbCtrlEpIn);
        endpoints.put((byte) usbCtrlEpOut.getAddress(), usbCtrlEpOut);

        UsbEndpoint usbSensorEpIn = null;
        UsbEndpoint usbSensorEpOut = null;

        if (sensorInterface >= 0) {
            usbSensorEpIn = claimedInterfaceSensor.getEndpoint(epSensorIn);
            usbSensorEpOut = claimedInterfaceSensor.getEndpoint(epSensorOut);
            endpoints.put((byte) usbSensorEpIn.getAddress(), usbSensorEpIn);
            endpoints.put((byte) usbSensorEpOut.getAddress(), usbSensorEpOut);
        }

        results.EpCtrlIn = (byte) usbCtrlEpIn.getAddress();
        results.EpCtrlOut = (byte) usbCtrlEpOut.getAddress();

        if (sensorInterface >= 0) {
            results.EpSensorIn = (byte) usbSensorEpIn.getAddress();
            results.EpSensorOut = (byte) usbSensorEpOut.getAddress();
        } else {
            // -1 marks a missing sensor interface. InterfaceSensor becomes -1 too, through the
            // byte cast of sensorInterface.
            results.EpSensorIn = -1;
            results.EpSensorOut = -1;
        }

        results.InterfaceCtrl = (byte) ctrlInterface;
        results.InterfaceSensor = (byte) sensorInterface;

        return results;
    }

    /**
     * Transfer data to or from an endpoint (this mimics libusb's bulk_transfer function)
     * @param endpoint The endpoint number (includes information about direction)
     * @param data The data to write to the endpoint (if endpoint is not input) or to receive the data from the endpoint (if endpoint is not output)
     * @param timeout Timeout in milliseconds (not used)
     * @return Number of bytes transferred (negative on error)
     */
    public static int bulkTransfer(byte endpoint, byte[] data, int timeout) {
        // A null control interface means the device was never opened or its interface has been
        // released; transfers are refused in both cases.
        if (devConnection == null || claimedInterfaceCtrl == null) {
            log(LOGLEVEL_ERROR, "Device not opened");
            return ERROR;
        }

        UsbEndpoint ep = endpoints.get(endpoint);
        if (ep == null || ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            log(LOGLEVEL_ERROR, "Invalid endpoint number");
            return ERROR;
        }

        // Android is using a convoluted method for USB transfers with the UsbRequest class
        // First, *queue* the transfer...
        UsbRequest request = new UsbRequest();
        if (!request.initialize(devConnection, ep)) {
            log(LOGLEVEL_ERROR, "Could not initialize USB bulk request");
            return ERROR;
        }

        // The buffer is sized to data.length. An IN transfer reads at most that many bytes, and an
        // OUT transfer sends all of data.
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            bb.put(data);
        }

        if (!request.queue(bb, data.length)) {
            log(LOGLEVEL_ERROR, "Could not queue bulk transfer");
            request.close();
            return ERROR;
        }

        // ... then wait for the transfer to be completed. This blocks without a time-out.
        UsbRequest req = null;
        // requestWait() returns whichever request on this connection completes next, so other
        // completions are skipped until ours comes back. This blocks with no time-out, and the
        // timeout parameter has no effect.
        while ((req = devConnection.requestWait()) != null) {
            if (req == request) {
                break;
            }
        }
        if (req == null) {
            log(LOGLEVEL_ERROR, "Could not complete bulk transfer");
            request.cancel();
            request.close();
            return ERROR;
        }
        request.close();

        // Copy the result
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            return bb.position();
        } else {
            int oldPos = bb.position();
            bb.position(0);
            bb.get(data, 0, oldPos);
            return oldPos;
        }
    }

    /**
     * Transfers data as this.bulkTransfer, but sometimes we do not want to block
     * @param endpoint The endpoint number (includes information about direction)
     * @param data The data to write to the endpoint (if endpoint is not input) or to receive the data from the endpoint (if endpoint is not output)
     * @return Number of bytes transferred (negative on error)
     */
    public static int tryBulkTransfer(byte endpoint, byte[] data) {
        if (devConnection == null || claimedInterfaceCtrl == null) {
            log(LOGLEVEL_ERROR, "Device not opened");
            return ERROR;
        }

        UsbEndpoint ep = endpoints.get(endpoint);
        if (ep == null || ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            log(LOGLEVEL_ERROR, "Invalid endpoint number");
            return ERROR;
        }

        // Synchronous transfer with a timeout of 1 ms
        return devConnection.bulkTransfer(ep, data, data.length, 1);
    }

    /**
     * Releases the claimed interface (this mimics libusb's release_interface function)
     * @param interfaceNr Interface number
     * @return 0 for success; -1 on error
     */
    public static int releaseInterface(int interfaceNr) {
        if (devConnection == null || interfaceNr < 0) {
            log(LOGLEVEL_ERROR, "Invalid parameter in releaseInterface()");
            return ERROR;
        }

        // Matches on the interface ID, and clears the field so close() will not release it twice.
        if (claimedInterfaceCtrl != null && interfaceNr == claimedInterfaceCtrl.getId()) {
            devConnection.releaseInterface(claimedInterfaceCtrl);
            claimedInterfaceCtrl = null;
        } else if (claimedInterfaceSensor != null && interfaceNr == claimedInterfaceSensor.getId()) {
            devConnection.releaseInterface(claimedInterfaceSensor);
            claimedInterfaceSensor = null;
        } else {
            log(LOGLEVEL_ERROR, "Invalid parameter in releaseInterface()");
            return ERROR;
        }

        return SUCCESS;
    }

    /**
     * Release all claimed interfaces and close the USB device
     */
    private static void close() {
        if (claimedInterfaceCtrl != null) {
            releaseInterface(claimedInterfaceCtrl.getId());
        }

        if (claimedInterfaceSensor != null) {
            releaseInterface(claimedInterfaceSensor.getId());
        }

        if (devConnection != null) {
            devConnection.close();
            devConnection = null;
        }

        // Runs even when nothing was open, so the map never outlives a connection.
        endpoints.clear();
    }

    /**
     * Retrieve serial number from string descriptor.
     * @return The serial number, if a device is open. Otherwise null.
     */
    private static String getSerialNumber() {
        if (devConnection == null) {
            return null;
        }

        return devConnection.getSerial();
    }
}
