package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import printer.model.BluetoothPrinter;
import printer.usb.PrintWidth;
import printer.usb.UsbPrinter;

import common.base.util.log.Logger;

import com.melvaren.print.App;
import com.melvaren.print.PrinterConfig;
import com.melvaren.print.R;

/**
 * Subclasses call setupPrinting, then initPrinter after their layout is set. They assign
 * printButton and override renderContent, hasMoreCopies and onPrintFinished. renderContent runs on
 * a background thread.
 */
public class PrintActivity extends AppCompatActivity {

	/**
	 * Registered in onStart and unregistered in onStop, so status text only updates while the
	 * activity is started.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bd = intent.getExtras();
			Logger.log("Printer Message Received : " + bd.getInt("RECEIPT_PRINTER_STATUS"));
			// status codes sent with the printer broadcast
			switch (bd.getInt("RECEIPT_PRINTER_STATUS")) {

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
				// in Bluetooth mode the print task starts once connected
				if (printerMode == 0) {
					new PrintTask().execute();
				}
				break;

			case 80:
				statusView.setText(R.string.printer_not_found);
				hideProgress();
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

			case 13:
				statusView.setText(R.string.usb_perm_granted);
				break;

			case 96:
				statusView.setText(R.string.printer_saved);
				break;

			case 95:
			case 98:
				statusView.setText(bd.getString("RECEIPT_PRINTER_MSG"));
				break;

			case 97:
				// In Bluetooth mode only the status line changes, showing whether a printer was
				// saved or cleared.
				if (printerMode == 0) {
					showSavedPrinter(bd.getString("RECEIPT_PRINTER_NAME"));
				} else {
					preferredPrinterView.setText(bd.getString("RECEIPT_PRINTER_NAME"));
				}
				break;

			case 14:
				statusView.setText(R.string.usb_pern_denied);
				break;

			case 99:
				statusView.setText(R.string.printer_not_connected);
				hideProgress();
				break;

			}
		}

	};

	private boolean immersiveMode = false;

	protected View decorView;

	protected ProgressDialog progressDialog;

	/** 0 for Bluetooth printing, 1 for USB printing */
	protected int printerMode;

	/**
	 * Milliseconds the Bluetooth link is held after the last copy. initPrinter replaces it with
	 * the app's disconnect delay.
	 */
	protected int printDelay = 6000;

	private Activity hostActivity;

	protected boolean openConfigOnExit = false;

	protected App app;

	protected TextView preferredPrinterView;

	protected TextView statusView;

	protected Button printButton;

	/** Bluetooth printer, see {@link #startPrinting()} */
	protected BluetoothPrinter btPrinter = BluetoothPrinter.INSTANCE;

	/** USB printer, see {@link #startPrinting()} */
	protected UsbPrinter usbPrinter = UsbPrinter.INSTANCE;
	
