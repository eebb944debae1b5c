package com.brametro.tactivo;

import android.content.Context;

import com.brametro.tactivo.stubs.TactivoReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.brametro.tactivo.stubs.TactivoReader.CTRL_IN;
import static com.brametro.tactivo.stubs.TactivoReader.CTRL_OUT;
import static com.brametro.tactivo.stubs.TactivoReader.SENSOR_IN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Each use of the library through TactivoDriver, the native driver stand-in, LibUSB and the reader stand-in
@RunWith(RobolectricTestRunner.class)
public class TactivoDriverTest {
    private static final short VID = 0x1234, PID = 0x5678;
    private Context context;
    private TactivoDriver driver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LibUSB.init(context);
        driver = new TactivoDriver();
        driver.getAllLogEntries();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private TactivoReader openReader(boolean sensor) {
        TactivoReader reader = TactivoReader.plug(context, VID, PID, sensor, true);
        assertEquals(1, driver.searchForDevice(VID, PID));
        return reader;
    }

    @Test
    public void driverOpensAndCloses() {
        TactivoDriver other = new TactivoDriver();
        other.close();
        other.close();
    }

    @Test
    public void findsOpensAndClosesReader() {
        openReader(true);
        assertTrue(driver.isDeviceOpen());
        assertTrue(driver.closeDevice());
        assertFalse(driver.isDeviceOpen());
        assertFalse(driver.closeDevice());

        assertEquals(0, driver.searchForDevice(VID, (short) 0x0042));
        assertFalse(driver.isDeviceOpen());
    }

    @Test
    public void readsWhatTheReaderIs() {
        TactivoReader reader = openReader(true);
        reader.serial = "TAC-42";
        reader.send(CTRL_IN, new byte[] {TactivoDriver.FINGERPRINT_TYPE_OPTICAL});
        reader.send(CTRL_IN, "Tactivo\u00041.1.0\u0004mini".getBytes());
        reader.send(CTRL_IN, new byte[4096]);

        assertEquals(TactivoDriver.FINGERPRINT_TYPE_OPTICAL, driver.getSensorType());
        assertArrayEquals(new String[] {"Tactivo", "1.1.0", "mini"}, driver.getIdentity());
        assertNull(driver.getIdentity());
        assertEquals("TAC-42", driver.getSerialNumber());
        assertArrayEquals("TII".getBytes(), reader.received(CTRL_OUT));
    }

    @Test
    public void readerWithoutSensorHasNoSensorType() {
        openReader(false);
        assertEquals(TactivoDriver.FINGERPRINT_TYPE_NONE, driver.getSensorType());
        assertFalse(driver.startSensor());
    }

    @Test
    public void capturesImages() {
        TactivoReader reader = openReader(true);
        assertNull(driver.checkForImage());
        assertTrue(driver.startSensor());

        assertFalse(driver.checkForImage().FingerDetected);
        reader.send(SENSOR_IN, new byte[] {3, 0, 2, 0, 1, 2, 3, 4, 5, 6});
        TactivoDriver.Image image = driver.checkForImage();
        reader.send(SENSOR_IN, new byte[] {3, 0, 2, 0, 1});
        assertNull(driver.checkForImage());

        assertTrue(image.FingerDetected);
        assertEquals(3, image.Width);
        assertEquals(2, image.Height);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, image.Pixels);
        assertTrue(driver.stopSensor());
        assertNull(driver.checkForImage());
        assertArrayEquals("SP".getBytes(), reader.received(CTRL_OUT));
    }

    @Test
    public void writesFirmware() {
        TactivoReader reader = openReader(true);
        assertTrue(driver.writeFirmware(new byte[] {10, 20, 30}));
        assertArrayEquals(new byte[] {'F', 10, 20, 30}, reader.received(CTRL_OUT));
    }

    @Test
    public void logHoldsEntriesOfLibUSBAndTheDriver() {
        assertEquals(0, driver.searchForDevice(VID, PID));
        assertNull(driver.checkForImage());

        List<String> messages = new ArrayList<>();
        for (TactivoDriver.LogEntry entry : driver.getAllLogEntries()) {
            messages.add(entry.LogLevel + " " + entry.Message);
            assertTrue(entry.Line > 0 && entry.Time.getTime() > 0);
        }
        assertTrue(messages.contains(TactivoDriver.LOGLEVEL_DEBUG + " No reader found"));
        assertTrue(messages.contains(TactivoDriver.LOGLEVEL_ERROR + " Device not open"));
        assertTrue(driver.getAllLogEntries().isEmpty());
    }
}
