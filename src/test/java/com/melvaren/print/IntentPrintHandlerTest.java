/*
 * Starts IntentPrintHandler with intents that carry either PRINT_DATA HTML to print or a
 * PRINT_CONFIG command, then checks the bytes the paired Bluetooth printer receives, the saved
 * settings, the dialog the handler shows, the result intent and the toast. A further test drives
 * PdfPrintWriter with a stub PrintDocumentAdapter to show that the job PDF appears only after the
 * write finishes. Another compares PdfRenderer2's trimmed page with the content bounds the
 * platform PdfRenderer draws. Each test begins from newProcess, so no broadcast receiver or USB
 * status carries over.
 */
package com.melvaren.print;

import static com.melvaren.print.TestPrinters.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pdf.PdfRenderer2;
import output.pdf.PdfPrintWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntentPrintHandlerTest {

    @Before
    public void setUp() {
        newProcess();
    }

    private static IntentPrintHandler start(Intent intent) {
        intent.setClass(app(), IntentPrintHandler.class);
        // setup runs create, start and resume, so a command that finishes at once has already done
        // so when this returns.
        return Robolectric.buildActivity(IntentPrintHandler.class, intent).setup().get();
    }

    private static Intent config(String config) {
        return new Intent().putExtra("PRINT_CONFIG", config);
    }

    /** Answers the message the handler shows, which closes it. */
    private static void answer(Activity handler, String message) {
        // Takes the newest alert, checks its text and presses OK. Idling the main looper lets the
        // click's posted work run before the handler is required to be finishing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handler.isFinishing());
    }

    @Test
    public void printsHtmlFromAnotherApp() throws Exception {
        Sink printer = bluetoothSink(pairFavoritePrinter());
        // A 6 s disconnect delay keeps the connection open for the whole job.
        app().setDisconnectDelay(6000);
        IntentPrintHandler handler = start(new Intent().putExtra("PRINT_DATA",
                "<html><body><p>First paragraph of the receipt</p><p>Second paragraph</p></body></html>"));

        // The handler finishes after printing, so this waits for the job to be sent.
        waitFor(handler::isFinishing);
        byte[] received = printer.bytes();
        // Both paragraphs go out under a single ESC @, so the job is initialised only once.
        assertEquals(1, count(received, new byte[]{0x1B, 0x40}));
        int raster = indexOf(received, RASTER_58MM, 0);
        // The row count follows the header's six bytes, low byte first, so yL + 256 * yH gives the
        // rows.
        int rows = (received[raster + 6] & 0xFF) + 256 * (received[raster + 7] & 0xFF);
        assertTrue(rows > 10);
        // After the raster come exactly 8 header bytes, rows of 48 bytes each and one line feed:
        // the HTML prints as a single image.
        assertEquals(8 + rows * 48 + 1, received.length - raster);
        assertEquals(0x0A, received[received.length - 1]);
        // No PDF made for the job is left in the files directory once printing is done.
        assertEquals(0, new File(handler.getFilesDir(), "").list((dir, name) -> name.endsWith(".pdf")).length);
    }

    @Test
    public void aHandlerStoppedAndStartedAgainStillPrints() throws Exception {
        BluetoothSocket socket = pairFavoritePrinter();
        Sink printer = bluetoothSink(socket);
        // Holds the Bluetooth connect so that the activity is paused, stopped and restarted while
        // connecting. The raster must still arrive after the connect is released.
        shadowOf(socket).blockConnect();
        ActivityController<IntentPrintHandler> controller = Robolectric.buildActivity(IntentPrintHandler.class,
                new Intent(app(), IntentPrintHandler.class).putExtra("PRINT_DATA", "<p>Receipt</p>")).setup();
        controller.pause().stop().restart().start().resume();
        shadowOf(socket).unblockConnect();

        printer.await(RASTER_58MM, 1);
    }

    @Test
    public void theJobPdfTakesItsNameOnlyOnceWritten() throws Exception {
        // Keeps the write callback, so the test decides when the write counts as finished.
        final PrintDocumentAdapter.WriteResultCallback[] written = new PrintDocumentAdapter.WriteResultCallback[1];
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                 LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(null, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                try {
                    // Writes the PDF header into the destination before the write is reported
                    // finished.
                    new FileOutputStream(destination.getFileDescriptor()).write("%PDF-1.4".getBytes());
                } catch (IOException ex) {
                    throw new AssertionError(ex);
                }
                written[0] = callback;
            }
        };
        File pdf = new File(app().getFilesDir(), "job.pdf");
        new PdfPrintWriter(new PrintAttributes.Builder().build()).writePdf(adapter, app().getFilesDir(), pdf.getName());

        // While the write is unfinished, the file does not yet exist under its final name.
        assertFalse(pdf.exists());
        written[0].onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        // Once the write finishes, the named file holds exactly what the adapter wrote.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(pdf.toPath())));
    }

    @Test
    public void thePrinterSelectionOpensFromTheDialogAndTheButton() {
        IntentPrintHandler handler = start(new Intent().putExtra("PRINT_DATA", "<p>Receipt</p>"));
        // With no printer chosen, the handler asks for one, and answering the message closes it.
        answer(handler, "Please select a printer to print");
        handler.findViewById(R.id.btnPrinterConfig).performClick();

        // Both the dialog answer and the config button start PrinterConfig, and each assertion
        // takes one of those two started activities.
        assertEquals(PrinterConfig.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PrinterConfig.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getPrinterConfigReturnsTheSettings() {
        app().setPrinterMac(PRINTER_MAC);
        app().setDisconnectDelay(8000);
        app().setPrinterSize(576);
        IntentPrintHandler handler = start(config("GET_PRINTER_CONFIG"));

        assertTrue(handler.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(handler).getResultCode());
        Intent result = shadowOf(handler).getResultIntent();
        assertEquals(PRINTER_MAC, result.getStringExtra("printer_name"));
        assertEquals(8000, result.getIntExtra("disconnect_delay", 0));
        // A saved width of 576 dots is reported as size 3, alongside the saved MAC and the delay
        // in ms.
        assertEquals(3, result.getIntExtra("printer_size", 0));
    }

    @Test
    public void aFinishedHandlerNoLongerTakesPrinterStatuses() {
        app().setPrinterMac(PRINTER_MAC);
        Intent get = config("GET_PRINTER_CONFIG").setClass(app(), IntentPrintHandler.class);
        // This handler is created and destroyed before the status broadcast is sent.
        Robolectric.buildActivity(IntentPrintHandler.class, get).create().destroy();

        // Status 97 with a USB device path: if a destroyed handler still acted on it, the saved
        // printer would change.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.loopedlabs.receiptprintermessages")
                .putExtra("RECEIPT_PRINTER_STATUS", 97).putExtra("RECEIPT_PRINTER_NAME", "/dev/bus/usb/002/007"));
        shadowOf(Looper.getMainLooper()).idle();

        IntentPrintHandler handler = start(config("GET_PRINTER_CONFIG"));
        // The MAC is still reported, so the broadcast changed nothing.
        assertEquals(PRINTER_MAC, shadowOf(handler).getResultIntent().getStringExtra("printer_name"));
    }

    @Test
    public void setPrintWidthSavesIt() {
        IntentPrintHandler handler = start(config("SET_PRINT_WIDTH").putExtra("PRINTER_WIDTH", 3));
        // Width 3 is stored as 576 dots.
        assertEquals(576, app().getPrinterSize());
        answer(handler, "Printer Size Saved : 3 Inch (80mm)");
    }

    @Test
    public void setDisconnectDelayIsClampedToTwoToFifteenSeconds() {
        IntentPrintHandler handler = start(config("SET_DISCONNECT_DELAY").putExtra("DISCONNECT_DELAY", 20));
        // 20 s is clamped down to 15 s and stored as 15000 ms.
        assertEquals(15000, app().getDisconnectDelay());
        answer(handler, "Printer disconnect delay set to 15 Seconds");

        start(config("SET_DISCONNECT_DELAY").putExtra("DISCONNECT_DELAY", 1));
        // 1 s is raised to the minimum of 2 s, stored as 2000 ms.
        assertEquals(2000, app().getDisconnectDelay());
    }

    @Test
    public void setPrinterSavesTheDriversPrinter() throws Exception {
        pairFavoritePrinter();
        // The app's setting is set to another MAC than the one the Bluetooth driver has saved.
        app().setPrinterMac("AA:BB:CC:DD:EE:FF");
        IntentPrintHandler handler = start(config("SET_PRINTER"));
        shadowOf(Looper.getMainLooper()).idle();

        // SET_PRINTER copies the driver's saved printer into the app's setting, replacing the
        // other MAC.
        assertEquals(PRINTER_MAC, app().getPrinterMac());
        answer(handler, PRINTER_MAC + " - Saved as preferred printer");
    }

    @Test
    public void requestsItCannotServeOnlyShowTheirToast() {
        // Each request that cannot be served finishes at once: no data, an empty command and an
        // unknown command each show their own toast.
        assertTrue(start(new Intent()).isFinishing());
        assertEquals(app().getString(R.string.nothing_to_print), ShadowToast.getTextOfLatestToast());

        assertTrue(start(config("")).isFinishing());
        assertEquals(app().getString(R.string.print_data_missing), ShadowToast.getTextOfLatestToast());

        assertTrue(start(config("REBOOT_PRINTER")).isFinishing());
        assertEquals(app().getString(R.string.invalid_configuration), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfPagesAreTrimmedToAllTheirContent() throws Exception {
        // Two 200 x 300 pt pages: the first has one 100 x 40 rectangle at (20, 30), and the second
        // is blank.
        File file = pdf("trim.pdf", new float[]{20, 30, 100, 40}, new float[0]);
        PdfRenderer2 renderer = new PdfRenderer2(app(), file.getPath());
        Bitmap trimmed = renderer.renderPage(0);
        // The blank second page renders as null.
        assertNull(renderer.renderPage(1));
        renderer.close();

        PdfRenderer pdf = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        PdfRenderer.Page page = pdf.openPage(0);
        // Draws the page independently at the test's fixed scale, so that its content bounds can
        // be measured.
        Bitmap drawn = Bitmap.createBitmap((int) (page.getWidth() * 2.823529412), (int) (page.getHeight() * 2.823529412), Bitmap.Config.ARGB_8888);
        page.render(drawn, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        int top = drawn.getHeight(), bottom = -1, left = drawn.getWidth(), right = -1;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                // Any pixel that is not fully zero counts as content, since the page is drawn on a
                // transparent bitmap.
                if (drawn.getPixel(x, y) != 0) {
                    top = Math.min(top, y);
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // The trimmed page is exactly as tall and as wide as the bounding box of everything drawn.
        assertEquals(bottom - top + 1, trimmed.getHeight());
        assertEquals(right - left + 1, trimmed.getWidth());
    }
}
