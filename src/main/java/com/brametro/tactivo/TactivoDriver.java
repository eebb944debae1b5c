/*
 * Wraps a native driver library loaded through JNA, exposing device search, sensor control, image
 * polling, identity and serial queries, firmware writes and log retrieval. The constructor obtains
 * a native handle, which every instance method except the two log readers passes as its first
 * argument; close destroys it. Outputs come back through small Memory blocks allocated here and
 * read only after the native call returns true. Image bytes and strings are copied into Java
 * arrays and Strings before returning, and log entries are drained one at a time until the native
 * side reports no more.
 */
package com.brametro.tactivo;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
This class wraps the native tactivo_driver library.
 */

public class TactivoDriver {
    /**
     * Sensor type codes: ERROR is produced here when the native query fails; otherwise
     * getSensorType returns whatever value the native side wrote.
     */
    public static final int FINGERPRINT_TYPE_ERROR = -1;
    public static final int FINGERPRINT_TYPE_NONE = 0;
    public static final int FINGERPRINT_TYPE_SWIPE = 1;
    public static final int FINGERPRINT_TYPE_OPTICAL = 2;

    /**
     * Log levels, also imported by LibUSB for its own queued entries.
     */
    public static final int LOGLEVEL_ERROR = 0;
    public static final int LOGLEVEL_WARNING = 1;
    public static final int LOGLEVEL_INFO = 2;
    public static final int LOGLEVEL_DEBUG = 3;

    /**
     * Byte size of the message buffer given to TactivoGetLogEntry, also passed to it as the length
     * limit.
     */
    private static final int MAX_LOG_MSG_LEN = 4096;

    /**
     * The empty constructor means no finger image was available; the four-argument one enforces
     * one byte per pixel.
     */
    public static class Image {
        public boolean FingerDetected;
        public byte[] Pixels;
        public int Width;
        public int Height;

        public Image() {
            FingerDetected = false;
            Pixels = null;
            Width = 0;
            Height = 0;
        }

        public Image(boolean FingerDetected, byte[] Pixels, int Width, int Height) {
            this.FingerDetected = FingerDetected;
            this.Pixels = Pixels;
            this.Width = Width;
            this.Height = Height;

            // For example, a 20x16 image needs exactly 320 bytes, so a 300-byte array throws; a
            // null array throws NullPointerException here.
            if (this.Pixels.length != this.Width * this.Height) {
                throw new RuntimeException("Invalid image size");
            }
        }
    }

    public static class LogEntry {
        public Date Time = new Date(0);
        public int Line = 0;
        public int LogLevel = 0;
        public String Message = "";
    }

    private interface NativeLibrary extends Library {
        /**
         * The library loads once, when this interface is first used; method names must match the
         * library's exported symbols.
         */
        NativeLibrary INSTANCE = Native.load("tactivo_driver", NativeLibrary.class);

        Pointer TactivoCreate();
        boolean TactivoDestroy(Pointer handle);
        int TactivoSearchForDevice(Pointer handle, short VID, short PID);
        boolean TactivoCloseDevice(Pointer handle);
        boolean TactivoIsDeviceOpen(Pointer handle);
        boolean TactivoGetSensorType(Pointer handle, Pointer type);
        boolean TactivoStartSensor(Pointer handle);
        boolean TactivoStopSensor(Pointer handle);
        boolean TactivoCheckForImage(Pointer handle, PointerByReference img, Pointer widthPtr, Pointer heightPtr);
        boolean TactivoGetIdentity(Pointer handle, Pointer buffer, Pointer bufferLen);
        boolean TactivoGetSerialNumber(Pointer handle, Pointer buffer, Pointer bufferLen);
        boolean TactivoWriteFirmware(Pointer handle, Pointer buffer, int bufferLen);
        boolean TactivoGetLogEntry(Pointer time, Pointer line, Pointer logLevel, Pointer msg, int bufferLen);
    }

    private Pointer mHandle;

    public TactivoDriver() {
        mHandle = NativeLibrary.INSTANCE.TactivoCreate();

        // If the handle is null, something went awfully wrong!
        if (mHandle == Pointer.NULL) {
            // Creation fails loudly, so an instance never holds a null handle right after
            // construction.
            throw new RuntimeException("Could not create driver instance");
        }
    }

    public void close() {
        // A second call does nothing, because a successful destroy resets the handle; if destroy
        // fails, the handle is kept and an exception is thrown.
        if (mHandle != Pointer.NULL) {
            if (!NativeLibrary.INSTANCE.TactivoDestroy(mHandle)) {
                // Again, something went wrong.
                throw new RuntimeException("Could not destroy driver instance");
            } else {
                mHandle = Pointer.NULL;
            }
        }
    }

    /**
     * Returns the native result unchanged; IDs above 0x7FFF must be passed as negative shorts,
     * e.g. 0x8000 as -32768.
     */
    public int searchForDevice(short VID, short PID) {
        return NativeLibrary.INSTANCE.TactivoSearchForDevice(mHandle, VID, PID);
    }

