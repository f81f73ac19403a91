package printer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import common.base.util.log.Logger;
import printer.usb.PixelConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers shared by the Bluetooth and USB drivers. Widths are printer dots; a raster row is
 * a whole number of bytes, 8 dots a byte, leftmost dot in the high bit.
 */
public class BitmapUtils {

    /**
     * Paper width in dots. The drivers' setPrintWidth keeps it in step with their own.
     */
    private static int printWidth = 384;

    public static void setPrintWidth(int width) {
        printWidth = width;
    }

    /**
     * Scales an image wider than the paper down to the paper width, keeping its aspect ratio.
     */
    public static Bitmap prepareImage(Bitmap src) {
        return scale(src, Math.min(src.getWidth(), printWidth));
    }

    /**
     * Lays the image on a white strip as wide as the paper (rounded up to whole bytes), at the
     * left edge (alignment 0) or centred (1). A wider image is scaled down to fit when shrink is
     * set, a narrower one up to the full width when enlarge is set. Null for no image.
     */
    public static Bitmap resize(Bitmap src, int width, int alignment, boolean shrink, boolean enlarge) {
        if (src == null || src.getWidth() == 0 || src.getHeight() == 0) {
            return null;
        }
        int w = src.getWidth();
        if ((w > width && shrink) || (w < width && enlarge)) {
            w = width;
        }
        Bitmap scaled = scale(src, w);
        int stripWidth = (width + 7) / 8 * 8;
        Bitmap strip = Bitmap.createBitmap(stripWidth, scaled.getHeight(), Bitmap.Config.ARGB_8888);
        strip.eraseColor(Color.WHITE);
        int left = (alignment == 1) ? (stripWidth - w) / 2 : 0;
        new Canvas(strip).drawBitmap(scaled, left, 0, null);
        return strip;
    }

    /**
     * resize that always scales a wider image down to the paper.
     */
    public static Bitmap fitBitmap(Bitmap src, int width, int alignment, boolean enlarge) {
        return resize(src, width, alignment, true, enlarge);
    }

    /**
     * Black and white copy: a pixel turns black when its grey level is below the threshold (0 or
     * less takes the middle, 128), white otherwise; invert swaps the two. With onWhite,
     * transparency is laid on white first, so transparent pixels turn white.
     */
    public static Bitmap prepareBitmap(Bitmap src, boolean onWhite, boolean invert, int threshold) {
        if (src == null) {
            return null;
        }
        int limit = (threshold > 0) ? threshold : 128;
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = onWhite ? pixels[i] >>> 24 : 255;
            boolean dark = PixelConverter.luminance(pixels[i], alpha) < limit;
            pixels[i] = (dark != invert) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Grey copy that keeps each pixel's transparency.
     */
    public static Bitmap toGrayscale(Bitmap src) {
        if (src == null) {
            return null;
        }
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int grey = PixelConverter.luminance(pixels[i], 255);
            pixels[i] = (pixels[i] & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
        }
        return Bitmap.createBitmap(pixels, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Cuts the rows and columns around the part that prints. An image with nothing to print is
     * returned as it is.
     */
    public static Bitmap trimWhitespace(Bitmap src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        byte[] dots = getDots(src);
        int top = h, bottom = -1, left = w, right = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (dots[y * w + x] == 1) {
                    top = Math.min(top, y);
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        if (bottom < 0) {
            return src;
        }
        return Bitmap.createBitmap(src, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Packs the image 1 bit a pixel for GS v 0: each row padded to whole bytes, a set bit for
     * each pixel that prints.
     */
    public static byte[] bitmapToPackedBytes(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int rowBytes = (w + 7) / 8;
        byte[] dots = getDots(bmp);
        byte[] packed = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (dots[y * w + x] == 1) {
                    packed[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return packed;
    }

    /**
     * Black text on white, laid out at the paper width. Null when the text takes no room.
     */
    public static Bitmap textToBitmap(Context context, String text, Layout.Alignment alignment, TextPaint paint) {
        StaticLayout layout = new StaticLayout(text, paint, printWidth, alignment, 1.0f, 0.0f, false);
        if (layout.getHeight() <= 0) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(printWidth, layout.getHeight(), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        layout.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * While logging is on, keeps the last raster image as debug_raster.png in the app's external
     * files folder.
     */
    public static void saveDebugBitmap(Context context, Bitmap bmp) {
        if (!Logger.isEnabled()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), "debug_raster.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            Logger.logError(ex);
        }
    }

    /**
     * While logging is on, keeps the last packed raster of w x h dots beside the image.
     */
    public static void saveDebugBytes(Context context, byte[] data, int w, int h) {
        if (!Logger.isEnabled()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), "debug_raster_" + w + "x" + h + ".bin"))) {
            out.write(data);
        } catch (IOException ex) {
            Logger.logError(ex);
        }
    }

    private static int[] getPixels(Bitmap bmp) {
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return pixels;
    }

    /**
     * One byte a pixel: 1 for a dot that prints, 0 for none.
     */
    private static byte[] getDots(Bitmap bmp) {
        byte[] dots = new byte[bmp.getWidth() * bmp.getHeight()];
        PixelConverter.convertPixels(getPixels(bmp), bmp.getWidth(), bmp.getHeight(), dots);
        return dots;
    }

    private static Bitmap scale(Bitmap src, int width) {
        int height = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }
}
