/*
 * Robolectric tests that follow a print job from the print service and the AndroidPrintHandler
 * screen to the bytes that reach a paired Bluetooth socket, and check the ESC/POS raster commands
 * in them. setUp runs before every test: it calls newProcess, sets the disconnect delay to 100,
 * pairs a favourite printer and keeps a sink on that printer's socket. Most tests start the
 * handler through print, wait on the sink for the closing line feeds, and then read each raster's
 * row count from its GS v 0 header.
 */
package com.melvaren.print;

import static com.melvaren.print.TestPrinters.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import com.melvaren.print.service.EscPosAndroidPrintService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPrintTest {

    /**
     * Passed to await with the number of printed copies expected so far: one for a single copy,
     * two once a second copy has printed.
     */
    private static final byte[] FEEDS = "\n\n\n".getBytes();
    /**
     * Media size in thousandths of an inch, set on every job's attributes by jobInfo.
     */
    private static final PrintAttributes.MediaSize PAPER = new PrintAttributes.MediaSize("Default", "58MM Thermal Paper", 6126, 12488);

    private BluetoothSocket socket;
    private Sink printer;

    @Before
    public void setUp() throws Exception {
        newProcess();
        app().setDisconnectDelay(100);
        socket = pairFavoritePrinter();
        printer = bluetoothSink(socket);
    }

    /** A 100 x 40 pt rectangle on page one, 60 x 80 pt on page two. */
    private static File twoPages() throws Exception {
        return pdf("job.pdf", new float[]{20, 30, 100, 40}, new float[]{50, 50, 60, 80});
    }

    /**
     * A queued job on PAPER with a fresh id. The copy count is what makes the handler ask for
     * further copies.
     */
    private static PrintJobInfo jobInfo(int copies) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("Receipt");
        info.setCopies(copies);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(PAPER).build());
        return info;
    }

    /**
     * Carries the two extras the handler reads: the path of the PDF to print and the job info.
     */
    private static Intent handlerIntent(String tempFile, int copies) {
        return new Intent(app(), AndroidPrintHandler.class).putExtra("temp_file", tempFile).putExtra("job_info", jobInfo(copies));
    }

    /** Starts the handler as Android does; its printer link comes up once it is started. */
    private ActivityController<AndroidPrintHandler> print(Intent intent) {
        // Connect stays blocked while the activity is built and set up, and is released only
        // afterwards.
        shadowOf(socket).blockConnect();
        ActivityController<AndroidPrintHandler> controller = Robolectric.buildActivity(AndroidPrintHandler.class, intent).setup();
        shadowOf(socket).unblockConnect();
        return controller;
    }

    /** The dot rows of each raster sent, in order. */
    private static List<Integer> rasterRows(byte[] received) {
        List<Integer> rows = new ArrayList<>();
        // Each search starts one byte past the last header found, so consecutive GS v 0 commands
        // are each counted once, in order.
        for (int i = indexOf(received, new byte[]{0x1D, 0x76, 0x30}, 0); i >= 0; i = indexOf(received, new byte[]{0x1D, 0x76, 0x30}, i + 1)) {
            // Bytes 6 and 7 hold the row count low byte first, as printRaster writes them, masked
            // to undo Java's signed bytes; 300 rows arrive as 0x2C 0x01, giving 44 + 256 = 300.
            rows.add((received[i + 6] & 0xFF) + 256 * (received[i + 7] & 0xFF));
        }
        return rows;
    }

    @Test
    public void aQueuedJobIsPublishedCopiedHandedOnAndCompleted() throws Exception {
        app().setPrinterSize(576);
        app().setPrintScaling(1);
        EscPosAndroidPrintService service = Robolectric.buildService(EscPosAndroidPrintService.class).create().get();
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        session.onStartPrinterDiscovery(new ArrayList<>());
        PrinterInfo published = session.getPrinters().get(0);
        assertEquals("ESC/POS Printer", published.getName());
        PrintAttributes.MediaSize size = published.getCapabilities().getMediaSizes().get(0);
        assertEquals(Arrays.asList(3606, 11693), Arrays.asList(size.getWidthMils(), size.getHeightMils()));

        final byte[] pdf = Files.readAllBytes(twoPages().toPath());
        final List<Integer> states = new ArrayList<>();
        // Plays the framework's side of the job: records each state passed to setPrintJobState,
        // writes the PDF into the descriptor given to writePrintJobData, and returns null for
        // every other call.
        IPrintServiceClient framework = (IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IPrintServiceClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setPrintJobState")) {
                        states.add((Integer) args[1]);
                        return true;
                    }
                    if (method.getName().equals("writePrintJobData")) {
                        new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor()).write(pdf);
                    }
                    return null;
                });
        // Built by reflection so that the job reports its states and fetches its data through the
        // proxy above.
        PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(Context.class, service),
                ClassParameter.from(PrintJobInfo.class, jobInfo(1)), ClassParameter.from(IPrintServiceClient.class, framework));
        service.onPrintJobQueued(job);

        // Both states are recorded by the time onPrintJobQueued returns, started first and
        // completed second.
        assertEquals(Arrays.asList(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), states);
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(AndroidPrintHandler.class.getName(), started.getComponent().getClassName());
        // The temp file handed to the handler holds exactly the bytes the framework wrote.
        assertArrayEquals(pdf, Files.readAllBytes(new File(started.getStringExtra("temp_file")).toPath()));

        print(started);
        printer.await(FEEDS, 1);
        assertEquals(2, rasterRows(printer.bytes()).size());
    }

    @Test
    public void eachPageIsCroppedAndSent() throws Exception {
        app().setDisconnectDelay(6000);
        ActivityController<AndroidPrintHandler> controller = print(handlerIntent(twoPages().getPath(), 1));

        // Only one init command is sent for the whole job, not one per page.
        byte[] received = printer.await(FEEDS, 1);
        assertEquals(1, count(received, new byte[]{0x1B, 0x40}));
        List<Integer> rows = rasterRows(received);
        assertEquals(2, rows.size());
        // The third argument is a tolerance, so each raster may be one row more or less than the
        // height of its page's rectangle.
        assertEquals(40, rows.get(0), 1);
        assertEquals(80, rows.get(1), 1);
        waitFor(controller.get()::isFinishing);
        controller.pause().stop().destroy();
        // The temp file is deleted once the screen has finished and been destroyed.
        assertFalse(new File(controller.get().getIntent().getStringExtra("temp_file")).exists());
    }

    private static List<Integer> size(Bitmap bitmap) {
        return Arrays.asList(bitmap.getWidth(), bitmap.getHeight());
    }

    @Test
    public void aSinglePixelOfContentIsKept() {
        // A new ARGB_8888 bitmap starts out transparent, so the first pair of checks crops a
        // single black pixel out of a transparent page.
        Bitmap page = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        page.setPixel(5, 4, Color.BLACK);
        assertEquals(Arrays.asList(1, 1), size(AndroidPrintHandler.cropBorders(page)));
        assertEquals(Arrays.asList(1, 1), size(AndroidPrintHandler.cropBordersToWidth(page, 384)));
        // On a white page, each single-axis crop keeps the other axis whole: the full 30 columns
        // with one row, or the full 20 rows with one column.
        page.eraseColor(Color.WHITE);
        page.setPixel(5, 4, Color.BLACK);
        assertEquals(Arrays.asList(30, 1), size(AndroidPrintHandler.cropVerticalMargins(page)));
        assertEquals(Arrays.asList(1, 20), size(AndroidPrintHandler.cropHorizontalMargins(page)));
    }

    @Test
    public void forcedLandscapeTurnsEachPage() throws Exception {
        app().setLandscape(true);
        print(handlerIntent(twoPages().getPath(), 1));

        List<Integer> rows = rasterRows(printer.await(FEEDS, 1));
        // With landscape forced, each page is turned, so the row counts become the rectangle
        // widths, 100 and 60.
        assertEquals(100, rows.get(0), 1);
        assertEquals(60, rows.get(1), 1);
    }

    @Test
    public void moreCopiesAreAskedFor() throws Exception {
        print(handlerIntent(twoPages().getPath(), 2));
        printer.await(FEEDS, 1);

        AlertDialog[] next = new AlertDialog[1];
        waitFor(() -> {
            // The main looper is run forward in 250 ms steps until the next-copy dialog shows up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next[0] = ShadowAlertDialog.getLatestAlertDialog();
            return next[0] != null;
        });
        assertEquals("Print next copy ?", shadowOf(next[0]).getMessage().toString());
        next[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog prints the second copy: four rasters in all, two for each copy,
        // finished by the second set of feeds.
        assertEquals(4, rasterRows(printer.await(FEEDS, 2)).size());
    }

    @Test
    public void aBlankPageIsSkipped() throws Exception {
        print(handlerIntent(pdf("blank.pdf", new float[0], new float[]{50, 50, 60, 80}).getPath(), 1));
        // Page one has no rectangle and sends no raster, so only page two's 80 rows arrive.
        assertEquals(Arrays.asList(80), rasterRows(printer.await(FEEDS, 1)));
    }

    @Test
    public void aMissingTempFileOnlyClosesTheScreen() throws Exception {
        ActivityController<AndroidPrintHandler> controller = print(handlerIntent(new File(app().getCacheDir(), "gone.pdf").getPath(), 1));
        // The missing file ends the screen; the wait after destroy gives any late write time to
        // reach the socket, and none does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        Thread.sleep(200);
        assertEquals(0, printer.bytes().length);
    }

    @Test
    public void aTempFileThatIsNoPdfOnlyClosesTheScreen() throws Exception {
        File notPdf = new File(app().getCacheDir(), "broken.pdf");
        Files.write(notPdf.toPath(), "no pdf".getBytes());

        // A file that does not parse as a PDF also just finishes the screen.
        assertTrue(print(handlerIntent(notPdf.getPath(), 1)).get().isFinishing());
    }
}
