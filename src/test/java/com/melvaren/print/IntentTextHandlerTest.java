/*
 * Shares plain text with IntentTextHandler and prints it. Over Bluetooth the text goes out as
 * ISO-8859-1 bytes followed by three line feeds. Over USB it goes out as raster rows, one header
 * per row. Further tests check that pasting replaces the field, that empty text only raises a
 * toast, and that a failed connect takes the progress dialog down.
 */
package com.melvaren.print;

import static com.melvaren.print.TestPrinters.*;
import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentTextHandlerTest {

    @Before
    public void setUp() {
        newProcess();
        app().setDisconnectDelay(100);
    }

    /**
     * The text arrives in EXTRA_TEXT, and setup brings the activity to resumed.
     */
    private static IntentTextHandler share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(app(), IntentTextHandler.class);
        return Robolectric.buildActivity(IntentTextHandler.class, intent).setup().get();
    }

    @Test
    public void printsPastedTextOverBluetooth() throws Exception {
        Sink printer = bluetoothSink(pairFavoritePrinter());
        IntentTextHandler screen = share("Shared text");
        EditText text = screen.findViewById(R.id.tvReceivedText);
        assertEquals("Shared text", text.getText().toString());

        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("receipt", "Total 12.50"));
        // Pasting replaces the shared text with the clipboard text, not appending to it.
        screen.findViewById(R.id.btnPasteText).performClick();
        assertEquals("Total 12.50", text.getText().toString());
        screen.findViewById(R.id.btnPrintText).performClick();

        byte[] received = printer.await("Total 12.50\n\n\n".getBytes(StandardCharsets.ISO_8859_1), 1);
        // The exact equality shows nothing but the text and its three feeds was sent, with no init
        // bytes and no raster.
        assertEquals("Total 12.50\n\n\n", new String(received, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void printsTextAsARasterOverUsb() {
        attachUsbPrinter(true);
        IntentTextHandler screen = share("Shared text");
        Sink printer = usbSink();
        screen.findViewById(R.id.btnPrintText).performClick();

        // A USB job ends with one line feed after the raster.
        byte[] received = printer.await(new byte[]{0x0A}, 1);
        int firstRow = indexOf(received, RASTER_58MM, 0);
        // The first raster header is preceded by a two-byte command starting with ESC.
        assertEquals(0x1B, received[firstRow - 2]);
        int rows = count(received, RASTER_58MM);
        assertTrue(rows > 30);
        // 2 init bytes, then 8 header + 48 data bytes per row, then the final feed.
        assertEquals(2 + rows * (8 + 48) + 1, received.length);
        int dots = 0;
        for (int i = firstRow; i < received.length - 1; i++) {
            // Skips each row's 8 header bytes, so only dot bytes are counted.
            if ((i - firstRow) % 56 >= 8) {
                dots += Integer.bitCount(received[i] & 0xFF);
            }
        }
        // Many set bits show the text was actually drawn into the rows.
        assertTrue(dots > 100);
    }

    @Test
    public void emptyTextOnlyShowsTheToast() throws Exception {
        Sink printer = bluetoothSink(pairFavoritePrinter());
        IntentTextHandler screen = share("Shared text");
        ((EditText) screen.findViewById(R.id.tvReceivedText)).setText("");
        screen.findViewById(R.id.btnPrintText).performClick();

        assertEquals("No text received to print", ShadowToast.getTextOfLatestToast());
        // Gives any writer thread time to send before checking that the printer got nothing.
        Thread.sleep(300);
        assertEquals(0, printer.bytes().length);
    }

    @Test
    public void aFailedConnectionTakesTheProgressDown() throws Exception {
        // Closing the socket first makes the driver's connect fail.
        pairFavoritePrinter().close();
        List<Integer> states = statuses();
        share("Shared text").findViewById(R.id.btnPrintText).performClick();

        // 99 is the status broadcast for the failed connect.
        waitFor(() -> states.contains(99));
        // After the failure the progress dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
