/*
 * Takes a PDF print job saved to a temp file, draws each page to a bitmap with PdfRenderer, trims
 * empty borders and turns landscape pages, then sends the bitmaps to a Bluetooth or USB printer
 * through the PrintActivity base. onCreate reads the temp file path and job info from the intent,
 * picks the orientation, opens the PDF and starts printing without waiting for a tap.
 * renderContent calls renderPage for each page, which leaves its result in pageBitmap for the loop
 * to print. The renderer, its open page and the file descriptor are fields kept open across pages;
 * onDestroy closes them after deleting the temp file.
 */
package com.melvaren.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.view.View;
import android.widget.TextView;

import app.ui.PrintActivity;
import common.base.util.log.Logger;

import java.io.File;
import java.util.Arrays;

public class AndroidPrintHandler extends PrintActivity  {

    /**
     * Path of the PDF to print, from the "temp_file" intent extra; onDestroy deletes this file.
     */
    String tempFile;

    /**
     * The one page open in pdfRenderer; renderPage closes it before opening the next, and
     * closeResources closes it first.
     */
    private PdfRenderer.Page currentPage;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Output of renderPage: the processed image of the last rendered page, or null when a crop
     * step found nothing to keep.
     */
    private Bitmap pageBitmap;

    /**
     * Set once the PDF is open; renderContent prints pages 0 to pageCount - 1.
     */
    private int pageCount = 0;
    /**
     * Taken from the job info in onCreate; hasMoreCopies compares copiesDone against it.
     */
    private int copies = 1;
    private int copiesDone = 0;
    private boolean alreadyPrinted = false;

    /**
     * False when the landscape setting is on or the job's media is landscape; it turns on the 90
     * degree turn and the left/right white trim in renderPage.
     */
    private boolean portrait = true;


    /**
     * Returns the smallest sub-bitmap holding every pixel that is not fully transparent, by
     * scanning whole rows from the top and bottom and whole columns from the left and right
     * against an all-transparent line. Example: a 100x50 bitmap with content only in rows 10..19
     * and columns 5..94 gives a 90x10 crop at (5, 10). A bitmap with no such pixel returns null,
     * as the fallbacks below show.
     */
    public static Bitmap cropBorders( Bitmap srcImage ) {

        int h = srcImage.getHeight();
        int w = srcImage.getWidth();
        int top = 0, bottom = h - 1, left = 0, right = w - 1;

        // One row buffer reused by both row scans; a row is blank only if every pixel equals
        // Color.TRANSPARENT (0).
        int[] topPixel = new int[w];
        int[] blankTopPixel = new int[w];
        Arrays.fill(blankTopPixel, Color.TRANSPARENT);

        for (; top < h; top++) {
            srcImage.getPixels(topPixel, 0, w, 0, top, w, 1);
            if (!Arrays.equals(blankTopPixel, topPixel)) {
                break;
            }
        }
        // No content row found
        if (top >= h) {
            top = 0;
        }

        // Scans upward down to the top content row, so a page with a single content row keeps
        // it; only a page with no content at all runs past it.
        for (; bottom >= top; bottom--) {
            srcImage.getPixels(topPixel, 0, w, 0, bottom, w, 1);
            if (!Arrays.equals(blankTopPixel, topPixel)) {
                break;
            }
        }
        // Reached only when no row has content; bottom = h makes the new height h + 1, larger than
        // the source, so the final check returns null.
        if (bottom < top) {
            bottom = h;
        }


        // Column buffer of height h; getPixels with width 1 and stride 1 fills it with one column
        // from top to bottom.
        int[] leftPixel = new int[h];
        int[] blankLeftPixel = new int[h];
        Arrays.fill(blankLeftPixel, Color.TRANSPARENT);

        for (; left < w; left++) {
            srcImage.getPixels(leftPixel, 0, 1, left, 0, 1, h);
            if (!Arrays.equals(blankLeftPixel, leftPixel)) {
                break;
            }
        }
        if (left >= w) {
            left = 0;
        }

        for (; right >= left; right--) {
            srcImage.getPixels(leftPixel, 0, 1, right, 0, 1, h);
            if (!Arrays.equals(blankLeftPixel, leftPixel)) {
                break;
            }
        }
        // As with rows, no content column gives right = w and a width of w + 1, which fails the
        // final check.
        if (right < left) {
            right = w;
        }

        w = right - left +1;
        Logger.log("w : " + srcImage.getWidth() + ", new w : " + w + ", h : " + h + ", left : " + left + ", right : " + right);



        h = bottom - top +1;
        Logger.log("w : " + srcImage.getWidth() + ", h : " + srcImage.getHeight() + ", new height : " + h + " top : " + top + ", bottom : " + bottom);

        if (w > 0 && w <= srcImage.getWidth() && h <= srcImage.getHeight() && h > 0) {
            return Bitmap.createBitmap(srcImage, left, top, w, h);
        } else {
            Logger.log("returning null h : " + h + ", height : " + srcImage.getHeight());
            Logger.log("returning null w : " + w + ", width : " + srcImage.getWidth());
            return null;
        }
    }


