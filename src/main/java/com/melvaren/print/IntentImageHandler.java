/*
 * Receives an image shared with ACTION_SEND, shows it as sent beside a version converted for the
 * printer, and prints the converted bitmap on the Bluetooth or USB printer. onCreate finds the
 * views, wires the print button, sets up the printer and reads the image mode before
 * loadSharedImage runs, because loading uses all of them and disables the button on failure. The
 * converted image is kept in printBitmap, which renderContent sends centered and followed by three
 * line breaks.
 */
package com.melvaren.print;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.PrintActivity;
import common.base.util.log.Logger;
import printer.model.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

public class IntentImageHandler extends PrintActivity {

    /**
     * Converted image to print; stays null when no image was received.
     */
    private Bitmap printBitmap;

    /**
     * Read once in onCreate, so the conversion and the print call use the same mode.
     */
    private int imageMode;

    private ImageView asIsPreview, grayScalePreview;

    private TextView asIsSizeView, printSizeView;

    /**
     * Acts only on ACTION_SEND with an image/ MIME type and a non-null stream URI; anything else
     * leaves printBitmap null and the previews empty.
     */
    private void loadSharedImage() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if ( imageUri != null ) {
                    asIsPreview.setImageURI( imageUri );

                    // try-with-resources closes the stream; a failed open and an undecodable
                    // stream both end in the catch below.
                    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                        Bitmap decoded = BitmapFactory.decodeStream(in);
                        if (decoded == null) {
                            throw new IOException("Not an image : " + imageUri);
                        }
                        // Copies to a mutable RGB_565 bitmap before conversion; the size shown as
                        // sent is that of this copy.
                        printBitmap = decoded.
                                copy(Bitmap.Config.RGB_565, true);

                        asIsSizeView.setText(printBitmap.getWidth() + " x " + printBitmap.getHeight());

                        // Mode 1 gets the grayscale conversion, other modes prepareBitmap, both
                        // applied to the prepareImage result.
                        if (imageMode == 1) {
                            printBitmap = BitmapUtils.toGrayscale(BitmapUtils.prepareImage(printBitmap));
                        } else {
                            printBitmap = BitmapUtils.prepareBitmap(BitmapUtils.prepareImage(printBitmap), true, false, 0);
                        }

                        // Display the converted image
                        grayScalePreview.setImageBitmap(printBitmap);
                        printSizeView.setText(printBitmap.getWidth() + " x " + printBitmap.getHeight());
                    } catch (IOException ex) {
                        Logger.logError(ex);
                        // nothing to print
                        printButton.setEnabled(false);
                    }

                }
            }
        }
    }

    /**
     * Unlike the PDF screen, only re-enables the button and keeps the screen open for more prints.
     */
    @Override
    public void onPrintFinished() {
        enablePrintButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_receiver);
        Logger.setEnabled(false);
        Logger.logSeparator();
        setupPrinting();

        asIsSizeView = findViewById( R.id.tvAsIsSize );
        printSizeView = findViewById( R.id.tvPrintSize);

        statusView = findViewById(R.id.tvStatus);
        asIsPreview = findViewById( R.id.imgPreviewAsIs );
        grayScalePreview = findViewById( R.id.imgPreviewGrayScale );

        printButton = findViewById( R.id.btnPrintImage);

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPrinting();
            }
        });

        initPrinter();

        imageMode = app.getImageMode();

        // Now Load the Shared Image
        loadSharedImage();


    }


    /**
     * Resets the printer and always centers the image (align 1), using the aligned call in image
     * mode 1.
     */
    @Override
    public void renderContent() {
        super.renderContent();

        // 0: Bluetooth printer, otherwise USB printer
        if( printerMode == 0 ) {
            btPrinter.resetPrinter();
            if( imageMode == 1 ) {
                btPrinter.printAlignedBitmap( printBitmap, 1 );
            } else {
                btPrinter.printBitmap( printBitmap, 1 );
            }
            btPrinter.printText("\n\n\n");
        } else { // USB Printer
            usbPrinter.reset();
            if( imageMode == 1 ) {
                usbPrinter.printBitmapAligned( printBitmap, 1 );
            } else {
                usbPrinter.printBitmap( printBitmap, 1 );
            }

            usbPrinter.printString( "\n\n\n");

        }


    }


}
