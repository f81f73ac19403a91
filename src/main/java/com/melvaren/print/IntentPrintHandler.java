/*
 * Prints HTML passed in an intent on a receipt printer, or changes printer settings, depending on
 * the PRINT_CONFIG extra. For printing, the HTML gets a reset stylesheet and is loaded into an
 * off-screen WebView. When the page finishes loading it is written to a uniquely named PDF in the
 * app's files directory. A FileObserver waits for that file and then asks the Bluetooth printer to
 * connect. The local broadcast receiver turns printer status codes into status text, and on status
 * 3 it runs PrintTask, which rasterises each PDF page to the printer; after that, a posted delay
 * stops the printer and closes the activity.
 */
package com.melvaren.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.pdf.PdfRenderer2;
import common.base.util.log.Logger;
import printer.model.BitmapUtils;
import printer.model.BluetoothPrinter;
import printer.model.PrintWidth;
import printer.usb.UsbPrinter;
import output.pdf.PdfPrintWriter;

import java.io.File;
import java.util.concurrent.Callable;

public class IntentPrintHandler extends Activity{

    private App app;
 	/**
 	 * The printer is a shared singleton, so its connection state outlives this activity; the
 	 * lifecycle callbacks below forward pause, resume, permission results and shutdown to it.
 	 */
 	protected BluetoothPrinter printer = BluetoothPrinter.INSTANCE;

    {
        // touches the USB printer instance so that its class gets initialised
        UsbPrinter usbPrinter = UsbPrinter.INSTANCE;
    }

	private TextView statusText;

    private WebView webView ;

    private String htmlContent = "";

	/**
	 * Milliseconds to wait after printing before stopping the printer. onCreate replaces it with
	 * the stored value, and SET_DISCONNECT_DELAY replaces it with the requested value.
	 */
	private int disconnectDelayMs = 5000;

	/**
	 * Stays empty until the file watcher sees the generated PDF; PrintTask prints nothing while it
	 * is empty.
	 */
	private String pdfPath ="";

    /**
     * Set only by SET_PRINTER, so that a later status 97 broadcast ends the activity with a
     * confirmation instead of just storing the printer.
     */
    private boolean savePreferred = false;

    /**
     * Passed to app.showMessageThenRun so that the settings cases close the activity once their
     * message has been handled.
     */
    private Callable<Void> finishAction = new Callable<Void>() {
        public Void call() {
            finish();
            return null;
        }
    };

	
/////////////////////////////////////////////////////////////////////////
	
	
	 private class PrintTask extends AsyncTask<Void, Void, Void> {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();

	            showStatus("Printing ...");
	        }

	        /**
	         * Runs off the UI thread, which is why status goes through showStatus. The renderer is
	         * closed and the temporary PDF deleted only after every page has been sent, and a
	         * single feedLine follows the last page. If status 3 arrives before pdfPath is set, it
	         * returns at once, yet onPostExecute still schedules the disconnect and finish.
	         */
	        @Override
	        protected Void doInBackground(Void... params) {

	            Logger.log("Intent Print - Printing HTML");

				if (pdfPath.isEmpty() ) {
					Logger.log("WTF no file yet, why did you come here");
					return null;
				}

				// rendering the pdf page 1 by 1
				PdfRenderer2 pdfRenderer = new PdfRenderer2(IntentPrintHandler.this, pdfPath);
				Logger.log("PDF Rendering Status : " + pdfRenderer.getErrorCode());
				int pageCount = pdfRenderer.getPageCount();

				Logger.log("Page Count : " + pageCount);


				// Each page is rendered to a bitmap, and the printer is reset before every page.
				// Image mode 1 uses the aligned bitmap call; any other mode uses the plain one.
				for (int cPage = 0; cPage < pageCount; cPage++) {

					Bitmap page = pdfRenderer.renderPage(cPage);

					printer.resetPrinter();

					// Print the image
					if (app.getImageMode() == 1) // pixelated
						printer.printAlignedBitmap(page, 1);
					else
						printer.printBitmap(page, 1);
				}

				// close
				pdfRenderer.close();

				File pdf = new File(pdfPath);
				if (pdf.exists()) {
					pdf.delete();
				}

				// finalize printing
				printer.feedLine();

	            return null;

	        }

