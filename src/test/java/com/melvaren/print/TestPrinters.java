package com.melvaren.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import printer.usb.UsbPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The printers the tests print to: a paired Bluetooth printer behind Robolectric's socket and a
 * USB printer behind its device connection, each read by a {@link Sink} as a printer would.
 */
final class TestPrinters {

    static final String PRINTER_MAC = "00:11:22:33:44:55";
    static final byte[] RASTER_58MM = {0x1D, 0x76, 0x30, 0x00, 48, 0x00};

    /**
     * Drops what a test before left in the app's singletons, as a new process would.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setField(UsbPrinter.INSTANCE, "printerStatus", 0);
    }

    /**
     * Every connection state the drivers broadcast from now on, in order (the messages, 95 to 98,
     * left out).
     */
    static List<Integer> statuses() {
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra("RECEIPT_PRINTER_STATUS", -1);
                if (status < 95 || status > 98) {
                    statuses.add(status);
                }
            }
        }, new IntentFilter("com.loopedlabs.receiptprintermessages"));
        return statuses;
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Pairs a printer and makes it the Bluetooth driver's favourite; returns the socket the driver
     * will connect through (Robolectric hands every connect the same one).
     */
    static BluetoothSocket pairFavoritePrinter() throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER_MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("BT_PRINTER_MAC", PRINTER_MAC).commit();
        app().setPrinterMac(PRINTER_MAC);
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    static Sink bluetoothSink(BluetoothSocket socket) {
        return new Sink(shadowOf(socket).getOutputStreamSink());
    }

    /**
     * Attaches a USB printer as the driver knows it: product id 2, class 2, a bulk OUT endpoint.
     */
    static UsbDevice attachUsbPrinter(boolean permitted) {
        app().setPrinterType(1);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x045B, 2, 2, 0, 0, "Renesas",
                "Receipt printer", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * What reaches the USB printer over the connection the driver opened.
     */
    static Sink usbSink() {
        UsbDeviceConnection connection = ReflectionHelpers.getField(UsbPrinter.INSTANCE, "connection");
        return new Sink(shadowOf(connection).getOutgoingDataStream());
    }

    /**
     * Runs the main looper, its clock going on 100 ms a step, until the condition holds, for 20 s
     * at most; no step may hold the thread for seconds, as a wait on it would.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            long step = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("main thread held", System.currentTimeMillis() - step < 2500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * A PDF of 200 x 300 pt pages, each with the black rectangles given as x, y, width, height
     * from the page's top left; a page with none is blank.
     */
    static File pdf(String name, float[]... pages) throws IOException {
        File file = new File(app().getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (float[] rects : pages) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    for (int i = 0; i < rects.length; i += 4) {
                        content.addRect(rects[i], 300 - rects[i + 1] - rects[i + 3], rects[i + 2], rects[i + 3]);
                    }
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            boolean match = true;
            for (int j = 0; j < part.length && match; j++) {
                match = data[i + j] == part[j];
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    static int count(byte[] data, byte[] part) {
        int n = 0;
        for (int i = indexOf(data, part, 0); i >= 0; i = indexOf(data, part, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Drains a pipe on its own thread, keeping all it received.
     */
    static final class Sink {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Sink(final InputStream in) {
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        int n = in.read(buffer);
                        if (n < 0) {
                            return;
                        }
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    } catch (IOException ex) {
                        // the writing thread ended; a later one may write again
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        byte[] bytes() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        /**
         * Waits until the printer has received the part, running the main looper meanwhile.
         */
        byte[] await(byte[] part, int times) {
            waitFor(() -> count(bytes(), part) >= times);
            return bytes();
        }
    }
}
