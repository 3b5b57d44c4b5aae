/*
 * Tests USBDriver under Robolectric against a simulated device whose configuration holds a
 * communication interface and two CDC data interfaces. Before every test, setUp registers the
 * device with the shadow UsbManager, wraps a recording connection around it and connects the
 * driver to port 2, so each test starts from a claimed, configured port. RecordingConnection
 * captures the claimed interface, the last control and bulk transfers and the close call.
 * Robolectric's shadow connection supplies the byte streams that the write and read tests check.
 */
package com.draretix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class USBDriverTest {

    /** Records what Robolectric's shadow leaves unrecorded, then hands each call on to it. */
    static class RecordingConnection extends UsbDeviceConnection {
        UsbInterface claimed;
        boolean forced;
        /**
         * These fields keep only the most recent call's values, since each transfer overwrites
         * them.
         */
        int requestType;
        int request;
        byte[] controlData;
        UsbEndpoint bulkEndpoint;
        boolean closed;

        RecordingConnection(UsbDevice device) {
            super(device);
        }

        @Override
        public boolean claimInterface(UsbInterface usbInterface, boolean force) {
            claimed = usbInterface;
            forced = force;
            return super.claimInterface(usbInterface, force);
        }

        @Override
        public int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            this.requestType = requestType;
            this.request = request;
            // The buffer is cloned so the assertion sees the bytes as they were passed, even if
            // the caller later reuses or changes its array.
            controlData = buffer.clone();
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            bulkEndpoint = endpoint;
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }

        @Override
        public void close() {
            closed = true;
            super.close();
        }
    }

    private final USBDriver driver = new USBDriver();
    private UsbInterface port2;
    private RecordingConnection connection;

    /** A communication interface and two CDC data interfaces; port 2 has an interrupt OUT first. */
    @Before
    public void setUp() {
        UsbInterface comm = usbInterface(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x83, 3, 16, 1));
        UsbInterface port1 = usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA,
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0));
        // Index 0 is an interrupt OUT endpoint (address 0x04, attributes 3), so a driver that took
        // the first OUT endpoint would land here. The write test expects the bulk OUT endpoint at
        // index 2 (address 0x02, attributes 2) instead.
        port2 = usbInterface(2, UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(0x04, 3, 16, 1),
                new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0));
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {comm, port1, port2});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 2, 0, 0,
                "maker", "serial", "1.0", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // The connection is built on the device instance returned by the shadow manager's list,
        // not on the object from the builder.
        connection = new RecordingConnection(usbManager.getDeviceList().get(device.getDeviceName()));
        // Port index 2 must resolve to port2's interface, as the claim assertion below checks.
        driver.connect(device, connection, 2);
    }

    private static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "if" + id, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    @Test
    public void connectClaimsThePortAndSetsLineCodingTo115200() {
        assertSame(port2, connection.claimed);
        assertTrue(connection.forced);
        // 0x21 is a class request sent host to device and addressed to an interface, and 0x20 is
        // the CDC SET_LINE_CODING request.
        assertEquals(0x21, connection.requestType);
        assertEquals(0x20, connection.request);
        // The first four bytes are the little-endian rate 0x0001C200 = 115200. They are followed
        // by stop-bits code 0, parity code 0 and 8 data bits.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08},
                connection.controlData);
    }

    @Test
    public void writeSendsTheBytesOnThePortsBulkOutEndpoint() throws Exception {
        byte[] data = {1, 2, 3};
        // write returns the number of bytes transferred, 3 here.
        assertEquals(3, driver.write(data));
        assertSame(port2.getEndpoint(2), connection.bulkEndpoint);
        byte[] sent = new byte[3];
        // The shadow connection keeps what bulkTransfer sent, so reading 3 bytes back yields
        // exactly the payload.
        shadowOf(connection).readOutgoingData(sent);
        assertArrayEquals(data, sent);
    }

    @Test
    public void readWaitsOnAThreadThenAnswersFromTheSurplusAtOnce() throws Exception {
        CompletableFuture<byte[]> first = new CompletableFuture<>();
        Thread[] firstThread = new Thread[1];
        // The callback records its thread so the test can show that delivery happened off the
        // caller's thread.
        driver.read(bytes -> {
            firstThread[0] = Thread.currentThread();
            first.complete(bytes);
        }, 3);
        // 2048 bytes with values wrapping at 256, far more than the 3 requested, so surplus
        // remains for the second read.
        byte[] incoming = new byte[2048];
        for (int i = 0; i < incoming.length; i++) {
            incoming[i] = (byte) i;
        }
        // Refused until the read thread has set up its request.
        while (true) {
            try {
                shadowOf(connection).writeIncomingData(incoming);
                break;
            } catch (IllegalStateException notYet) {
                Thread.sleep(10);
            }
        }
        // The 10-second timeout bounds the wait if the read thread never delivers.
        assertArrayEquals(new byte[] {0, 1, 2}, first.get(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), firstThread[0]);

        List<byte[]> second = new ArrayList<>();
        // The list is checked immediately, with no waiting, so these 4 bytes must come straight
        // from the first transfer's surplus, continuing at byte 3.
        driver.read(second::add, 4);
        assertArrayEquals(new byte[] {3, 4, 5, 6}, second.get(0));
    }

    @Test
    public void closeClosesTheConnection() {
        // Closing the driver must reach close on the connection it was given.
        driver.close();
        assertTrue(connection.closed);
    }
}
