/*
 * Drives a USB serial device of the CDC class. connect picks the CDC data interface whose id
 * equals portNumber, takes its first bulk OUT and bulk IN endpoints, claims it and sends a
 * line-coding request; it must run before write or read. write sends bytes in one blocking bulk
 * transfer. read hands exactly the requested number of bytes to a callback, using a shared
 * inputBuffer that keeps surplus bytes and a chain of worker threads, so callbacks arrive in the
 * order read was called.
 */
package com.draretix;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import androidx.core.util.Consumer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class USBDriver {

    /**
     * A class request aimed at an interface, with the host-to-device direction bit clear. It can
     * name USB_RECIP_INTERFACE before its declaration because both are compile-time constants.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USBDriver.USB_RECIP_INTERFACE;
    private static final int SET_LINE_CODING = 0x20;
    private static final int USB_RECIP_INTERFACE = 0x01;


    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint usbReadEndpoint = null;
    private UsbEndpoint usbWriteEndpoint = null;
    private ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();
    private Thread readThread = null;

    /**
     * Returns the byte count sent, or a negative value on failure or after the 1000 ms timeout.
     */
    public int write(byte[] data){
        return usbDeviceConnection.bulkTransfer(usbWriteEndpoint,
        data, data.length, 1000);
    }

    public void connect(UsbDevice usbDevice, UsbDeviceConnection connection, int portNumber) {
        usbDeviceConnection = connection;
        UsbInterface usbInterface = findInterface(usbDevice, portNumber);
        usbWriteEndpoint = findWriteEndpoint(usbInterface);
        usbReadEndpoint = findReadEndpoint(usbInterface);
        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it.
        connection.claimInterface(usbInterface, true);
        // Sent after the claim, on the same connection.
        setLineCoding(connection);
    }

    private UsbEndpoint findWriteEndpoint(UsbInterface usbInterface) {
        int endpointCount = usbInterface.getEndpointCount();
        for (int i = 0; i < endpointCount; i++) {
            // The first endpoint that matches wins, and null is returned if none matches.
            if (usbInterface.getEndpoint(i).getType() ==  UsbConstants.USB_ENDPOINT_XFER_BULK
                    && usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                return usbInterface.getEndpoint(i);
            }
        }
        return null;
    }

    private UsbEndpoint findReadEndpoint(UsbInterface usbInterface) {
        int endpointCount = usbInterface.getEndpointCount();
        for (int i = 0; i < endpointCount; i++) {
            if (usbInterface.getEndpoint(i).getType() ==  UsbConstants.USB_ENDPOINT_XFER_BULK
                    && usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                return usbInterface.getEndpoint(i);
            }
        }
        return null;
    }

    private void setLineCoding(UsbDeviceConnection connection) {
        // Little-endian baud rate: 0x00 + 0xC2 * 256 + 0x01 * 65536 = 115200. The whole setting is
        // 115200 baud, 8 data bits, no parity, 1 stop bit.
        byte[] msg = {
                (byte) 0x00, // baudRate & 0xff
                (byte) 0xC2, // (baudRate >> 8) & 0xff
                (byte) 0x01, // (baudRate >> 16) & 0xff
                (byte) 0x00, // (baudRate >> 24) & 0xff
                (byte) 0x00, // stop bits: 0 is 1 stop bit
                (byte) 0x00, // parity
                (byte) 0x08  // data bits
        };
        // wValue and wIndex are 0, so the request goes to interface number 0, with a 5000 ms
        // timeout.
        connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, 0, msg, msg.length, 5000);
    }

    private UsbInterface findInterface(UsbDevice usbDevice, int portNumber) {
        int interfaceCount = usbDevice.getInterfaceCount();
        for(int i = 0; i < interfaceCount; i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && usbDevice.getInterface(i).getId() == portNumber) {
                return usbDevice.getInterface(i);
            }
        }
        return null;
    }

    /**
     * With enough bytes already buffered and no earlier read pending, the callback runs on the
     * caller's thread; otherwise it runs on a new thread after earlier reads, or never if the
     * device fails. Surplus bytes stay buffered for later reads.
     */
    public synchronized void read(Consumer<byte[]> callback, int numOfBytes) {
        // The fast path is taken only when no worker is pending. Otherwise this call could take
        // bytes ahead of an earlier read that is still waiting for them.
        if (readThread == null && inputBuffer.size() >= numOfBytes){
            byte[] result = dequeueBytesFromInputBuffer(numOfBytes);
            callback.accept(result);
        } else {
            runReadThread(callback, numOfBytes);
        }
    }

    private void runReadThread(Consumer<byte[]> callback, int numOfBytes) {
        // Each new worker joins the one before it, so reads finish first in, first out, and
        // readThread always holds the newest worker.
        Thread previousThread = readThread;
        readThread = new Thread(() -> {
            try {
                if (previousThread != null) {
                    previousThread.join();
                }
            } catch (InterruptedException e) {
                // An interrupted worker exits without calling its callback. Later workers still
                // proceed once their join returns.
                return;
            }
            byte[] buffer = new byte[2048];
            // Each pass reads at most 2048 bytes, so one read may span several transfers. Any
            // extra bytes go to later reads.
            while (inputBuffer.size() < numOfBytes){
                int length = readBytesFromUSB(buffer);
                // On failure the worker exits without calling back, and readThread stays set, so
                // later reads also take the thread path.
                if (length < 0) {
                    return;
                }
                enqueueBytesToInputBuffer(buffer, 0, length);
            }
            byte[] result = dequeueBytesFromInputBuffer(numOfBytes);
            synchronized (USBDriver.this) {
                // The field is cleared only if no newer read has replaced this worker, so a
                // pending successor is never lost.
                if (readThread == Thread.currentThread()) {
                    readThread = null;
                }
            }
            callback.accept(result);
        });
        readThread.start();
    }

    private int readBytesFromUSB(byte[] buffer) {
        UsbRequest usbRequest = new UsbRequest();
        ByteBuffer wrap = ByteBuffer.wrap(buffer);
        usbRequest.initialize(usbDeviceConnection, usbReadEndpoint);
        usbRequest.queue(wrap, wrap.capacity());
        // Blocks until a queued request on this connection completes; afterwards the buffer
        // position is the byte count received. -1 if the wait fails.
        UsbRequest completed = usbDeviceConnection.requestWait();
        usbRequest.close();
        // The buffer position after completion equals the number of bytes received.
        return completed == null ? -1 : wrap.position();
    }

    /**
     * Example: with 10 bytes buffered and numOfBytes 4, bytes 0 to 3 are returned and bytes 4 to 9
     * are put back into a fresh buffer. The caller must ensure the buffer holds at least
     * numOfBytes.
     */
    private byte[] dequeueBytesFromInputBuffer(int numOfBytes) {
        byte[] byteArray = inputBuffer.toByteArray();
        inputBuffer = new ByteArrayOutputStream();
        enqueueBytesToInputBuffer(byteArray, numOfBytes, byteArray.length - numOfBytes);
        return Arrays.copyOfRange(byteArray, 0, numOfBytes);
    }

    private void enqueueBytesToInputBuffer(byte[] byteArray, int offset, int length) {
        inputBuffer.write(byteArray, offset, length);
    }

    public void close(){
        usbDeviceConnection.close();
    }
}