    /**
     * Same transparent-border trim as cropBorders, except the kept width is capped at
     * printerSizeInPixels from the left content edge, so content past that width on the right is
     * cut off. Example: content in columns 10..509 gives width 500; with a cap of 384 the crop
     * keeps columns 10..393. A cap of zero or less gives a non-positive width and null.
     */
    public static Bitmap cropBordersToWidth( Bitmap srcImage, int printerSizeInPixels ) {

        int h = srcImage.getHeight();
        int w = srcImage.getWidth();
        int top = 0, bottom = h - 1, left = 0, right = w - 1;

        int[] topPixel = new int[w];
        int[] blankTopPixel = new int[w];
        Arrays.fill(blankTopPixel, Color.TRANSPARENT);

        for (; top < h; top++) {
            srcImage.getPixels(topPixel, 0, w, 0, top, w, 1);
            if (!Arrays.equals(blankTopPixel, topPixel)) {
                break;
            }
        }
        // No content row found
        if (top >= h) {
            top = 0;
        }

        for (; bottom >= top; bottom--) {
            srcImage.getPixels(topPixel, 0, w, 0, bottom, w, 1);
            if (!Arrays.equals(blankTopPixel, topPixel)) {
                break;
            }
        }
        if (bottom < top) {
            bottom = h;
        }


        int[] leftPixel = new int[h];
        int[] blankLeftPixel = new int[h];
        Arrays.fill(blankLeftPixel, Color.TRANSPARENT);

        for (; left < w; left++) {
            srcImage.getPixels(leftPixel, 0, 1, left, 0, 1, h);
            if (!Arrays.equals(blankLeftPixel, leftPixel)) {
                break;
            }
        }
        if (left >= w) {
            left = 0;
        }

        for (; right >= left; right--) {
            srcImage.getPixels(leftPixel, 0, 1, right, 0, 1, h);
            if (!Arrays.equals(blankLeftPixel, leftPixel)) {
                break;
            }
        }
        if (right < left) {
            right = w;
        }

        w = right - left +1;
        // The cap can pull a blank image's width of w + 1 back under the source width, but its
        // height is still h + 1, so the final check still returns null.
        if( w > printerSizeInPixels ) {
            w = printerSizeInPixels;
        }

        Logger.log("w : " + srcImage.getWidth() + ", new w : " + w + ", h : " + h + ", left : " + left + ", right : " + right);



        h = bottom - top +1;
        Logger.log("w : " + srcImage.getWidth() + ", h : " + srcImage.getHeight() + ", new height : " + h + " top : " + top + ", bottom : " + bottom);

        if (w > 0 && w <= srcImage.getWidth() && h <= srcImage.getHeight() && h > 0) {
            return Bitmap.createBitmap(srcImage, left, top, w, h);
        } else {
            Logger.log("returning null h : " + h + ", height : " + srcImage.getHeight());
            Logger.log("returning null w : " + w + ", width : " + srcImage.getWidth());
            return null;
        }
    }

