/*
 * Opens the PrinterConfig screen with settings saved in App and checks that each control shows
 * them, and that each change is saved back with its message. Other tests cover switching to a USB
 * printer, choosing and clearing the preferred Bluetooth printer, and test prints over Bluetooth
 * and USB. Those tests read the bytes the fake printer receives and the connection statuses
 * broadcast through LocalBroadcastManager.
 */
package com.melvaren.print;

import static com.melvaren.print.TestPrinters.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterConfigTest {

    @Before
    public void setUp() {
        newProcess();
    }

    /**
     * Three line feeds end each printed part of the test print, both the text and the raster.
     */
    private static final byte[] FEEDS = {0x0A, 0x0A, 0x0A};

    private PrinterConfig open() {
        return Robolectric.buildActivity(PrinterConfig.class).setup().get();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void opensWithTheSavedChoicesAndSavesEachChange() {
        App app = app();
        // 576 dots shows as 3 inch, mode 2 as binarise, scaling 1 as yes, and 10000 ms as spinner
        // position 3.
        app.setPrinterSize(576);
        app.setImageMode(2);
        app.setPrintScaling(1);
        app.setLandscape(true);
        app.setDisconnectDelay(10000);
        PrinterConfig screen = open();

        assertTrue(((RadioButton) screen.findViewById(R.id.rbPrinterSize3Inch)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.rbIrBinarize)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.rbPrintScaleYes)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.cbForceLandscape)).isChecked());
        Spinner delay = screen.findViewById(R.id.spDisconnectDelay);
        assertEquals(3, delay.getSelectedItemPosition());

        screen.onUserInteraction();
        // Choosing 2 inch stores 384 dots and shows the size message.
        screen.findViewById(R.id.rbPrinterSize2Inch).performClick();
        assertEquals(384, app.getPrinterSize());
        assertEquals("Printer Size Saved : 2 Inch (58mm)", latestMessage());
        screen.findViewById(R.id.rbIrGrayScale).performClick();
        assertEquals(1, app.getImageMode());
        screen.findViewById(R.id.rbPrintScaleNo).performClick();
        assertEquals(0, app.getPrintScaling());
        screen.findViewById(R.id.cbForceLandscape).performClick();
        assertFalse(app.isLandscape());
        delay.setSelection(5);
        // Position 5 stores 15000 ms; the spinner's selection arrives through the main looper, so
        // the test waits for it.
        waitFor(() -> app.getDisconnectDelay() == 15000);
        assertEquals("Printer disconnect delay set to 15 Seconds", latestMessage());
    }

    @Test
    public void aStoredDelayAboveFifteenSecondsIsReset() {
        app().setDisconnectDelay(60000);
        Spinner delay = open().findViewById(R.id.spDisconnectDelay);
        // A stored 60 s is out of range, so the spinner falls back to position 1 and the setting
        // is rewritten as 6000 ms.
        assertEquals(1, delay.getSelectedItemPosition());
        assertEquals(6000, app().getDisconnectDelay());
    }

    @Test
    public void switchingToUsbAsksSavesAndRelaunches() {
        PrinterConfig screen = open();
        screen.findViewById(R.id.rbPrinterTypeUsb).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing USB asks first; confirming stores type 1, closes the screen and starts it
        // again.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, app().getPrinterType());
        assertTrue(screen.isFinishing());
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrinterConfig.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersion() {
        PrinterConfig screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_about);
        assertTrue(latestMessage().startsWith("App Version : 3.1.4"));
    }

    @Test
    public void setPicksAPairedPrinterAndClearResetsIt() throws Exception {
        pairFavoritePrinter();
        // A printer setting of " - " means none is chosen when the screen opens.
        app().setPrinterMac(" - ");
        PrinterConfig screen = open();
        TextView preferred = screen.findViewById(R.id.tvPreferredPrinter);

        screen.findViewById(R.id.btnSetPrefPrinter).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists the one paired device.
        assertEquals(1, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(0);
        // The label updates after the pick is handled, so the test waits for it.
        waitFor(() -> PRINTER_MAC.equals(preferred.getText().toString()));
        assertEquals(PRINTER_MAC, app().getPrinterMac());

        screen.findViewById(R.id.btnClearPrefPrinter).performClick();
        // Clearing resets both the label and the setting to " - " and shows the cleared status.
        assertEquals(" - ", preferred.getText().toString());
        assertEquals(" - ", app().getPrinterMac());
        assertEquals(screen.getString(R.string.cleared_pref_printer), ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());
    }

    @Test
    public void testPrintOverBluetooth() throws Exception {
        BluetoothSocket socket = pairFavoritePrinter();
        Sink printer = bluetoothSink(socket);
        PrinterConfig screen = open();
        screen.findViewById(R.id.btnTestPrint).performClick();

        // Waits for FEEDS twice: once after the spaced text and once after the raster that follows
        // it.
        byte[] received = printer.await(FEEDS, 2);
        assertTrue(new String(received, StandardCharsets.ISO_8859_1).startsWith("    H E L L O  P R I N T E R\n\n\n"));
        int raster = indexOf(received, RASTER_58MM, 0);
        assertTrue(raster > 0);
        // The second FEEDS is searched for from the raster onwards, so it must come after the
        // image.
        assertTrue(indexOf(received, FEEDS, raster) > raster);
        // The test print button is disabled while printing and enabled again once the print is
        // done.
        waitFor(screen.findViewById(R.id.btnTestPrint)::isEnabled);
    }

    @Test
    public void testPrintOverUsb() {
        attachUsbPrinter(true);
        // The sink is made after setup, once the driver holds the connection that usbSink reads.
        ActivityController<PrinterConfig> controller = Robolectric.buildActivity(PrinterConfig.class).setup();
        Sink printer = usbSink();
        controller.get().findViewById(R.id.btnTestPrint).performClick();

        byte[] received = printer.await(FEEDS, 2);
        assertTrue(new String(received, StandardCharsets.ISO_8859_1).startsWith("    H E L L O  P R I N T E R\n\n\n"));
        // Over USB the test image goes out as more than 10 raster rows, each with its own header.
        assertTrue(count(received, RASTER_58MM) > 10);
    }

    @Test
    public void connectingWithoutAPairedFavouriteReportsNotFound() {
        // Statuses are recorded from before the screen opens, so none is missed.
        List<Integer> states = statuses();
        PrinterConfig screen = open();
        screen.findViewById(R.id.btnTestPrint).performClick();

        // With no paired favourite printer, status 80 is broadcast and the screen reports the
        // printer not found.
        waitFor(() -> states.contains(80));
        assertEquals(screen.getString(R.string.printer_not_found), ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());
    }

    @Test
    public void aFailingConnectReportsTheError() throws Exception {
        pairFavoritePrinter().close();
        List<Integer> states = statuses();
        PrinterConfig screen = open();
        screen.findViewById(R.id.btnTestPrint).performClick();

        waitFor(() -> states.contains(99));
        // A failed connect broadcasts exactly status 2 and then 99; the message statuses 95 to 98
        // are filtered out by the recorder.
        assertEquals(Arrays.asList(2, 99), states);
        assertEquals(screen.getString(R.string.printer_not_connected), ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());
    }
}