	        /**
	         * Runs on the UI thread once all pages are sent, so the new Handler is bound to the
	         * main looper and the disconnect runnable runs there.
	         */
	        @Override
	        protected void onPostExecute(final Void unused) {
	            super.onPostExecute(unused);

				showStatus ( "Waiting for disconnection ...");

				// wait for a few before disconnecting
	            // The delay was loaded in onCreate or set by SET_DISCONNECT_DELAY, where it is
	            // clamped to 2000–15000 ms; it is posted, so the UI thread is not held.
	            new Handler().postDelayed(new Runnable() {
	                public void run() {
	                    // stop the printer here;
	                    showStatus ( "Disconnecting printer...");
	                    printer.stopAfterDelay();

	                    finish();
	                }
	            }, disconnectDelayMs);
	        }
	}
	 

	 private String pdfFileName = "temp_print_file.pdf";
	 /**
	  * Called from onPageFinished. WebView methods must run on the UI thread, so the print adapter
	  * and PDF writer are set up inside runOnUiThread.
	  */
	 private void preparePdf () {

        int height_mm = 297;  // page height (mm)

		// define printer size
        int printerSize = app.getPrinterSize();
		Logger.log("Printer Size : " + printerSize);

		int iWidthMils, iHeightMils;
        // Printer sizes are dot widths. 832 and 576 get their own page widths, and 384 or any
        // other value falls back to the 2 inch width; the widths are in mils (thousandths of an
        // inch), as MediaSize expects.
        switch (printerSize){
            case 832: // 4 Inch
				iWidthMils = 4877;
                break;

            case 576: // 3 Inch
                iWidthMils = 3606;
                break;

            case 384: // 2 Inch
            default:
                iWidthMils = 2660;
                break;
        }

        // Gives an A4-length page: 297 × 1000 = 297000, divided as a float by 25.4 gives 11692.9,
        // which rounds to 11693 mils.
        iHeightMils = Math.round((height_mm * 1000 / 25.4f));

		Logger.log("iWidthMils : " + iWidthMils);
		Logger.log("iHeightMils : " + iHeightMils);

        // The page uses the paper width, 203 by 203 dpi, monochrome and no margins, so the PDF
        // matches the thermal paper.
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("Default", "Thermal Paper", iWidthMils, iHeightMils))
                .setResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();


        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                Logger.trace();

                String jobName = getString(R.string.app_name) + " Document";
                PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

                PdfPrintWriter pdfWriter = new PdfPrintWriter(attributes);

                // Each job gets a fresh timestamped name in place of the field default.
                // watchPdfFile matches events against this field, so it must be set before the
                // watcher starts.
                pdfFileName = "tpf_" + System.currentTimeMillis()  + ".pdf";
                Logger.log("tpf : " + pdfFileName);

                // this is the relative path to the app's files directory
                pdfWriter.writePdf(printAdapter, getFilesDir(), pdfFileName);

                // now watch for file creation
                watchPdfFile();
                // when detected, the printer is connected and the pdf printed

            }
        });

	 }

	/**
	 * Both the background task and the file observer thread call this, so the text change is
	 * posted to the UI thread.
	 */
	private void showStatus(final String msg) {

        Logger.trace();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(msg);
            }
        });
	}

    private void renderHtml() {

		showStatus ( "Rendering HTML ...");

    	// The WebView is never added to the layout; it only lays out the HTML for the print
    	// adapter and is dropped once the PDF exists.
    	webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()  {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps any navigation inside this WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.log("page finished loading "+ url);

				preparePdf();
            }
        });

        webView.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null);
        
	}


     private boolean receiverRegistered = false;
     
     /**
      * Guarded by receiverRegistered because both onStart and handleIntentExtras call it; onStop
      * unregisters and clears the flag so the next onStart registers again.
      */
     private void registerPrintReceiver() {

        if (receiverRegistered == false) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.loopedlabs.receiptprintermessages");
            LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Routes on PRINT_CONFIG. A missing bundle, or an empty config with no PRINT_DATA, shows a
     * toast and finishes. The receiver is registered before the switch so that the broadcasts
     * caused by SET_PRINTER or by printing are heard.
     */
    private void handleIntentExtras() {

        Logger.trace();

        // any intent extras ?
        Bundle extras = getIntent().getExtras();


    	if (extras == null) {
            Toast.makeText(this, R.string.nothing_to_print, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

    	// for printing
		String printConfig = extras.getString("PRINT_CONFIG", "");

        htmlContent = extras.getString("PRINT_DATA");

    	// For the empty config case, this check guarantees htmlContent is non-null and non-empty,
    	// which injectStyle relies on.
    	if (printConfig.isEmpty() && (htmlContent == null || htmlContent.isEmpty()) ) {
			Toast.makeText(this, R.string.print_data_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
		}

        registerPrintReceiver();

        switch (printConfig) {

			case "GET_PRINTER_CONFIG":

				Intent printerConfig = new Intent();
				printerConfig.putExtra("printer_name", app.getPrinterMac());
				printerConfig.putExtra("disconnect_delay", app.getDisconnectDelay());
				// Only 576 reports 3; 384, 832 and any other stored size report 2.
				printerConfig.putExtra("printer_size", (app.getPrinterSize() == 576 ? 3 : 2)); // 80mm = 3, 58mm = 2

				// set intent result
				setResult(RESULT_OK, printerConfig);
				finish();

            	break;

			case "SET_PRINT_WIDTH":

				String message;
				// Any value other than 3, including the default 2, stores the 384 dot size.
				int printWidth = extras.getInt("PRINTER_WIDTH", 2); // 3=80mm, 2=58mm
				// save print width
				if (printWidth == 3)  {
					app.setPrinterSize(576);
					message = "3 Inch (80mm)";
				}
				else {
					app.setPrinterSize(384);
					message = "2 Inch (58mm)";
				}
				app.showMessageThenRun(IntentPrintHandler.this, "Printer Size Saved : " + message , finishAction);
            	break;

			case "SET_DISCONNECT_DELAY": // persist the delay before disconnecting the printer

				// The extra is in seconds with a default of 5, giving 5000 ms. Values are then
				// clamped: 20 gives 20000, cut to 15000, and 1 gives 1000, raised to 2000. The
				// clamped value is stored for later print jobs.
				disconnectDelayMs = extras.getInt("DISCONNECT_DELAY", 5) * 1000;

				if (disconnectDelayMs > 15000)
					disconnectDelayMs = 15000;
				if (disconnectDelayMs < 2000)
					disconnectDelayMs = 2000;

				app.setDisconnectDelay(disconnectDelayMs);

				app.showMessageThenRun(IntentPrintHandler.this, "Printer disconnect delay set to " + (disconnectDelayMs /1000) + " Seconds"
						, finishAction);
				break;

			case "SET_PRINTER" : // save the connected printer as preferred printer

                savePreferred = true;

                // The printer is stopped and reinitialised so that a printer can be chosen. The
                // result arrives as broadcast 97, so the method returns without finishing.
                printer.stopAfterDelay();
                printer.initialize(IntentPrintHandler.this);

				return; // handled by the print receiver

			case "" :
				 // normal printing process
				injectStyle();
				return;

    		default:
    			Toast.makeText(IntentPrintHandler.this, R.string.invalid_configuration, Toast.LENGTH_SHORT).show();
				finish();
    			break;
        }
    }
    

    private FileObserver observer = null;
    /**
     * Watches the files directory. onEvent runs on the observer's own thread and reacts to any
     * event type whose name matches pdfFileName. The first match stops the watch, builds the full
     * path, drops the WebView and starts the connection to the favourite printer.
     */
    private void watchPdfFile () {


        observer = new FileObserver(getFilesDir().getAbsolutePath()) {
            @Override
            public void onEvent(int event, String path) {

                Logger.trace();

                // Events about the watched directory itself carry a null path.
                if (path == null) return;
                // set the file path

                if ( path.equalsIgnoreCase(pdfFileName)) {

                    Logger.log("File created [" + path + "]");
                    observer.stopWatching();

					pdfPath = getFilesDir().getAbsolutePath() + "/" + pdfFileName;
					Logger.log("Full File " + pdfPath);

                    // release the webview
                   	webView = null;

					// connect ?
                	showStatus("Connecting to printer...");
                    printer.connectToFavorite();
                }
            }
        };
        observer.startWatching(); //START OBSERVING
    }

    /**
     * Inserts the CSS just before </head>, otherwise before </body>, otherwise at the very start.
     * Example: for "<html><head></head>", indexOf gives 12, so the style lands inside the head.
     */
    private void injectStyle() {

		// inject some style for the padding in there
		String css = "<style>body {margin:0;padding:0;border:0;outline:0;font-size:100%;vertical-align:baseline;background:white;width:100%}</style>";

		// where to ?
		int insPos = htmlContent.indexOf("</head>");
		if (insPos < 0 ) insPos = htmlContent.indexOf("</body>");
		if (insPos < 0 )  insPos = 0;

		htmlContent = htmlContent.substring(0, insPos) + css + htmlContent.substring(insPos);

		// render HTML
		renderHtml();
	}


    /**
     * Sets up the status layout and the printer, then handles the intent extras. Without a
     * Bluetooth adapter it finishes before any of that.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.setEnabled(false);
        Logger.trace();

		setContentView(R.layout.print_status);

        setFinishOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		app = (App) getApplication();

        // get the stored disconnect delay
        disconnectDelayMs = app.getDisconnectDelay();


		// This device does not support bluetooth, notify the user, and exit the app.
		if(BluetoothAdapter.getDefaultAdapter() == null){
			Toast.makeText(IntentPrintHandler.this, R.string.bt_not_supported, Toast.LENGTH_SHORT).show();
	    	finish();
	    	return;
		}

		// Failures in initialisation or in setting the width are only printed, so the activity
		// still goes on to the buttons and the extras.
		try {
			// init the driver
			printer.initialize(this);

            // apply print width
                PrintWidth width;
                int pSize = app.getPrinterSize();
                // Uses the same dot sizes as preparePdf: 576 maps to 72 mm, 832 to 104 mm and
                // anything else to 48 mm, while BitmapUtils gets the raw dot size.
                switch (pSize) {
                    case 576:
                        width = PrintWidth.PRINT_WIDTH_72MM;
                        break;

                    case 832:
                        width = PrintWidth.PRINT_WIDTH_104MM;
                        break;

                    case 384:
                    default:
                        width = PrintWidth.PRINT_WIDTH_48MM;
                        break;
                }

            BitmapUtils.setPrintWidth(app.getPrinterSize());
            printer.setPrintWidth(width);


		} catch (Exception e) {
			e.printStackTrace();
		}

		// show the printer selection at first
		if ( app.getPrinterMac().length() < 4 ) {
			
            // A stored printer address shorter than four characters counts as none. The dialog
            // does not block, so the extras are still handled below; OK opens PrinterConfig and
            // ends this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
            .setMessage("Please select a printer to print")
            .setCancelable(true)

            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                	// go to the printer selection
			    	Intent intent = new Intent(IntentPrintHandler.this, PrinterConfig.class);
			    	startActivity(intent);
			    	finish();
                }
            });

            // Create the alert dialog using alert dialog builder
            AlertDialog dialog = builder.create();

            // display the dialog
            dialog.show();
		}
		
		statusText = findViewById(R.id.tvMsg);
		
        // cancel button, just disconnect the printer
        // and discard
		final Button btnCancel = findViewById(R.id.btnCancel);
        // Cancel requests the printer stop and ends the activity at once, without waiting for the
        // disconnect delay.
        btnCancel.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {

            	showStatus ( "Cancelling print...");
            	printer.stopAfterDelay();
                finish();
            }
        });
        
		// config button, open the printer selection
		final Button btnConfig = findViewById(R.id.btnPrinterConfig);
		btnConfig.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {

            	// printerSelection here
            	Intent intent = new Intent(IntentPrintHandler.this, PrinterConfig.class);
            	startActivity(intent);
            	
            	finish();
            }
        });

        handleIntentExtras();
	}


	/**
	 * Unregisters the receiver, stops any file watch still running and shuts the printer down.
	 */
	@Override
	protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
		if (observer != null) {
			observer.stopWatching();
		}
		printer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		printer.onPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	  printer.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
	}


	@Override 
	protected void onResume() {
	  printer.onResume();
	  super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

        registerPrintReceiver();
	}

	/**
	 * Any exception from unregistering is logged rather than rethrown, and clearing the flag lets
	 * the next onStart register again.
	 */
	@Override
	protected void onStop() {

		super.onStop();
        
 		try {
 			LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
 			receiverRegistered = false;
 		}
        catch (Exception e){
            Logger.logError(e);
        }
	}
	
    
    
    /**
     * Reads RECEIPT_PRINTER_STATUS from printer broadcasts; getInt returns 0 when the key is
     * absent, which shows "not connected". Status 3 starts PrintTask, 97 stores the device name as
     * the printer address, and 95 shows the sent message. Other listed codes only update the
     * status text, and unlisted codes are ignored.
     */
    private final BroadcastReceiver printReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        	Logger.log("Printer Message Received");
        	Bundle extras;

            extras = intent.getExtras();
            if (extras == null)
            	{return;}

            Logger.log("Bundle : " + extras.toString());

    		Logger.log("Bundle Status Code: " + extras.getInt("RECEIPT_PRINTER_STATUS"));

    		switch(extras.getInt("RECEIPT_PRINTER_STATUS")){
	    		case 0: //Not connected
	    		    showStatus(getString(R.string.printer_not_conn));
	    			break;
	    		case 1: //Ready for Connection
	    		    showStatus( getString(R.string.ready_for_conn));
	    			break;
	    		case 2: //connecting in progress
	    		    showStatus( getString(R.string.printer_connecting));
	    			break;
	    		case 3: //Ready for Printing - connection established
	    		    showStatus( getString(R.string.printer_connected));

                    // start printing
					new PrintTask().execute();
	    			break;
	    		case 99: //Error
	    		    showStatus( getResources().getString(R.string.printer_not_conn));
	    			break;
                case 96: //Printer saved
                    showStatus( getString(R.string.printer_saved));
                    break;

                case 97: //Printer selected
                    String devName = extras.getString("RECEIPT_PRINTER_NAME");

                    app.setPrinterMac(devName);

                    if (savePreferred == true) {
                        // notify
                        app.showMessageThenRun(IntentPrintHandler.this, devName + " - Saved as preferred printer", finishAction);
                    }
                    break;

                case 95: // status
                    String msg = extras.getString("RECEIPT_PRINTER_MSG");
                    showStatus( msg);
                    break;

                case 80: //Printer not found
	    		    showStatus( getResources().getString(R.string.printer_not_found));
	    			break;
	    	}  
        }               
    };    
}