    /**
     * Returns a new bitmap turned 90 degrees clockwise, so width and height swap; the true flag
     * turns on filtering during the transform.
     */
    public static Bitmap rotate90( Bitmap srcImage ) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), matrix, true);
    }

    /**
     * Opens the file read-only and wraps it in a PdfRenderer, storing both in fields. Any failure,
     * such as a missing file or content that is not a PDF, is only printed and leaves pdfRenderer
     * null, which onCreate checks; a descriptor opened before the renderer failed stays in
     * fileDescriptor for closeResources.
     */
    private void openPdf( String filePath ) {

        File file = new File(filePath);

        try {

            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            if (fileDescriptor != null) {

                pdfRenderer = new PdfRenderer(fileDescriptor);

            }
        }  catch( Exception ex ) {
            ex.printStackTrace();
        }
    }


    /**
     * Trims rows at the top and bottom whose pixels are all exactly Color.WHITE, keeping the full
     * width; unlike cropBorders it tests for white, not transparent, and leaves columns alone.
     * Example: a 384x1000 image whose rows 0..49 and 950..999 are white comes back 384x900 from
     * row 50. An all-white image gives height h + 1 and returns null.
     */
    public static Bitmap cropVerticalMargins( Bitmap srcImage ) {

        Logger.logSeparator();

        int h = srcImage.getHeight();
        int w = srcImage.getWidth();
        int top = 0, bottom = h - 1;

        int[] topPixel = new int[w];
        int[] blankTopPixel = new int[w];
        Arrays.fill(blankTopPixel, Color.WHITE);

        for (; top < h; top++) {
            srcImage.getPixels(topPixel, 0, w, 0, top, w, 1);
            if (!Arrays.equals(blankTopPixel, topPixel)) {
                break;
            }
        }
        // No content row found
        if (top >= h) {
            top = 0;
        }

        for (; bottom >= top; bottom--) {
            srcImage.getPixels(topPixel, 0, w, 0, bottom, w, 1);
            if (!Arrays.equals(blankTopPixel, topPixel)) {
                break;
            }
        }
        if (bottom < top) {
            bottom = h;
        }

        h = bottom - top +1;

        Logger.log("w : " + srcImage.getWidth() + ", h : " + srcImage.getHeight() + ", new height : " + h + " top : " + top + ", bottom : " + bottom);

        if (h <= srcImage.getHeight() && h > 0) {

            return Bitmap.createBitmap(srcImage, 0, top, w, h);

        } else {
            Logger.log("returning null h : " + h + ", height : " + srcImage.getHeight());
            return null;
        }
    }



    /**
     * Draws page index into pageBitmap, then runs the crop chain: transparent-border trim (capped
     * at the printer width in image mode 2), a 90 degree turn when not portrait, the white
     * top/bottom trim, and for landscape the white left/right trim. Each step runs only on a
     * non-null bitmap, so once a crop returns null the page stays null and renderContent skips it.
     */
    private void renderPage(int index) {

        if (pdfRenderer.getPageCount() <= index) {
            return;
        }

        // PdfRenderer allows one open page at a time, so the previous page must be closed before
        // the next is opened.
        if (null != currentPage) {
            currentPage.close();
        }

        currentPage = pdfRenderer.openPage(index);

        Logger.log("Page Width : " + currentPage.getWidth());
        Logger.log("Page Height : " + currentPage.getHeight());

        // Page sizes are in points; with print scaling 1 they are multiplied by 2.823529412, so a
        // 100-point-wide page becomes (int) 282.35 = 282 pixels, otherwise one point maps to one
        // pixel.
        double pointsToPx = 1;

        if( app.getPrintScaling() == 1 ) {
            pointsToPx = 2.823529412;
        }

        int width = (int) ( currentPage.getWidth() * pointsToPx );
        int height = (int) ( currentPage.getHeight() * pointsToPx );

        Logger.log("Page Width in px: " + width);
        Logger.log("Page Height px : " + height);

        // A new ARGB_8888 bitmap starts fully transparent, which is what cropBorders treats as
        // blank; null clip and transform make the page fill the whole bitmap.
        pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        currentPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

        if (pageBitmap != null ) {
            Logger.log("0 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
            if (app.getImageMode() == 2) {
                pageBitmap = cropBordersToWidth(pageBitmap, app.getPrinterSize() );
            } else {
                pageBitmap = cropBorders(pageBitmap);
            }

        }

        // The turn comes after the transparent trim and before the white trims, so those trims act
        // on the turned image.
        if( !portrait && pageBitmap != null ) {
            pageBitmap = rotate90(pageBitmap);
        }


        if (pageBitmap != null ) {
            Logger.log("1 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
            pageBitmap = cropVerticalMargins(pageBitmap);
        }

        // The left/right white trim runs only for landscape.
        if( !portrait && pageBitmap != null ) {
            Logger.log("2 page image W : " + pageBitmap.getWidth() + " ; h : " + pageBitmap.getHeight());
            pageBitmap = cropHorizontalMargins(pageBitmap);
        }

    }



    /**
     * Trims columns on the left and right whose pixels are all exactly Color.WHITE, keeping the
     * full height. Example: a 900x384 image with white columns 0..19 and a non-white last column
     * gives an 880x384 crop at x = 20. An all-white image gives right = w, a width of w + 1, and
     * null.
     */
    public static Bitmap cropHorizontalMargins( Bitmap srcImage ) {

        Logger.logSeparator();

        int h = srcImage.getHeight();
        int w = srcImage.getWidth();

        int left = 0, right = w - 1;

        int[] leftPixel = new int[h];
        int[] blankLeftPixel = new int[h];
        Arrays.fill(blankLeftPixel, Color.WHITE);

        for (; left < w; left++) {
            srcImage.getPixels(leftPixel, 0, 1, left, 0, 1, h);
            if (!Arrays.equals(blankLeftPixel, leftPixel)) {
                break;
            }
        }
        // No content column found
        if (left >= w) {
            left = 0;
        }

        for (; right >= left; right--) {
            srcImage.getPixels(leftPixel, 0, 1, right, 0, 1, h);
            if (!Arrays.equals(blankLeftPixel, leftPixel)) {
                break;
            }
        }
        if (right < left) {
            right = w;
        }

        w = right - left +1;
        Logger.log("w : " + srcImage.getWidth() + ", new w : " + w + ", h : " + h + ", left : " + left + ", right : " + right);

        if (w > 0 && w <= srcImage.getWidth() ) {
            return Bitmap.createBitmap(srcImage, left, 0, w, h);
        } else {
            Logger.log("returning null w : " + w + ", width : " + srcImage.getWidth());
            return null;
        }
    }



    /**
     * Closes page, renderer and descriptor in that order, since a PdfRenderer must not be closed
     * while one of its pages is open.
     */
    private void closeResources() {

        try {

            if (currentPage != null) {
                currentPage.close();
            }
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }

        } catch( Exception ex ) {
            ex.printStackTrace();
        }

    }

    /**
     * Posts to the UI thread because it re-enables a view and finishes the activity.
     */
    @Override
    public void onPrintFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enablePrintButton();
                finish();
            }
        });
    }


    /**
     * Sets up the screen and printing first, then reads the job's orientation, label and copies,
     * opens the PDF and starts printing once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_job_receiver);
        setupPrinting();
        Logger.setEnabled(false);

        tempFile = getIntent().getStringExtra("temp_file" );
        PrintJobInfo jobInfo = getIntent().getParcelableExtra("job_info");
        app = (App) getApplication();

        // The landscape setting overrides the job; otherwise orientation follows the job's media
        // size.
        if( app.isLandscape() ) {
            portrait = false;
        } else {
            portrait = jobInfo.getAttributes().getMediaSize().isPortrait();
        }

        if( portrait ) {
            Logger.log("Potrait Printing");
        } else {
            Logger.log("Landscape Printing");
        }

        // Check the temp File Exists or Not
        File f = new File(tempFile);

        if( !f.exists() ) {
            // File Not Found
            // Just Wait for while and then finish
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    // close this activity
                    finish();
                }
            }, 200 );
            return;
        }


        Logger.log("File Name : " + tempFile);
        TextView tvJobName = findViewById( R.id.tvPrintJobName);
        TextView tvPages = findViewById( R.id.tvPrintPages);
        TextView tvCopies = findViewById( R.id.tvPrintCopies);

        tvJobName.setText( String.valueOf(jobInfo.getLabel()) );
        // Kept for hasMoreCopies.
        copies = jobInfo.getCopies();
        tvCopies.setText( String.valueOf(copies) );

        // When initPrinter reports false, onCreate stops here, so the button gets no click handler
        // and the PDF is never opened.
        if( !initPrinter() ) {
            return;
        }

        printButton = findViewById( R.id.btnPrintImage);

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPrinting();
            }
        });



        // Must run before pageCount is read, which renderContent relies on.
        openPdf( tempFile );
        // A temp file that is not a readable PDF only closes the screen.
        if( pdfRenderer == null ) {
            finish();
            return;
        }
        pageCount = pdfRenderer.getPageCount();

        tvPages.setText( String.valueOf(pageCount) );

        // The flag is set before startPrinting, so this block starts a print at most once per
        // activity instance.
        if( !alreadyPrinted ) {
            alreadyPrinted = true;
            startPrinting();
        } else {
            Logger.log("Already Printed !!!");
        }

    }


    /**
     * Deletes the temp file, then releases the page, renderer and descriptor that stayed open
     * through printing.
     */
    @Override
    protected void onDestroy() {
        File f = new File( tempFile );
        if( f.exists() ) {
            f.delete(); // Delete the temp file
        }
        closeResources();
        super.onDestroy();
    }

    /**
     * Counts one more copy per call and returns true while that count is below copies. With copies
     * = 2 the first call returns true and the second false; with copies = 1 the first call already
     * returns false.
     */
    @Override
    public boolean hasMoreCopies() {
        copiesDone++;
        if( copies > copiesDone ) {
            return true;
        }
        return false;
    }


    /**
     * Resets the selected printer, sends every page in order, then adds three line breaks. Image
     * mode 1 uses the aligned grayscale print calls; any other mode, including 2, uses the plain
     * bitmap calls.
     */
    @Override
    public void renderContent() {
        Logger.log("Printing the job");
        super.renderContent();

        int algoMode = app.getImageMode();
        int align = 0;

        // 0: Bluetooth printer, otherwise USB printer
        if( printerMode == 0 ) {
            btPrinter.resetPrinter();
        } else {
            usbPrinter.reset();
        }

        for( int i = 0; i < pageCount; i++ ) {

            renderPage(i);
            // Pages whose crops returned null, such as blank pages, are skipped.
            if( pageBitmap == null ) {
                continue;
            }

            // Reset for each page so only the single-page case below can center.
            align = 0;

            // Center a single page narrower than the printer
            if( pageCount == 1 && pageBitmap.getWidth() < app.getPrinterSize() ) {
                align = 1;
            }

            Logger.log("align : " + align);

            if( printerMode == 0 ) {

                if (algoMode == 1) {
                    Logger.log("algo : 1 : gray scale");
                    btPrinter.printAlignedBitmap(pageBitmap, align);
                } else {
                    Logger.log("algo : 0 : Binarized");
                    btPrinter.printBitmap(pageBitmap, align);
                }


            } else { // USB Printer
                if (algoMode == 1) {
                    usbPrinter.printBitmapAligned(pageBitmap, align );
                } else {
                    usbPrinter.printBitmap(pageBitmap, align );
                }
            }

        }

        if( printerMode == 0 ) {
            btPrinter.printText("\n\n\n");
        } else {
            usbPrinter.printString("\n\n\n");
        }

    }

}
