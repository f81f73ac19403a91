package printer.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.base.util.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Enum singleton, so all screens share one Bluetooth printer link, like UsbPrinter. Status goes
 * out on the same local broadcast as UsbPrinter's. initialize(context) must run before the
 * favourite printer is chosen or connected; the stop and lifecycle calls are safe without it.
 */
public enum BluetoothPrinter {

    INSTANCE;

    // Serial port profile, the RFCOMM service of Bluetooth receipt printers
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String FAVORITE_KEY = "BT_PRINTER_MAC";

    // Shown and broadcast while no favourite is saved, as the config screen shows a cleared one
    private static final String NO_PRINTER = " - ";

    // Initialize printer command
    private static final byte[] INIT_COMMAND = new byte[]{0x1B, 0x40};

    // New line command
    private static final byte[] NEWLINE_COMMAND = new byte[]{0x0A};

    // Rows sent in one GS v 0 command, well within what printers accept
    private static final int RASTER_BAND_ROWS = 256;

    // How long stopAfterDelay keeps the link open for what was written to reach the printer
    private static final int STOP_DELAY_MS = 2000;

    /**
     * Held while connecting, writing and closing, so that jobs from different threads do not
     * interleave.
     */
    private final Object lock = new Object();
    private Context context;
    private BluetoothAdapter adapter;
    private SharedPreferences preferences;
    private BluetoothSocket socket;
    private OutputStream output;
    private int printWidthPx = 384;

    public void initialize(Context context) {
        Logger.trace();
        this.context = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        broadcast(97, "RECEIPT_PRINTER_NAME", preferences.getString(FAVORITE_KEY, NO_PRINTER));
    }

    public void setDebug(boolean debug) {
        Logger.setEnabled(debug);
    }

    public void setPrintWidth(PrintWidth width) {
        // At 8 dots per mm, as UsbPrinter.setPrintWidth
        switch (width) {
            case PRINT_WIDTH_72MM:
                printWidthPx = 576;
                break;
            case PRINT_WIDTH_104MM:
                printWidthPx = 832;
                break;
            default:
                printWidthPx = 384;
                break;
        }
        BitmapUtils.setPrintWidth(printWidthPx);
    }

    /**
     * Lists the paired devices; the one picked becomes the favourite and is broadcast (97).
     */
    public void showDeviceChooser(Activity activity) {
        final List<BluetoothDevice> devices = new ArrayList<>();
        if (adapter != null) {
            devices.addAll(adapter.getBondedDevices());
        }
        if (devices.isEmpty()) {
            broadcast(80, null, null);
            return;
        }
        String[] labels = new String[devices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Select a paired printer")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address = devices.get(which).getAddress();
                        preferences.edit().putString(FAVORITE_KEY, address).apply();
                        broadcast(97, "RECEIPT_PRINTER_NAME", address);
                    }
                })
                .show();
    }

    public void clearFavoritePrinter() {
        preferences.edit().remove(FAVORITE_KEY).apply();
    }

    /**
     * Connects to the favourite off the main thread: 2 while connecting, then 3 once connected,
     * 80 when no paired favourite is found, 99 when connecting fails.
     */
    public void connectToFavorite() {
        Logger.trace();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = findFavorite();
                if (device == null) {
                    broadcast(80, null, null);
                    return;
                }
                broadcast(2, null, null);
                synchronized (lock) {
                    closeSocket();
                    try {
                        adapter.cancelDiscovery();
                        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        socket.connect();
                        output = socket.getOutputStream();
                    } catch (IOException ex) {
                        Logger.logError(ex);
                        closeSocket();
                        broadcast(99, null, null);
                        return;
                    }
                }
                broadcast(3, null, null);
            }
        }).start();
    }

    public void writeBytes(byte[] data) {
        synchronized (lock) {
            if (output == null) {
                broadcast(95, "RECEIPT_PRINTER_MSG", "Not connected to any Bluetooth printer");
                return;
            }
            try {
                output.write(data);
                output.flush();
            } catch (IOException ex) {
                Logger.logError(ex);
                broadcast(99, null, null);
            }
        }
    }

    public void printText(String text) {
        // 1-byte charset, as UsbPrinter.printString
        writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void feedLine() {
        writeBytes(NEWLINE_COMMAND);
    }

    /**
     * Clear printer buffer and reset settings
     */
    public void resetPrinter() {
        writeBytes(INIT_COMMAND);
    }

    /**
     * Prints the image in black and white across the paper width, aligned left (0) or centred
     * (1). False when there is no image.
     */
    public boolean printBitmap(Bitmap bmp, int alignment) {
        Bitmap b = BitmapUtils.resize(bmp, printWidthPx, alignment, true, false);
        return printRaster(b);
    }

    /**
     * Prints the image turned grey, cut to the part that prints and fitted to the paper width,
     * aligned left (0) or centred (1). False when there is no image.
     */
    public boolean printAlignedBitmap(Bitmap bmp, int alignment) {
        Bitmap b = BitmapUtils.trimWhitespace(BitmapUtils.toGrayscale(bmp));
        b = BitmapUtils.fitBitmap(b, printWidthPx, alignment, false);
        return printRaster(b);
    }

    /**
     * Closes the link after a short delay, unless a new connection has replaced it by then.
     */
    public void stopAfterDelay() {
        final BluetoothSocket current = socket;
        if (current == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(STOP_DELAY_MS);
                } catch (InterruptedException ex) {
                    return;
                }
                synchronized (lock) {
                    if (socket == current) {
                        closeSocket();
                    }
                }
            }
        }).start();
    }

    public void shutdown() {
        Logger.trace();
        synchronized (lock) {
            closeSocket();
        }
    }

    /**
     * Nothing to hold or release across pauses: the link lives until stopped.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Targets below Android 12 hold the Bluetooth permissions from the manifest, so no runtime
     * request is made and there is no answer to handle.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private BluetoothDevice findFavorite() {
        if (adapter == null || preferences == null) {
            return null;
        }
        String address = preferences.getString(FAVORITE_KEY, NO_PRINTER);
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Sends the image in black and white (bitmapToPackedBytes sets the dots) as GS v 0 raster
     * commands of up to RASTER_BAND_ROWS rows each. False when there is no image.
     */
    private boolean printRaster(Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        int widthBytes = (bmp.getWidth() + 7) / 8;
        byte[] data = BitmapUtils.bitmapToPackedBytes(bmp);
        for (int top = 0; top < bmp.getHeight(); top += RASTER_BAND_ROWS) {
            int rows = Math.min(RASTER_BAND_ROWS, bmp.getHeight() - top);
            byte[] command = new byte[8 + rows * widthBytes];
            command[0] = 0x1D; // GS
            command[1] = 0x76; // v
            command[2] = 0x30; // 0
            command[3] = 0x00; // normal mode
            command[4] = (byte) (widthBytes % 256);
            command[5] = (byte) (widthBytes / 256);
            command[6] = (byte) (rows % 256);
            command[7] = (byte) (rows / 256);
            System.arraycopy(data, top * widthBytes, command, 8, rows * widthBytes);
            writeBytes(command);
        }
        return true;
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.logError(ex);
            }
        }
        socket = null;
        output = null;
    }

    private void broadcast(int status, String key, String value) {
        if (context == null) {
            return;
        }
        Intent msgIntent = new Intent("com.loopedlabs.receiptprintermessages");
        msgIntent.putExtra("RECEIPT_PRINTER_STATUS", status);
        if (key != null) {
            msgIntent.putExtra(key, value);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }
}
