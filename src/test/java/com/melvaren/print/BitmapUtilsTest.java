/*
 * Checks the three BitmapUtils steps on small bitmaps built in memory, reading back single pixels
 * or packed bytes so each rule is pinned to exact positions. Each test calls the utility directly,
 * with no activity or printer involved.
 */
package com.melvaren.print;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.model.BitmapUtils;

/**
 * The rules every raster rests on: where the image lands on the paper, which pixels print, and
 * how the dots are packed.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    /**
     * Gives a bitmap whose every pixel has one known colour, so any pixel the utility did not
     * paint can be predicted.
     */
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void resizeAlignsAndFitsToThePaper() {
        // With alignment 0 the 100-pixel image stays at the left of the 384-dot paper, so column
        // 100 is the first padding column and reads white.
        Bitmap left = BitmapUtils.resize(filled(100, 10, Color.BLACK), 384, 0, true, false);
        assertEquals(384, left.getWidth());
        assertEquals(Color.BLACK, left.getPixel(0, 5));
        assertEquals(Color.WHITE, left.getPixel(100, 5));

        // Alignment 1 centres the image: (384 - 100) / 2 = 142, so black spans columns 142 to 241
        // and the columns just outside it stay white.
        Bitmap centred = BitmapUtils.resize(filled(100, 10, Color.BLACK), 384, 1, true, false);
        assertEquals(Color.WHITE, centred.getPixel(141, 5));
        assertEquals(Color.BLACK, centred.getPixel(142, 5));
        assertEquals(Color.BLACK, centred.getPixel(241, 5));
        assertEquals(Color.WHITE, centred.getPixel(242, 5));

        // An image wider than the paper is scaled down to fit, keeping its proportions: 768 to 384
        // halves it, so 100 rows become 50, and the corner pixel (383, 49) is still black.
        Bitmap shrunk = BitmapUtils.resize(filled(768, 100, Color.BLACK), 384, 0, true, false);
        assertEquals(50, shrunk.getHeight());
        assertEquals(Color.BLACK, shrunk.getPixel(383, 49));
        // A null bitmap yields null rather than an exception.
        assertNull(BitmapUtils.resize(null, 384, 0, true, false));
    }

    @Test
    public void darkPixelsTurnBlackAtTheThreshold() {
        // Grey levels chosen on each side of the default cut, one lighter grey, and a fully
        // transparent pixel.
        Bitmap grey = Bitmap.createBitmap(new int[]{
                Color.rgb(127, 127, 127), Color.rgb(128, 128, 128), Color.rgb(180, 180, 180), Color.TRANSPARENT},
                4, 1, Bitmap.Config.ARGB_8888);

        // With the last argument 0, level 127 turns black and 128 white, so the cut falls between
        // them; with the second argument true the transparent pixel prints white.
        Bitmap middle = BitmapUtils.prepareBitmap(grey, true, false, 0);
        assertArrayEquals(new int[]{Color.BLACK, Color.WHITE, Color.WHITE, Color.WHITE}, row(middle));
        // A value of 200 moves the cut up, so 128 and 180 now print black, while the transparent
        // pixel still stays white.
        Bitmap lighter = BitmapUtils.prepareBitmap(grey, true, false, 200);
        assertArrayEquals(new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE}, row(lighter));
        // Inverting flips every result, the transparent pixel included.
        Bitmap inverted = BitmapUtils.prepareBitmap(grey, true, true, 0);
        assertArrayEquals(new int[]{Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK}, row(inverted));
        // With the second argument false the transparent pixel is not laid on white and comes out
        // black.
        Bitmap unlaid = BitmapUtils.prepareBitmap(grey, false, false, 0);
        assertEquals(Color.BLACK, unlaid.getPixel(3, 0));
    }

    /**
     * Reads only the first row, with a stride of one image width.
     */
    private static int[] row(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
        return pixels;
    }

    @Test
    public void dotsArePackedLeftmostInTheHighBitWithRowsPaddedToBytes() {
        // Ten columns need ten bits, so each row is padded to two bytes.
        Bitmap dots = filled(10, 2, Color.WHITE);
        dots.setPixel(0, 0, Color.BLACK);
        dots.setPixel(9, 0, Color.BLACK);
        dots.setPixel(7, 1, Color.BLACK);
        // A black pixel with alpha 40 is mostly transparent and must not print a dot.
        dots.setPixel(8, 1, Color.argb(40, 0, 0, 0));

        // Row 0: column 0 is the high bit of byte 0 (0x80), and column 9 is bit 6 of byte 1
        // (0x40). Row 1: column 7 is the low bit of byte 0 (0x01), and the faint column 8 leaves
        // byte 1 at 0x00.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0x01, 0x00}, BitmapUtils.bitmapToPackedBytes(dots));
    }
}
