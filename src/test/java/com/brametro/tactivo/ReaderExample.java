package com.brametro.tactivo;

import android.content.Context;

import com.brametro.tactivo.stubs.TactivoReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

// The library used as an app would, with a reader plugged into the reader stand-in
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    @Test
    public void run() {
        // The reader's side: plugged in, with its answers waiting
        Context context = RuntimeEnvironment.getApplication();
        TactivoReader reader = TactivoReader.plug(context, 0x1234, 0x5678, true, true);
        reader.send(TactivoReader.CTRL_IN, new byte[] {TactivoDriver.FINGERPRINT_TYPE_SWIPE});
        reader.send(TactivoReader.CTRL_IN, "Tactivo\u00041.1.0".getBytes());

        // The app's part
        LibUSB.init(context);
        TactivoDriver driver = new TactivoDriver();
        System.out.println("searchForDevice(0x1234, 0x0042): " + driver.searchForDevice((short) 0x1234, (short) 0x0042));
        System.out.println("searchForDevice(0x1234, 0x5678): " + driver.searchForDevice((short) 0x1234, (short) 0x5678));
        System.out.println("isDeviceOpen: " + driver.isDeviceOpen());
        System.out.println("getSensorType: " + driver.getSensorType());
        System.out.println("getIdentity: " + Arrays.toString(driver.getIdentity()));
        System.out.println("getSerialNumber: " + driver.getSerialNumber());
        System.out.println("startSensor: " + driver.startSensor());
        print("checkForImage", driver.checkForImage());
        reader.send(TactivoReader.SENSOR_IN, new byte[] {2, 0, 2, 0, 10, 20, 30, 40});
        print("checkForImage after a frame", driver.checkForImage());
        System.out.println("stopSensor: " + driver.stopSensor());
        System.out.println("writeFirmware: " + driver.writeFirmware(new byte[] {1, 2, 3}));
        for (TactivoDriver.LogEntry entry : driver.getAllLogEntries()) {
            System.out.println("log: level " + entry.LogLevel + ", line " + entry.Line + ": " + entry.Message);
        }
        System.out.println("closeDevice: " + driver.closeDevice());
        driver.close();
        System.out.println("closed");
    }

    private static void print(String call, TactivoDriver.Image image) {
        System.out.println(call + ": " + (image == null ? "null"
                : "FingerDetected " + image.FingerDetected + ", " + image.Width + " x " + image.Height));
    }
}
