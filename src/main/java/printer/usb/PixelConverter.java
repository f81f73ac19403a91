package printer.usb;

/**
 * Turns ARGB pixels into one byte a pixel for the raster encoders: 1 for a dot to print, 0 for
 * none. A pixel is a dot when it is dark once laid on the white paper, so transparent pixels
 * print nothing.
 */
public class PixelConverter {

    // Grey levels below this print a dot
    private static final int THRESHOLD = 128;

    public static void convertPixels(int[] pixels, int w, int h, byte[] out) {
        for (int i = 0; i < w * h; i++) {
            out[i] = (byte) (luminance(pixels[i], pixels[i] >>> 24) < THRESHOLD ? 1 : 0);
        }
    }

    /**
     * Grey level, 0 for black to 255 for white, of a colour laid with the given alpha (0 to 255)
     * on white.
     */
    public static int luminance(int color, int alpha) {
        int grey = (299 * ((color >> 16) & 0xFF) + 587 * ((color >> 8) & 0xFF)
                + 114 * (color & 0xFF)) / 1000;
        return (grey * alpha + 255 * (255 - alpha)) / 255;
    }
}
