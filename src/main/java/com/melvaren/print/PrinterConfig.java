/*
 * Android screen for setting up a receipt printer: printer type (Bluetooth or USB), paper width,
 * image rendering, print scaling, forced landscape, Bluetooth disconnect delay and preferred
 * printer, plus a test print. onCreate reads every setting from the App object, reflects it in the
 * widgets and attaches listeners that write changes straight back to App and, for width, to the
 * active printer driver. The printer drivers report progress through a local broadcast that is
 * registered in onStart and unregistered in onStop; its receiver turns status codes into text and
 * can start the test print. Lifecycle callbacks forward pause, resume and teardown only to the
 * driver that matches the stored printer type.
 */
package com.melvaren.print;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.ImmersiveActivity;
import common.base.util.log.Logger;
import printer.model.BluetoothPrinter;
import printer.model.PrintWidth;
import printer.usb.UsbPrinter;

/**
 * Works with one driver per launch, chosen by printerType, which is fixed in onCreate; changing
 * the type relaunches the app instead of swapping drivers in place.
 */
public class PrinterConfig extends ImmersiveActivity{
	
	/**
	 * Paper width in dots as stored in App: the size listener stores 384 for 2 inch and 576 for 3
	 * inch, and onCreate treats any value other than 576 as 2 inch.
	 */
	private int						printWidth;
	private int 					printerType;
	
	/**
	 * Delay in milliseconds, overwritten by the spinner listener before it is saved to App.
	 */
	private int						disconnectDelay=6000;
	
	private TextView				statusView;
	private TextView				preferredPrinterView;
	private ProgressDialog 			progressDialog;
	
	private Button					testPrintButton;
	
	/**
	 * Copy of the stored scaling flag: 0 means no scaling and any other value selects the Yes
	 * button.
	 */
	private int 					printScaling=0;
	/**
	 * Set by onUserInteraction; the scaling and delay listeners ignore callbacks until it is true,
	 * so selections made by code during setup are not saved back or announced.
	 */
	private boolean					userInteracted;
	private CheckBox				forceLandscapeBox;
	
	
	private App						app;
	
	/**
	 * Both drivers are shared singletons, but only the one matching printerType is initialised and
	 * released by this activity.
	 */
	private BluetoothPrinter		btPrinter=BluetoothPrinter.INSTANCE;
	private UsbPrinter 				usbPrinter=UsbPrinter.INSTANCE;
    
	
	
	/**
	 * Receives status broadcasts from the drivers on the main thread and maps each code to status
	 * text; unknown codes leave the view unchanged.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Logger.log("Printer Message Received");
        	
        	Bundle bundle =intent.getExtras();
        	
			int status=bundle.getInt("RECEIPT_PRINTER_STATUS");
			
			// status codes broadcast by the printer drivers
			switch (status) {
			
			case 0:
				statusView.setText(R.string.printer_not_conn);
				break;
			case 1:
				statusView.setText(R.string.ready_for_conn);
				break;
			case 2:
				statusView.setText(R.string.printer_connecting);
				break;
			case 3:
				statusView.setText(R.string.printer_connected);
				// Bluetooth test printing is two-step: the Test Print button only connects, and
				// this connected status starts the actual print.
				if(printerType == 0)
					new PrintTestTask().execute();
				break;
			// These two codes carry their own text in the broadcast instead of a fixed string
			// resource.
			case 95:
			case 98:
				statusView.setText(bundle.getString("RECEIPT_PRINTER_MSG"));
				break;
			case 99:
				statusView.setText(R.string.printer_not_connected);
				break;	
			case 96:
				statusView.setText(R.string.printer_saved);
				break;
			case 80:
				statusView.setText(R.string.printer_not_found);
				break;
			// A Bluetooth printer name is also saved to App as the preferred printer, while USB
			// only shows it.
			case 97:
				if(printerType == 0)
					updatePreferredPrinter(bundle.getString("RECEIPT_PRINTER_NAME"));					
				else
					preferredPrinterView.setText(bundle.getString("RECEIPT_PRINTER_NAME"));
				break;
			case 10:
				statusView.setText(R.string.usb_printer_attached);
				break;
			case 11:
				statusView.setText(R.string.usb_printer_detatched);
				break;
			case 12:
				statusView.setText(R.string.usb_req_perm);
				break;
			case 14:
				statusView.setText(R.string.usb_pern_denied);
				break;
			case 13:
				statusView.setText(R.string.usb_perm_granted);
				break;
			}

				
		}
	};
    
    
    /**
     * Shows and stores the preferred printer, then picks the status text from the name length.
     */
    private void updatePreferredPrinter(String pref) {
    	preferredPrinterView.setText(pref);
		app.setPrinterMac(pref);
		// The clear button passes " - ", three characters, so it reports cleared; a real printer
		// name or address longer than four characters reports saved.
		if (pref.length() > 4)
			statusView.setText(R.string.saved_pref_printer);
		else
			statusView.setText(R.string.cleared_pref_printer);
	}
    