    public boolean closeDevice() {
        return NativeLibrary.INSTANCE.TactivoCloseDevice(mHandle);
    }

    public boolean isDeviceOpen() {
        return NativeLibrary.INSTANCE.TactivoIsDeviceOpen(mHandle);
    }

    public int getSensorType() {
        // Four-byte buffer that the native call fills with the type code.
        Pointer type = new Memory(Integer.SIZE / 8);
        if (!NativeLibrary.INSTANCE.TactivoGetSensorType(mHandle, type)) {
            return FINGERPRINT_TYPE_ERROR;
        }

        return type.getInt(0);
    }

    public boolean startSensor() {
        return NativeLibrary.INSTANCE.TactivoStartSensor(mHandle);
    }

    public boolean stopSensor() {
        return NativeLibrary.INSTANCE.TactivoStopSensor(mHandle);
    }

    public Image checkForImage() {
        PointerByReference img = new PointerByReference(Pointer.NULL);
        Pointer widthPtr = new Memory(Integer.SIZE / 8);
        Pointer heightPtr = new Memory(Integer.SIZE / 8);

        if (!NativeLibrary.INSTANCE.TactivoCheckForImage(mHandle, img, widthPtr, heightPtr)) {
            // Error
            return null;
        }

        // A successful call can still yield no image; this returns an empty Image with
        // FingerDetected false, whereas null above means the call itself failed.
        if (img.getValue() == Pointer.NULL || widthPtr.getInt(0) <= 0 || heightPtr.getInt(0) <= 0) {
            // No image data available
            return new Image();
        }

        // Copy the data
        Pointer dataPtr = img.getValue();
        int width = widthPtr.getInt(0);
        int height = heightPtr.getInt(0);
        // Reads width*height bytes from native memory, e.g. 2x3 reads 6 bytes.
        byte[] data = dataPtr.getByteArray(0, width * height);
        return new Image(true, data, width, height);
    }

    public String[] getIdentity() {
        final int BUFFER_SIZE = 4096;
        Pointer buffer = new Memory(BUFFER_SIZE);
        Pointer bufferLen = new Memory(Integer.SIZE / 8);
        // Passes the buffer capacity in; the value read back afterwards is checked against it.
        bufferLen.setInt(0, BUFFER_SIZE);

        if (!NativeLibrary.INSTANCE.TactivoGetIdentity(mHandle, buffer, bufferLen)) {
            // Error
            return null;
        }

        // A reported length of 4096 or more yields null instead of a string read from the buffer.
        if (bufferLen.getInt(0) >= BUFFER_SIZE) {
            // Identity info is larger than expected
            return null;
        }

        // Reads up to the first NUL and splits on the 0x04 character, e.g. "A", 0x04, "B" gives
        // two fields.
        return buffer.getString(0).split((char)0x04 + "");
    }

    public String getSerialNumber() {
        final int BUFFER_SIZE = 128;
        Pointer buffer = new Memory(BUFFER_SIZE);
        Pointer bufferLen = new Memory(Integer.SIZE / 8);
        bufferLen.setInt(0, BUFFER_SIZE);

        if (!NativeLibrary.INSTANCE.TactivoGetSerialNumber(mHandle, buffer, bufferLen)) {
            // Error
            return null;
        }

        // Same overflow rule as getIdentity, with a 128-byte limit.
        if (bufferLen.getInt(0) >= BUFFER_SIZE) {
            // Serial number is larger than expected
            return null;
        }

        return buffer.getString(0);
    }

    public boolean writeFirmware(byte[] firmware) {
        Pointer buffer = new Memory(firmware.length);
        // Copies the whole array into native memory; its length is passed separately.
        buffer.write(0, firmware, 0, firmware.length);
        return NativeLibrary.INSTANCE.TactivoWriteFirmware(mHandle, buffer, firmware.length);
    }

    public boolean getLogEntry(LogEntry entry) {
        Pointer time = new Memory(Long.SIZE / 8);
        Pointer line = new Memory(Integer.SIZE / 8);
        Pointer level = new Memory(Integer.SIZE / 8);
        Pointer buffer = new Memory(MAX_LOG_MSG_LEN);

        // Takes no driver handle; on failure the entry is left unchanged.
        boolean success = NativeLibrary.INSTANCE.TactivoGetLogEntry(time, line, level, buffer, MAX_LOG_MSG_LEN);
        if (success) {
            // The native time is treated as seconds and scaled to milliseconds, e.g. 90 becomes
            // 90000.
            entry.Time = new Date(time.getLong(0) * 1000);
            entry.Line = line.getInt(0);
            entry.LogLevel = level.getInt(0);
            entry.Message = buffer.getString(0);
        }

        return success;
    }

    public List<LogEntry> getAllLogEntries() {
        LogEntry tmp = new LogEntry();
        List<LogEntry> entries = new ArrayList<>();

        // getLogEntry fills the object in place, so a fresh one is made after each success;
        // reusing it would make every list slot refer to the same entry.
        while (getLogEntry(tmp)) {
            entries.add(tmp);
            tmp = new LogEntry();
        }

        return entries;
    }
}
