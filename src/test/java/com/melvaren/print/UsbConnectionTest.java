/*
 * Robolectric tests that drive the PrinterConfig screen through USB printer cases. Each test
 * attaches a printer through the TestPrinters helpers, opens the screen, and sends USB broadcasts
 * to it. After each step it drains the main looper, then checks the newest entries of the shared
 * status list and the screen's texts.
 */
package com.melvaren.print;

import static com.melvaren.print.TestPrinters.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectionTest {

    /**
     * Fetched once in setUp. The assertions read entries appended after that, always counting from
     * the end of the list.
     */
    private List<Integer> statuses;

    @Before
    public void setUp() {
        newProcess();
        // Set before any test builds the activity, since open() runs only inside the tests.
        app().setPrinterType(1);
        statuses = statuses();
    }

    private static PrinterConfig open() {
        PrinterConfig screen = Robolectric.buildActivity(PrinterConfig.class).setup().get();
        // Drains work posted to the main looper during setup, so the screen's start-up handling
        // has run before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void send(Intent intent, UsbDevice device) {
        app().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        // Delivers the queued broadcast to the registered receivers before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent permission(boolean granted) {
        return new Intent("com.melvaren.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    }

    @Test
    public void aPermittedPrinterIsOpenedOnStart() {
        UsbDevice device = attachUsbPrinter(true);
        PrinterConfig screen = open();

        // Only the last two entries are compared, so the statuses recorded earlier during start-up
        // don't matter.
        assertEquals(Arrays.asList(13, 3), statuses.subList(statuses.size() - 2, statuses.size()));
        assertEquals(screen.getString(R.string.printer_connected), ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(device.getDeviceName(), ((TextView) screen.findViewById(R.id.tvPreferredPrinter)).getText().toString());
    }

    @Test
    public void withoutPermissionItIsAskedAndTheAnswerHandled() {
        UsbDevice device = attachUsbPrinter(false);
        PrinterConfig screen = open();
        // The request is made on start, but nothing may be reported as 3 until an answer arrives.
        assertTrue(statuses.contains(12));
        assertFalse(statuses.contains(3));

        send(permission(false), device);
        assertEquals(14, (int) statuses.get(statuses.size() - 1));
        assertEquals(screen.getString(R.string.usb_pern_denied), ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());

        // A grant after a denial must end with the same 13, 3 tail as a printer permitted from the
        // start.
        send(permission(true), device);
        assertEquals(Arrays.asList(13, 3), statuses.subList(statuses.size() - 2, statuses.size()));
    }

    @Test
    public void attachAndDetachAreReported() {
        PrinterConfig screen = open();
        UsbDevice device = attachUsbPrinter(true);

        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
        // The list is checked from the first 10 to the end, so 10 must be followed by exactly 13
        // and 3. If 10 were missing, indexOf gives -1 and subList throws.
        assertEquals(Arrays.asList(10, 13, 3), statuses.subList(statuses.indexOf(10), statuses.size()));

        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
        assertEquals(11, (int) statuses.get(statuses.size() - 1));
        assertEquals(screen.getString(R.string.usb_printer_detatched), ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());
    }
}
