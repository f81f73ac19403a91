/*
 * Shares a PNG with IntentImageHandler through an ACTION_SEND intent, presses print, and decodes
 * the raster the fake Bluetooth or USB printer receives to find where the dots landed. Grey mode
 * trims the blank margins and centres what remains, while binarised mode keeps the whole picture
 * centred. Each test starts from reset singletons, and a file that is not an image must leave the
 * print button disabled.
 */
package com.melvaren.print;

import static com.melvaren.print.TestPrinters.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntentImageHandlerTest {

    @Before
    public void setUp() {
        // Clears the broadcast manager and the USB driver state left by earlier tests; a 100 ms
        // disconnect delay keeps each connection short.
        newProcess();
        app().setDisconnectDelay(100);
    }

    private static IntentImageHandler share(File file) {
        // The image arrives as a file Uri in EXTRA_STREAM, and setup runs the activity through
        // create, start and resume before returning it.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .setClass(app(), IntentImageHandler.class);
        return Robolectric.buildActivity(IntentImageHandler.class, intent).setup().get();
    }

    /** Shares a white 100 x 60 picture with a black 20 x 20 square at (20, 10). */
    private static IntentImageHandler shareSquare() throws Exception {
        Bitmap picture = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // A default Paint fills black, so the square covers columns 20 to 39 and rows 10 to 29.
        new Canvas(picture).drawRect(20, 10, 40, 30, new Paint());
        File file = new File(app().getCacheDir(), "square.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IntentImageHandler screen = share(file);
        // Before printing, both the original size and the print size show the picture's own 100 x
        // 60.
        assertEquals("100 x 60", ((TextView) screen.findViewById(R.id.tvAsIsSize)).getText().toString());
        assertEquals("100 x 60", ((TextView) screen.findViewById(R.id.tvPrintSize)).getText().toString());
        return screen;
    }

    /** The rows and columns of the dots in rows of 48 bytes, as {top, bottom, left, right}. */
    private static int[] dotBounds(byte[] received, int start, int rowStride, int rows) {
        // Starts with inverted bounds so that the first dot sets them; if no dot is found, bottom
        // and right stay at -1.
        int[] bounds = {Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1};
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 384; column++) {
                // Dots are packed with the leftmost one in the high bit: column 182 lies in byte
                // 22 under mask 0x80 >> 6 = 0x02.
                if ((received[start + row * rowStride + column / 8] & (0x80 >> (column % 8))) != 0) {
                    bounds[0] = Math.min(bounds[0], row);
                    // Rows are scanned in order, so the last row with a dot is the bottom.
                    bounds[1] = row;
                    bounds[2] = Math.min(bounds[2], column);
                    bounds[3] = Math.max(bounds[3], column);
                }
            }
        }
        return bounds;
    }

    @Test
    public void printsTheGreyImageTrimmedAndCentredOverBluetooth() throws Exception {
        Sink printer = bluetoothSink(pairFavoritePrinter());
        shareSquare().findViewById(R.id.btnPrintImage).performClick();

        // The job ends with three line feeds, so their arrival means the whole raster is in.
        byte[] received = printer.await("\n\n\n".getBytes(), 1);
        assertEquals(0x1B, received[0]);
        assertEquals(0x40, received[1]);
        // ESC @ comes first, and the 58 mm raster header follows at index 2. Its six bytes occupy
        // 2 to 7, the row count sits in 8 and 9, and the dots start at 10.
        assertEquals(2, indexOf(received, RASTER_58MM, 0));
        // Only 20 rows are sent, which are the square's own rows with the white margins above and
        // below trimmed off.
        assertEquals(20, received[8]);
        // The trimmed 20 x 20 square is centred on the 384 dots: (384 - 20) / 2 = 182, so it spans
        // columns 182 to 201.
        assertArrayEquals(new int[]{0, 19, 182, 201}, dotBounds(received, 10, 48, 20));
        // 2 init bytes + 8 header bytes + 20 rows of 48 bytes + 3 feeds = 973, so nothing else is
        // sent.
        assertEquals(2 + 8 + 20 * 48 + 3, received.length);
    }

    @Test
    public void printsTheBinarisedImageCentredOverUsb() throws Exception {
        app().setImageMode(2);
        // The USB printer must be attached before the screen opens, and the sink is made only
        // after sharing, once the driver holds the connection that usbSink reads.
        attachUsbPrinter(true);
        IntentImageHandler screen = shareSquare();
        Sink printer = usbSink();
        screen.findViewById(R.id.btnPrintImage).performClick();

        byte[] received = printer.await("\n\n\n".getBytes(), 1);
        int firstRow = indexOf(received, RASTER_58MM, 0);
        // Binarised output sends one header per row, and no row is trimmed: 60 headers for the
        // picture's 60 rows.
        assertEquals(60, count(received, RASTER_58MM));
        // Each row takes 56 bytes (8 header + 48 dots). Untrimmed and centred, the picture starts
        // at (384 - 100) / 2 = 142, so the square lies at columns 162 to 181 and rows 10 to 29.
        assertArrayEquals(new int[]{10, 29, 162, 181}, dotBounds(received, firstRow + 8, 56, 60));
    }

    @Test
    public void dataThatIsNoImageLeavesNothingToPrint() throws Exception {
        File file = new File(app().getCacheDir(), "note.png");
        Files.write(file.toPath(), "no image".getBytes());

        // Bytes that do not decode as an image leave the print button disabled.
        assertFalse(share(file).findViewById(R.id.btnPrintImage).isEnabled());
    }
}