    /**
     * Asks before changing printer type, because the change only takes effect after the app
     * restarts.
     */
    private void confirmPrinterSwitch(final int checkedId) {
    	final             AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.app_name);
    	String msg = "Confirm you want to switch to " + ((checkedId == R.id.rbPrinterTypeBt)?"Bluetooth":"USB")+" Printer";
    	builder.setMessage(msg);
    	builder.setIcon(R.mipmap.ic_launcher);
    																						      	
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			// Stores 0 for Bluetooth and 1 for USB, the same codes that printerType is
    			// compared against throughout this class.
    			switch (checkedId) {
				case R.id.rbPrinterTypeBt:					
			    	app.setPrinterType(0);
			    	break;
				case R.id.rbPrinterTypeUsb:
					app.setPrinterType(1);
					break;
				default:
					break;
				}
    			// Relaunches the app's launch activity with CLEAR_TOP and finishes this screen, so
    			// onCreate runs again and initialises the newly chosen driver.
    			Intent i = getBaseContext().getPackageManager()
    	                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
    	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        finish();
    	        startActivity(i);
    			dialog.cancel();
    			
    		}
    	});
    																	
    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
    	});
    																					      
    	builder.show();

	}
    
    /**
     * Checks write and then read storage access on its own, requesting each missing one with
     * request code 9; the answers arrive in onRequestPermissionsResult.
     */
    private void requestStoragePermissions() {
		// Check if we have write and read permission
	  	Logger.trace();
	    int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    
	    if (writePermission != PackageManager.PERMISSION_GRANTED) {
	    	Logger.log("no write permission, request");
	        // We  don't have permission so prompt the user
	    	String[] writePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	ActivityCompat.requestPermissions(this, writePermissions, 9);
	    	}
	        else    	
	        	ActivityCompat.requestPermissions(this, writePermissions, 9);
	        
	        
	    }
	    else {
	    	Logger.log(" write Permission present");
	    }
	    
	    int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
	    
	    if (readPermission != PackageManager.PERMISSION_GRANTED) {
	    	Logger.log("no read permission, request");
	        // We  don't have permission so prompt the user
	    	String[] readPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
	        	ActivityCompat.requestPermissions(this, readPermissions, 9);
	    	}
	        else    	
	        	ActivityCompat.requestPermissions(this, readPermissions, 9);
	        
	        
	    }
	    else {
	    	Logger.log(" read Permission present");
	    }
	}
    
	/**
	 * Setup order matters: printerType must be read before the driver is initialised, and saved
	 * values are checked into the buttons before their listeners are attached, except for scaling,
	 * which relies on userInteracted instead.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printer_config);
        
        Logger.setEnabled(false);
    	Logger.trace();
    	
    	app=(App)getApplication();
        
    	printWidth=app.getPrinterSize();
        printerType=app.getPrinterType();
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	
    	statusView=findViewById(R.id.tvStatus);
    	preferredPrinterView=findViewById(R.id.tvPreferredPrinter);
    	
    	TableRow btButtons=findViewById(R.id.trBtBtns);
    	Spinner spDisconnectDelay=findViewById(R.id.spDisconnectDelay);
    	
    	// Bluetooth mode needs an adapter; without one the user is told and the activity is
    	// finished.
    	if(printerType == 0){
    		//Bluetooth selected    		
    		RadioButton rb=findViewById(R.id.rbPrinterTypeBt);
    		rb.setChecked(true);
    		BluetoothAdapter btAdapter;
    		
    		btAdapter=BluetoothAdapter.getDefaultAdapter();
    		if (btAdapter == null) {
    			Toast.makeText(PrinterConfig.this, R.string.bt_not_supported, Toast.LENGTH_SHORT).show();
    			finish();
			}
    		
    		try {
				btPrinter.initialize(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	else{
    		//USB selected
    		RadioButton rb=findViewById(R.id.rbPrinterTypeUsb);
    		rb.setChecked(true);
    		// The preferred-printer buttons and disconnect delay apply only to Bluetooth, so USB
    		// mode hides them.
    		btButtons.setVisibility(View.GONE);
    		spDisconnectDelay.setVisibility(View.GONE);
    		findViewById(R.id.tvDiscDelay).setVisibility(View.GONE);
    		try {
				usbPrinter.initialize(this);				
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	preferredPrinterView.setText(app.getPrinterMac());
    	
    	
    	Button btnClrPrinter=findViewById(R.id.btnClearPrefPrinter);
    	Button btSelectPrinter=findViewById(R.id.btnSetPrefPrinter);
    	

    	
    	// Clearing stops the Bluetooth link after its delay, removes the stored favourite and
    	// shows the " - " placeholder.
    	btnClrPrinter.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
    				btPrinter.stopAfterDelay();
    				btPrinter.clearFavoritePrinter();
		    		updatePreferredPrinter(" - ");				
			}
		});
        
        // The device chooser picks the printer; the chosen name comes back through the status
        // receiver as code 97.
        btSelectPrinter.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
    				btPrinter.stopAfterDelay();
    				btPrinter.showDeviceChooser(PrinterConfig.this);
			}
		});
        
       
  
    	
    	// Single-element arrays act as mutable holders the size listener below can update, since
    	// anonymous classes can only capture effectively final locals.
    	PrintWidth btPrintWidth[]= new PrintWidth[1];
    	printer.usb.PrintWidth usbPrintWidth[]= new printer.usb.PrintWidth[1];
    	
    	// Example: a stored width of 384, or any value other than 576, checks the 2 inch button
    	// and uses the 48mm driver width.
    	if(printWidth!=576){
    		RadioButton rb=findViewById(R.id.rbPrinterSize2Inch);
    		rb.setChecked(true);
    		btPrintWidth[0]=PrintWidth.PRINT_WIDTH_48MM;
    		usbPrintWidth[0]= printer.usb.PrintWidth.PRINT_WIDTH_48MM;
    		
    	}
        else{
        	RadioButton rb=findViewById(R.id.rbPrinterSize3Inch);
        	rb.setChecked(true);
        	btPrintWidth[0]=PrintWidth.PRINT_WIDTH_72MM;
        	usbPrintWidth[0]= printer.usb.PrintWidth.PRINT_WIDTH_72MM;
        	
        }
    	
    	if(printerType == 0)
    		btPrinter.setPrintWidth(btPrintWidth[0]);    	
    	
    	
    	else
    		usbPrinter.setPrintWidth(usbPrintWidth[0]);    	
    		
    	
    	
    	RadioGroup rgPrinterType=findViewById(R.id.rgPrinterType);
    	// Every change of the type group goes through confirmation; the group is checked before
    	// this listener is attached, so setup does not trigger it.
    	rgPrinterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
					confirmPrinterSwitch(checkedId);		
				}
		});
    	
    	
        
        
        RadioGroup rgPrinterSize=findViewById(R.id.rgPrinterSize);
    	// Saves the new dot width and pushes the matching width constant to the active driver
    	// right away.
    	rgPrinterSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String val="";
				switch (checkedId) {
				case R.id.rbPrinterSize2Inch:
					printWidth=384;						
					btPrintWidth[0]=PrintWidth.PRINT_WIDTH_48MM;
					usbPrintWidth[0]=printer.usb.PrintWidth.PRINT_WIDTH_48MM;
					val="2 Inch (58mm)";
					break;
				case R.id.rbPrinterSize3Inch:
					printWidth=576;						
					btPrintWidth[0]=PrintWidth.PRINT_WIDTH_72MM;
					usbPrintWidth[0]=printer.usb.PrintWidth.PRINT_WIDTH_72MM;
					val="3 Inch (80mm)";
					break;
				default:
					break;
					
				}
				app.showMessage(PrinterConfig.this, "Printer Size Saved : " + val);
				app.setPrinterSize(printWidth);
				
				if(printerType == 0)
		    		btPrinter.setPrintWidth(btPrintWidth[0]);    	
		    	
		    	else
		    		usbPrinter.setPrintWidth(usbPrintWidth[0]);    	
						
			}
		});
        
        RadioButton rbIrBinarize,rbIrGray;
        
        rbIrBinarize =findViewById(R.id.rbIrBinarize);
        rbIrGray =findViewById(R.id.rbIrGrayScale);
        
        // Stored mode 2 shows binarize; any other value, including an unset one, shows grayscale.
        int rendering=app.getImageMode();
        
        if(rendering==2)
			rbIrBinarize.setChecked(true);
        else
        	rbIrGray.setChecked(true);
        
		
        RadioGroup rgImageRendering=findViewById(R.id.rgImageRendering);
        
        
        
    	// Saves 1 for grayscale and 2 for binarize.
    	rgImageRendering.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
									
				int rendering=0;
				
				switch (checkedId) {
					
					case R.id.rbIrGrayScale:
						rendering=1;						
						break;
					case R.id.rbIrBinarize:
						rendering=2;						
						break;
					default:
						break;
				}
				app.showMessage(PrinterConfig.this, "Saved Image Rendering : " + (((rendering==1)?"Gray Scale": "Binarize")));
				app.setImageMode(rendering);	
				
				
			}
		});
    	
    	// Maps the stored delay in milliseconds to a spinner position: 4000 is 0, 6000 is 1, up to
    	// 15000 at 5.
    	int delaySelection=0;
    	
    	int delayValue=app.getDisconnectDelay();
    	
    	switch(delayValue){
    		case 4000:
    			delaySelection=0;
    			break;
    		case 6000:
    			delaySelection=1;
    			break;
    		case 8000:
    			delaySelection=2;
    			break;
    		case 10000:
    			delaySelection=3;
    			break;
    		case 12000:
    			delaySelection=4;
    			break;
    		case 15000:
    			delaySelection=5;
    			break;
    		// Any delay not in the list selects 6 seconds; one above 15000 is also rewritten to
    		// 6000 in storage, while smaller unknown values stay stored as they are.
    		default:
    			if(delayValue>15000){
    				delaySelection=1;
    				app.setDisconnectDelay(6000);
    			}
    			else
    				delaySelection=1;
    			break;
    	}
    	
    	// The landscape box saves on every change; it is checked before the listener is attached.
    	forceLandscapeBox=findViewById(R.id.cbForceLandscape);
		forceLandscapeBox.setChecked(app.isLandscape());
		
		forceLandscapeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				app.setLandscape(isChecked);
				
			}
		});
    	
    	printScaling=app.getPrintScaling();
        
        RadioGroup printScalingGroup=findViewById(R.id.rgPrintScaling);
        // This listener is attached before the saved button is checked below, so that programmatic
        // check reaches it and only the userInteracted flag keeps it from saving.
        printScalingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				if(userInteracted){
					String ps="No";
					int scaling=0;
					switch (checkedId) {
						case R.id.rbPrintScaleYes:
							ps="Yes";
							scaling=1;
							break;
					
						default:
							break;
					}
					app.showMessage(PrinterConfig.this, "Print Scaling : " + ps);
					app.setPrintScaling(scaling);
				}
				
			}
		});
        // Picks the button matching the stored scaling flag; checking it fires the listener above.
        int scaleId=R.id.rbPrintScaleNo;
        if(printScaling!=0)
        	scaleId=R.id.rbPrintScaleYes;
        
        RadioButton psRb=findViewById(scaleId);
        psRb.setChecked(true);
        
    	
    	
    	
    	spDisconnectDelay.setSelection(delaySelection);
    	
    	// Position to milliseconds, inverse of the mapping above; for example position 3 stores
    	// 10000 and reports 10 seconds through integer division.
    	spDisconnectDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(userInteracted){
						switch(position){
							case 0:
								disconnectDelay=4000;
								break;
							case 1:
								disconnectDelay=6000;
								break;
							case 2:
								disconnectDelay=8000;
								break;
							case 3:
								disconnectDelay=10000;
								break;
							case 4:
								disconnectDelay=12000;
								break;
							case 5:
								disconnectDelay=15000;
								break;
							default:
								disconnectDelay=6000;
								break;
					}
					
					app.setDisconnectDelay(disconnectDelay);
					
					app.showMessage(PrinterConfig.this, "Printer disconnect delay set to " + disconnectDelay/1000 + " Seconds");
					}
				}

				// With nothing selected after user input, the delay falls back to 6 seconds.
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					if(userInteracted){
						disconnectDelay=6000;
						app.setDisconnectDelay(disconnectDelay);
						app.showMessage(PrinterConfig.this, "Printer disconnect delay set to " + disconnectDelay/1000 + " Seconds");
					}
					
				}
		    		
		});
    	
        testPrintButton=findViewById(R.id.btnTestPrint);
        testPrintButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Logger.trace();
				// Bluetooth only connects here and the print follows on the connected broadcast;
				// USB prints at once.
				if(printerType == 0) {
					Logger.log("connecting to BT");
					btPrinter.connectToFavorite();
				}else
					new PrintTestTask().execute();
			}
		});
        // Storage access is requested on every creation; the result is forwarded to the Bluetooth
        // driver.
        requestStoragePermissions();
    	
    }
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_menu, menu);
        return true;
    }
	/**
	 * Releases whichever driver this launch initialised.
	 */
	@Override
	protected void onDestroy() {
		Logger.trace();
		if(printerType == 0)
			btPrinter.shutdown();
		else
			usbPrinter.release();
		
		super.onDestroy();
	}
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
        	app.showAbout(this);
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Only the Bluetooth driver takes part in pause and resume.
     */
    @Override
	protected void onPause() {
		Logger.trace();
		if(printerType ==0)
			btPrinter.onPause();
		super.onPause();
	}
	
	/**
	 * Results are forwarded to the Bluetooth driver even in USB mode.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		btPrinter.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	@Override
	protected void onRestart() {
		Logger.trace();
		super.onRestart();
	}
	
	
	@Override
	protected void onResume() {
		Logger.trace();
		if(printerType ==0)
			btPrinter.onResume();
		
		super.onResume();
		
		
	}
	
	/**
	 * The receiver is registered for the driver message action while the screen is visible; USB
	 * discovery starts here so its attach and permission statuses can be shown.
	 */
	@Override
	protected void onStart() {
		Logger.trace();
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.loopedlabs.receiptprintermessages");
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
		
		if(printerType == 1)
			usbPrinter.startDiscovery();
	}
	
	/**
	 * Unregistering is wrapped so a failure is logged instead of crashing the stop.
	 */
	@Override
	protected void onStop() {
		Logger.trace();
		super.onStop();
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		}catch(Exception e){
			Logger.logError(e);
		}
	}
	
	/**
	 * Called for touches and key presses on this activity, which then lets the scaling and delay
	 * listeners save.
	 */
	@Override
	public void onUserInteraction() {
		Logger.trace();
		super.onUserInteraction();
		userInteracted=true;
	}
	
	
	
	/**
	 * Runs one test print off the main thread: onPreExecute locks the button and shows a spinner,
	 * doInBackground sends text, the launcher icon and three line feeds, and onPostExecute unlocks
	 * the screen.
	 */
	private class PrintTestTask extends AsyncTask<Void,Void,Void>{
		
		
		@Override
		protected Void doInBackground(Void... params) {
			
			//---set the end of line code for the test print
									
			String eolCodes = "\n";			
			
			byte[] dat=null;			
			
			
			// Leading spaces roughly centre the text for each width: 832 dots gets the widest
			// padding, 576 medium, and any other width, such as 384, the shortest.
			switch(printWidth)
			{
			case 832:
								dat = ("                      H E L L O  P R I N T E R"+eolCodes+eolCodes+eolCodes).getBytes();
								break;
			case 576:   
								dat = ("            H E L L O  P R I N T E R"+eolCodes+eolCodes+eolCodes).getBytes();
								break;								
			default:
								dat = ("    H E L L O  P R I N T E R"+eolCodes+eolCodes+eolCodes).getBytes();
								break;
			}
			
			
			// The app's launcher icon serves as the test image, sent after the text with alignment
			// argument 1.
			Bitmap   bmp = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
			
			if(printerType == 0){
				btPrinter.writeBytes(dat);
				btPrinter.printAlignedBitmap(bmp, 1);
				btPrinter.feedLine();
				btPrinter.feedLine();
				btPrinter.feedLine();
			}
			else{			
				usbPrinter.printRawBytes(dat);
				usbPrinter.printBitmapAligned(bmp, 1);
				
				usbPrinter.feedLine();
				usbPrinter.feedLine();
				usbPrinter.feedLine();
			}
			

			return null;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {			
			// USB uses a zero delay, so the button and dialog are restored on the next message
			// loop pass.
			super.onPostExecute(result);
			// For Bluetooth, this waits 3 seconds, posted so the main thread is not held, before
			// stopAfterDelay. The progress dialog stays up through the wait.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(printerType == 0){
						btPrinter.stopAfterDelay();
					}

					testPrintButton.setEnabled(true);

					progressDialog.cancel();
				}
			}, printerType == 0 ? 3000 : 0);
			
		}
		/**
		 * The dialog cannot be dismissed by the user, so the screen stays blocked until
		 * onPostExecute cancels it.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			testPrintButton.setEnabled(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Printing ...");				
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
	}
	
	
	
	
}