	protected void showProgress(final String message) {
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	public void renderContent() {

	}

	public void onPrintFinished() {

	}

	public boolean hasMoreCopies() {
		return false;
	}

	private void showSavedPrinter(String printerAdd) {
		// A name longer than 4 characters counts as saved. Shorter, including empty, counts as
		// cleared.
		if (printerAdd.length() > 4) {
			statusView.setText(R.string.saved_pref_printer);
		} else {
			statusView.setText(R.string.cleared_pref_printer);
		}
	}

	/**
	 * In Bluetooth mode the connection is scheduled to stop before another print can be started.
	 */
	protected void enablePrintButton() {
		if (printerMode == 0) {
			btPrinter.stopAfterDelay();
		}
		printButton.setEnabled(true);
	}

	protected void hideProgress() {
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Must run before initPrinter and any showProgress or hideProgress, which use hostActivity and
	 * progressDialog.
	 */
	public void setupPrinting() {
		decorView = getWindow().getDecorView();
		hostActivity = this;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		openConfigOnExit = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The config screen is opened here in both modes, after the connection is shut down.
		if (printerMode == 0) {
			btPrinter.stopAfterDelay();
			btPrinter.shutdown();
		} else {
			usbPrinter.release();
		}
		if (openConfigOnExit) {
			startActivity(new Intent(hostActivity, PrinterConfig.class));
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_about:
			app.showAbout(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		if (printerMode == 0) {
			btPrinter.onPause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded in both modes.
		btPrinter
				.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		if (printerMode == 0) {
			btPrinter.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.loopedlabs.receiptprintermessages");
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
		// Discovery starts after the receiver is registered, so USB attach and permission statuses
		// sent during discovery are shown.
		if (printerMode == 1) {
			usbPrinter.startDiscovery();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Failures to unregister are only logged.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && immersiveMode) {
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					// Set the content to appear under the system bars so
					// that the
					// content doesn't resize when the system bars hide
					// and show.
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/**
	 * Returns false only in Bluetooth mode, on a device without Bluetooth or when the saved
	 * address is shorter than 4 characters.
	 * The layout must contain the looked-up views.
	 */
	public boolean initPrinter() {
		app = (App) getApplication();
		printerMode = app.getPrinterType();
		printDelay = app.getDisconnectDelay();
		preferredPrinterView = findViewById(R.id.tvPreferredPrinter);
		statusView = findViewById(R.id.tvStatus);

		printer.model.PrintWidth btWidth = printer.model.PrintWidth.PRINT_WIDTH_48MM;
		PrintWidth usbWidth = PrintWidth.PRINT_WIDTH_48MM;

		String config;

		// The size is in printer dots: 384 gives 58mm, 576 gives 80mm and 832 gives 104mm. Any
		// other value falls back to 58mm.
		switch (app.getPrinterSize()) {

		case 384:
			btWidth = printer.model.PrintWidth.PRINT_WIDTH_48MM;
			usbWidth = PrintWidth.PRINT_WIDTH_48MM;
			config = "2 Inch (58mm)";
			break;

		case 576:
			btWidth = printer.model.PrintWidth.PRINT_WIDTH_72MM;
			usbWidth = PrintWidth.PRINT_WIDTH_72MM;
			config = "3 Inch (80mm)";
			break;

		case 832:
			btWidth = printer.model.PrintWidth.PRINT_WIDTH_104MM;
			usbWidth = PrintWidth.PRINT_WIDTH_104MM;
			config = "4 Inch (104mm)";
			break;

		default:
			btWidth = printer.model.PrintWidth.PRINT_WIDTH_48MM;
			usbWidth = PrintWidth.PRINT_WIDTH_48MM;
			config = "2 Inch (58mm)";
			break;
		}

		/* show printer width configuration on the interface */
		((TextView) findViewById(R.id.tvPrinterSize)).setText(config);

		if (printerMode == 0) {
			if (BluetoothAdapter.getDefaultAdapter() == null) {
				Toast.makeText(this, R.string.bt_not_supported,
						Toast.LENGTH_SHORT).show();
				finish();
				return false;
			}

			// Initialization failures are only printed. The print width is still set afterwards.
			try {
				btPrinter.initialize(this);
				btPrinter.setDebug(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			btPrinter.setPrintWidth(btWidth);
			String printerAddress = app.getPrinterMac();
			preferredPrinterView.setText(printerAddress);

			if (printerAddress.length() < 4) {
				app.showMessage(this,
						"Please Select a Printer in \"PRINT CONFIG\"");
				return false;
			}

		} else { // USB printer
			try {
				usbPrinter.initialize(this);
				usbPrinter.setPrintWidth(usbWidth);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The flag makes onDestroy open the printer config screen once this activity finishes.
		findViewById(R.id.btnPrinterConfig).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openConfigOnExit = true;
				finish();
			}
		});

		return true;
	}

	/** In Bluetooth mode this connects to the printer and the
	 * print task is started by the connection broadcast; in USB
	 * mode the print task is started directly.
	 */
	protected void startPrinting() {
		// In Bluetooth mode the progress dialog stays up until the connected status (3) starts the
		// print task, or a not found (80) or error (99) status takes it down.
		showProgress("Rendering ...");
		if (printerMode == 0) {
			btPrinter.connectToFavorite();
		} else {
			new PrintTask().execute();
		}
	}

	/**
	 * AsyncTask runs only once, so every copy uses a new PrintTask.
	 */
	private class PrintTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			renderContent();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// After 200 ms the dialog offers another copy. OK starts a new task and Cancel
			// re-enables the print button.
			if (hasMoreCopies()) { // if there are more than one copy
				new Handler().postDelayed(new Runnable() {
					public void run() {
						hideProgress();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								hostActivity);
						builder.setTitle(R.string.app_name);
						builder.setIcon(R.mipmap.ic_launcher);
						builder.setMessage("Print next copy ?")
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
													new PrintTask().execute();
											}
										})
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												enablePrintButton();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					};
				}, 200);
			} else {
				// In Bluetooth mode the link stays open for printDelay ms (6000 by default) before
				// the print is finished, without holding the UI thread.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						hideProgress();
						// Only reached after the last copy. The print button is not re-enabled here.
						onPrintFinished(); // user hook
					}
				}, printerMode == 0 ? printDelay : 0);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// printButton must already be assigned, or this throws.
			printButton.setEnabled(false);
			showProgress("Printing ...");
		}
	}

}
