/*
 * Drives a USB receipt printer through one shared object: initialize stores the Context,
 * UsbManager and preferences, then startDiscovery registers usbReceiver and scans for a device
 * whose product id matchPrinterDevice accepts. Once USB permission is held or granted,
 * printerStatus becomes 1, discoverEndpoints picks a bulk OUT endpoint and openConnection claims
 * an interface. Text and bitmaps become 1-bit rasters, each row wrapped in an ESC/POS GS v 0
 * command, queued after an ESC @ init and followed by a line feed, then sent by writeBytes in
 * chunks of at most 14336 bytes under lock. Progress and errors go out as local broadcasts
 * carrying an integer status.
 */
package printer.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.base.util.log.Logger;
import printer.model.BitmapUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A single-constant enum gives one printer object, so every connection field below is state shared
 * by all callers.
 */
public enum UsbPrinter {

    INSTANCE;

    // Initialize printer command
    private static byte[] INIT_COMMAND = new byte[]{0x1B, 0x40};

    // Bit weight tables used to pack 8 pixels into one byte
    private static int[] BIT_7_TABLE = new int[]{0, 128};
    /**
     * The index, 0 or 1, picks the bit weight, so any pixel value other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException; bit 0 has no table because encodeRasterLines adds the eighth
     * pixel's value directly.
     */
    private static int[] BIT_6_TABLE = new int[]{0, 64};
    private static int[] BIT_5_TABLE = new int[]{0, 32};
    private static int[] BIT_4_TABLE = new int[]{0, 16};
    private static int[] BIT_3_TABLE = new int[]{0, 8};
    private static int[] BIT_2_TABLE = new int[]{0, 4};
    private static int[] BIT_1_TABLE = new int[]{0, 2};
    // New line command
    private static byte[] NEWLINE_COMMAND = new byte[]{0x0A};

    /**
     * Held by writeBytes so that the chunks of two concurrent sends never interleave on the
     * endpoint.
     */
    protected final Object lock;
    private final BroadcastReceiver usbReceiver;
    /**
     * Last value passed to setConnectionState, except that 99 is stored as 0; resetState and
     * initialize start it at 0.
     */
    private int connectionState;
    /**
     * Stays 0 until USB permission is known to be granted, then becomes 1; the raster print
     * methods refuse to print unless it is 1, and initialize does its setup only while it is 0.
     */
    private int printerStatus = 0;
    private Context context;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private ArrayList<Byte> byteBuffer;
    private UsbInterface usbInterface;
    /**
     * Bulk OUT endpoint chosen by discoverEndpoints; writeBytes sends nothing while this or
     * connection is null.
     */
    private UsbEndpoint outEndpoint;
    private SharedPreferences preferences;
    private PrinterModel printerModel = PrinterModel.GENERIC_PRINTER;
    private PaperSize paperSize = PaperSize.PRINTER_SIZE_72MM;
    private PrinterDpi dpi = PrinterDpi.DPI_203;
    private Typeface fontBold = Typeface.DEFAULT_BOLD;
    /**
     * Bytes waiting for flushQueue: feedLine, reset and printString add here in queue mode, and
     * the raster print methods append their own commands, then send and clear the whole list.
     */
    private List<Byte> queuedBytes = new ArrayList<>();
    private boolean queueMode = false; // set to true to batch
    /**
     * Pause after every bulk transfer in writeBytes, including the last chunk, so a 30000-byte
     * send made in three chunks waits 90 ms in total.
     */
    private int chunkDelayMs = 30; // adjust if printer needs slower chunks

    // Printer Width Mapped
    private int printWidthPx = 384;

    /**
     * Runs once for INSTANCE; resetState leaves context null, so nothing that broadcasts or shows
     * a Toast works until initialize supplies a Context.
     */
    UsbPrinter() {
        lock = new Object();

        // Handles the permission reply requested in findAndRequestPrinter plus attach and detach
        // events; it receives nothing until startDiscovery registers it.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.log("USB On Receive Action : " + action);
                switch (action) {
                    case "com.melvaren.USB_PERMISSION":
                        synchronized (this) {
                            Logger.log("USB_PERMISSION");
                            // The device is taken from the permission intent, replacing whatever
                            // findAndRequestPrinter stored, so the steps below act on the device
                            // the reply is for.
                            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            // On a grant, printerStatus becomes 1 first, then the bulk OUT
                            // endpoint is found before openConnection because it claims the
                            // usbInterface that discovery left set; state 3 is sent only if the
                            // open and the claim both succeed.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                printerStatus = 1;
                                broadcastDeviceName(usbDevice.getDeviceName());
                                setConnectionState(13);
                                // Discover End Points of the device usb
                                discoverEndpoints();
                                // Open USB Device Connection
                                if (openConnection()) {
                                    broadcastDeviceName(usbDevice.getDeviceName());
                                    setConnectionState(3);
                                }
                            } else
                                setConnectionState(14);
                        }
                        break;

                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        Logger.log("DEVICE_ATTACHED");
                        UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        Logger.log("USB DEVICE CLASS : " + attachedDevice.getDeviceClass());
                        // Only devices reporting USB_CLASS_COMM at device level start a scan, and
                        // findAndRequestPrinter then searches the whole device list, not just the
                        // device that was attached.
                        if (attachedDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                            setConnectionState(10);
                            findAndRequestPrinter();
                        } else
                            Logger.log("Not a USB CLASS Printer ???? ");
                        break;

                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        Logger.log("DEVICE_DETACHED");
                        UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A detach of any COMM-class device disconnects the current printer, since
                        // the detached device is not compared with usbDevice.
                        if (detachedDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                            setConnectionState(11);
                            disconnect();
                        } else
                            Logger.log("Not a USB CLASS Printer ???? ");
                        break;
                }
            }
        };

        resetState();
    }

    /**
     * Set the new USB Printer Connection state
     * Send a broadcast after setting the new state so other components get to know about the changed state
     *
     * @param newState the new connection state
     */
    private synchronized void setConnectionState(int newState) {
        Logger.log("conn state" + connectionState + " -> " + newState);
        // Status 99 is broadcast as 99 but stored as 0; every other value is stored and broadcast
        // unchanged. LocalBroadcastManager needs the Context from initialize.
        connectionState = newState == 99 ? 0 : newState;
        Intent msgIntent = new Intent("com.loopedlabs.receiptprintermessages");
        msgIntent.putExtra("RECEIPT_PRINTER_STATUS", newState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }

    /**
     * Prints one-byte-per-pixel data from printBitmapAligned: encodeRasterLines packs it, and the
     * init command, raster rows and line feed are appended to queuedBytes behind anything already
     * queued, sent together by flushQueue, then the queue is emptied.
     */
    private boolean printRasterChunked(int w, int h, byte[] pixels) {
        Logger.trace();
        Logger.log("w  " + w);
        Logger.log("h  " + h);

        // Requires printerStatus 1; otherwise an error broadcast goes out and nothing is queued or
        // sent.
        if (this.printerStatus != 1) {
            broadcastErrorMessage("Not connected to any USB printer");
            return false;
        }

        byte[] rasterBytes = UsbPrinter.encodeRasterLines(pixels, w, h, 0);

        // 1) Init
        for (byte b : INIT_COMMAND) queuedBytes.add(b);

        // 2) Raster
        for (byte b : rasterBytes) queuedBytes.add(b);

        // 3) Feed
        for (byte b : NEWLINE_COMMAND) queuedBytes.add(b);

        // Flush as chunks
        flushQueue();
        // Clearing after the send keeps these bytes from going out again with the next flushQueue;
        // bytes queued before this print were sent with it and are cleared too.
        queuedBytes.clear();

        // Sent once writeBytes returns; writeBytes logs transfer exceptions itself and passes none
        // back.
        broadcastStatusMessage("Print Completed");
        return true;
    }

    /**
     * Apply the printer profile and return true if the device is a supported printer
     */
    private boolean matchPrinterDevice(UsbDevice device) {
        Logger.trace();

        boolean result = false;
        // Only product id 2 is recognised, whatever the vendor id; its profile is applied through
        // setters that write SharedPreferences, so initialize must have run first or preferences
        // is still null.
        switch (device.getProductId()) {

            case 2:
                Logger.log("Renesas Electronics Corporation");
                setPrinterModel(PrinterModel.COINEL_PRINTER);
                setPaperSize(PaperSize.PRINTER_SIZE_72MM);
                setDpi(PrinterDpi.DPI_203);
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Copy the next chunk of the buffer starting at idx
     *
     * @param idx start index in the buffer
     * @param buf buffer to copy data from
     * @return the chunk, or null when no data is left
     */
    private byte[] copyChunk(int idx, byte[] buf) {

        // Check the boundary cases
        int bufferLength = buf.length - idx;
        // Returns null once idx reaches the end, which is how writeBytes knows to stop; an empty
        // buffer yields null at once and nothing is sent.
        if (bufferLength <= 0 || idx >= buf.length)
            return null;

        // Limit each chunk to the maximum transfer size
        if (bufferLength > 14336)
            bufferLength = 14336;

        Logger.log("--- 2 --- : startIdx : " + idx + " ; BufLen : " + bufferLength);
        // Chunks hold at most 14336 bytes: a 30000-byte buffer gives chunks starting at 0, 14336
        // and 28672 with lengths 14336, 14336 and 1328.
        return Arrays.copyOfRange(buf, idx, bufferLength + idx);
    }

    /**
     * Yields one byte per pixel in row-major order, width times height bytes; encodeRasterLines
     * later packs eight of these into each output byte, so each must be 0 or 1.
     */
    private static byte[] bitmapToRasterBytes(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte[] canvasPixel = new byte[bitmap.getWidth() * bitmap.getHeight()];
        // Get pixel data from the bitmap to our pixels array
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Convert the pixel to 1 and 0
        PixelConverter.convertPixels(pixels, bitmap.getWidth(), bitmap.getHeight(), canvasPixel);
        return canvasPixel;
    }

    /**
     * There could be some variations in this commands created depending on printer specifications
     */
    private static byte[] encodeRasterLines(byte[] pixel, int w, int h, int mode) {
        // h = MAX ;  w = actual image width
        int height = (pixel.length / w);
        // The row count comes from the array length, not from h, which is only logged, and
        // leftover pixels short of a full row are ignored; the byte width rounds down, and since
        // pixelIndex advances widthBytes * 8 per row, rows line up with the input only when w is a
        // multiple of 8.
        int widthBytes = w / 8;

        Logger.log("Length : " + pixel.length);
        Logger.log("Height : " + height);
        Logger.log("Width  : " + w);
        Logger.log("Bytes per line  : " + widthBytes);

        // Each row is an 8-byte GS v 0 header plus its data: for w = 384, widthBytes is 48, each
        // row takes 56 bytes and a 100-row image needs 5600 bytes.
        int bytesPerRow = 8 + widthBytes;
        byte[] dataLine = new byte[height * bytesPerRow];
        int pixelIndex = 0;

        Logger.log("Size : " + dataLine.length);
        Logger.log(Logger.toHexString(dataLine));

        // Every image row becomes its own one-row GS v 0 command, so the printer receives height
        // separate commands back to back.
        for (int row = 0; row < height; row++) {
            int offset = row * bytesPerRow;

            // GS v 0
            dataLine[offset] = 0x1D;     // GS
            dataLine[offset + 1] = 0x76; // v
            dataLine[offset + 2] = 0x30; // 0

            // m: mode (0=normal, 1=dw, 2=dh, 3=dw+dh)
            dataLine[offset + 3] = (byte) (mode & 0x01);

            // xL xH
            dataLine[offset + 4] = (byte) (widthBytes % 256);
            // xL and xH split the byte width low byte first: 48 gives 48 and 0, while 300 would
            // give 44 and 1.
            dataLine[offset + 5] = (byte) (widthBytes / 256);

            // yL yH → 1 row
            dataLine[offset + 6] = 0x01;
            dataLine[offset + 7] = 0x00;

            // Payload: 8 dots per byte
            for (int i = 0; i < widthBytes; i++) {
                // The leftmost of the eight pixels lands in bit 7: pixels 1,0,0,0,0,0,0,1 give 128
                // + 1 = 129, stored as byte 0x81.
                dataLine[offset + 8 + i] = (byte) (
                        BIT_7_TABLE[pixel[pixelIndex]] +
                                BIT_6_TABLE[pixel[pixelIndex + 1]] +
                                BIT_5_TABLE[pixel[pixelIndex + 2]] +
                                BIT_4_TABLE[pixel[pixelIndex + 3]] +
                                BIT_3_TABLE[pixel[pixelIndex + 4]] +
                                BIT_2_TABLE[pixel[pixelIndex + 5]] +
                                BIT_1_TABLE[pixel[pixelIndex + 6]] +
                                pixel[pixelIndex + 7]
                );
                pixelIndex += 8;
            }
        }

        return dataLine;
    }

    /**
     * Transmit byte buffer to the USB connection if possible
     */
    private void writeBytes(byte[] buffer) {
        // Does nothing until openConnection has set connection and discoverEndpoints an OUT
        // endpoint, so bytes sent before connecting are dropped without any message.
        if (connection == null || outEndpoint == null)
            return;

        // Only one send runs at a time, so the chunks of one call are never mixed with another
        // call's bytes.
        synchronized (lock) {
            try {

                int startIdx = 0;
                byte[] chunk = copyChunk(startIdx, buffer);

                // If there is some data to transmit
                while (chunk != null) {
                    // Each chunk may block for up to 100000 ms; the returned count is not examined
                    // and the index advances by the full chunk length.
                    connection.bulkTransfer(outEndpoint, chunk, chunk.length, 100000);
                    startIdx += chunk.length;
                    chunk = copyChunk(startIdx, buffer);
                    // The sleep happens inside the lock, so other senders also wait out the delay.
                    Thread.sleep(chunkDelayMs);
                }

            } catch (Exception e) {
                // Any exception, including an interrupted sleep, ends the send and the remaining
                // chunks are dropped; callers are not told.
                Logger.logError(e);
            }
        }
    }

    /**
     * Same sequence as printRasterChunked but uses encodeRaster, so pixels must already be packed
     * one bit per dot, w / 8 bytes per row, as printBitmap produces them.
     */
    private boolean printRaster(int w, int h, byte[] pixels) {
        Logger.trace();
        Logger.log("w  " + w);
        Logger.log("h  " + h);

        if (this.printerStatus != 1) {
            broadcastErrorMessage("Not connected to any USB printer");
            return false;
        }

        byte[] rasterBytes = UsbPrinter.encodeRaster(pixels, w, h, 0);

        // 1) Init
        for (byte b : INIT_COMMAND) queuedBytes.add(b);

        // 2) Raster
        for (byte b : rasterBytes) queuedBytes.add(b);

        // 3) Feed
        for (byte b : NEWLINE_COMMAND) queuedBytes.add(b);

        // Flush as chunks
        flushQueue();
        queuedBytes.clear();

        broadcastStatusMessage("Print Completed");
        return true;
    }

    /**
     * Create Raster Line commands
     */
    private static byte[] encodeRaster(byte[] pixel, int w, int h, int mode) {
        // h = max height from printer;
        int widthBytes = w / 8;

        Logger.log("Length : " + pixel.length);
        Logger.log("Height : " + h);
        Logger.log("Width  : " + w);
        Logger.log("Bytes per line  : " + widthBytes);

        // Unlike encodeRasterLines the row count is h itself, and pixel must hold at least h * (w
        // / 8) bytes or the copy loop runs past its end; packed bytes are copied unchanged after
        // each 8-byte header.
        int bytesPerRow = 8 + widthBytes;
        byte[] dataLine = new byte[h * bytesPerRow];
        int pixelIndex = 0;

        Logger.log("Size : " + dataLine.length);
        Logger.log(Logger.toHexString(dataLine));

        for (int row = 0; row < h; row++) {
            int offset = row * bytesPerRow;

            // GS v 0
            dataLine[offset] = 0x1D;     // GS
            dataLine[offset + 1] = 0x76; // v
            dataLine[offset + 2] = 0x30; // 0

            // m: mode (0=normal, 1=dw, 2=dh, 3=dw+dh)
            dataLine[offset + 3] = (byte) (mode & 0x01);

            // xL xH
            dataLine[offset + 4] = (byte) (widthBytes % 256);
            dataLine[offset + 5] = (byte) (widthBytes / 256);

            // yL yH 1 row
            dataLine[offset + 6] = 0x01;
            dataLine[offset + 7] = 0x00;

            // Copy the packed bytes of this row
            for (int i = 0; i < widthBytes; i++) {
                // pixelIndex runs on across rows, so input row r starts at r * widthBytes with no
                // padding between rows.
                dataLine[offset + 8 + i] = pixel[pixelIndex++];
            }
        }

        return dataLine;
    }

    /**
     * Print packed raster lines
     */
    private boolean printRasterDirect(int w, int h, byte[] pixels) {
        // Performs the same steps as printRaster; printLayoutText sends its packed text bitmap
        // through here.
        Logger.trace();
        Logger.log("w  " + w);
        Logger.log("h  " + h);

        if (this.printerStatus != 1) {
            broadcastErrorMessage("Not connected to any USB printer");
            return false;
        }

        byte[] rasterBytes = UsbPrinter.encodeRaster(pixels, w, h, 0);

        // 1) Init
        for (byte b : INIT_COMMAND) queuedBytes.add(b);

        // 2) Raster
        for (byte b : rasterBytes) queuedBytes.add(b);

        // 3) Feed
        for (byte b : NEWLINE_COMMAND) queuedBytes.add(b);

        // Flush as chunks
        flushQueue();
        queuedBytes.clear();

        broadcastStatusMessage("Print Completed");
        return true;
    }

    /**
     * Send Device connected Message
     *
     * @param deviceName name of the device
     */
    private void broadcastDeviceName(final String deviceName) {

        Logger.trace();
        // All broadcasts here share one action string, and listeners tell them apart by
        // RECEIPT_PRINTER_STATUS: 97 here, with the name in RECEIPT_PRINTER_NAME.
        Intent msgIntent = new Intent("com.loopedlabs.receiptprintermessages");
        msgIntent.putExtra("RECEIPT_PRINTER_STATUS", 97);
        msgIntent.putExtra("RECEIPT_PRINTER_NAME", deviceName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);

    }

    /**
     * Error Message from Printer
     *
     * @param message the error message
     */
    private void broadcastErrorMessage(final String message) {

        Logger.trace();
        Intent msgIntent = new Intent("com.loopedlabs.receiptprintermessages");
        // Status 95 marks an error text in RECEIPT_PRINTER_MSG; status messages use 98 with the
        // same extra key.
        msgIntent.putExtra("RECEIPT_PRINTER_STATUS", 95);
        msgIntent.putExtra("RECEIPT_PRINTER_MSG", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);

    }

    /**
     * Send a status message from Printer
     *
     * @param message the status message
     */
    private void broadcastStatusMessage(final String message) {

        Logger.trace();
        Intent msgIntent = new Intent("com.loopedlabs.receiptprintermessages");
        msgIntent.putExtra("RECEIPT_PRINTER_STATUS", 98);
        msgIntent.putExtra("RECEIPT_PRINTER_MSG", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);

    }

    private void applyDpi() {
        Logger.trace();

        switch (this.dpi) {
            case DPI_180:
                switch (this.paperSize) {
                    case PRINTER_SIZE_58MM:
                        break;

                    case PRINTER_SIZE_72MM:
                        break;
                }
                break;

            case DPI_203:
                switch (this.paperSize) {
                    case PRINTER_SIZE_58MM:
                        break;

                    case PRINTER_SIZE_72MM:
                        break;
                }
                break;

        }

    }

    private void findAndRequestPrinter() {
        // Scans attached devices in map order and stops at the first one matchPrinterDevice
        // accepts; with no match it only logs. Needs usbManager from initialize.
        Logger.trace();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            Logger.log(device.getDeviceClass() + " :: " + device.getDeviceName());

            // If there is a supported and known printer match
            if (matchPrinterDevice(device)) {
                // Stored before the permission check because the connect steps below read
                // usbDevice rather than the loop variable.
                usbDevice = device;
                // Check for the USB permission
                if (usbManager.hasPermission(usbDevice)) {
                    Logger.log("Permission already present");
                    printerStatus = 1;
                    broadcastDeviceName(usbDevice.getDeviceName());
                    setConnectionState(13);

                    // Discover End Points of the device usb
                    discoverEndpoints();

                    //Open USB Device Connection
                    if (openConnection()) {
                        broadcastDeviceName(usbDevice.getDeviceName());
                        setConnectionState(3);
                    }
                } else {
                    // Request for the runtime permission
                    // So that printer driver can use the USB interface/End Points
                    // This result will be available in usbReceiver
                    // Check on Receive of UsbManager.EXTRA_PERMISSION_GRANTED

                    setConnectionState(12);

                    // The PendingIntent's action is the one startDiscovery put in its filter,
                    // which is the only way the reply reaches usbReceiver.
                    usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context,
                            0,
                            new Intent("com.melvaren.USB_PERMISSION"),
                            0));
                }

                // Returns after the first match, so at most one printer is requested per scan.
                return;
            }
        }
        Logger.log("Exiting checkUsbDevice");
    }

    private void clearByteBuffer() {
        Logger.trace();
        this.byteBuffer.clear();
    }

    /**
     * Discover the End Points of the Usb device interfaces
     */
    private void discoverEndpoints() {
        Logger.trace();

        // Walks every interface, so usbInterface ends as the last interface and outEndpoint as the
        // last bulk OUT endpoint found on any of them; openConnection claims that last interface.
        int total = usbDevice.getInterfaceCount();
        for (int i = 0; i < total; i++) {
            Logger.log(" Looping thru inf no : " + i);
            usbInterface = usbDevice.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endPoint = usbInterface.getEndpoint(j);
                Logger.log(" End Point : " + endPoint.toString());
                Logger.log(" End Point Type : " + endPoint.getType());
                // Only bulk endpoints are used
                if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    Logger.log(" End Point Direction : " + endPoint.getDirection());
                    // Host to device endpoint used for writing
                    if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endPoint;
                        Logger.log("USB Direction OUT : " + endPoint.getDirection());
                    } else if (endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        Logger.log("USB Direction IN : " + endPoint.getDirection());
                    } else {
                        Logger.log("USB Direction ?? : " + endPoint.getDirection());
                        Logger.log("USB EP : " + endPoint.toString() + endPoint);
                    }
                }
            }
        }
    }

    private void resetState() {

        // Called only from the constructor; it clears context, so initialize must follow before
        // any broadcast.
        Logger.log("initClassMembers");

        // Initialise Printer Width to default
        printWidthPx = 384;

        queueMode = false;

        connectionState = 0;
        context = null;

        printerStatus = 0;

        // clear existing usb device entries, if any
        byteBuffer = new ArrayList<Byte>();

    }

    private boolean openConnection() {

        // Creates brand new instance for USB Communication
        connection = usbManager.openDevice(usbDevice);


        // The interface is claimed with force true, which lets Android detach a kernel driver
        // holding it; either failure shows a Toast and returns false, so callers skip state 3.
        if (connection == null) {
            Toast.makeText(context, "Unable to open printer", Toast.LENGTH_LONG).show();
            return false;
        } else if (!connection.claimInterface(usbInterface, true)) {
            Toast.makeText(context, "Unable to claim control interface", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void flushQueue() {
        // Unboxes queuedBytes into one array so the whole queue goes out through a single
        // writeBytes call; the list is not cleared here, its callers do that afterwards.
        byte[] temp = new byte[queuedBytes.size()];
        for (int i = 0; i < queuedBytes.size(); i++) {
            temp[i] = queuedBytes.get(i);
        }
        writeBytes(temp);
    }

    private void releaseUsbInterface() {
        if (this.connection == null)
            return;

        this.connection.releaseInterface(usbInterface);
    }

    public void disconnect() {
        Logger.trace();

        // The interface is released before the connection is closed, then device and connection
        // are dropped so writeBytes becomes a no-op; printerStatus keeps its value.
        releaseUsbInterface();

        clearByteBuffer();

        if (this.connection != null)
            this.connection.close();

        this.usbDevice = null;
        this.connection = null;

    }

    public void initialize(Context context) {
        Logger.trace();

        String statusMessage;
        // Only a call made while printerStatus is 0 does the setup; later calls just broadcast the
        // status, and a null Context on a first call throws before anything is stored.
        if (this.printerStatus != 0) {
            statusMessage = "USB Printer is already initialized - " + this.printerStatus;
        } else if (context == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        } else {
            this.context = context;
            this.printerStatus = 0;
            // usbManager and preferences set here are needed by startDiscovery,
            // findAndRequestPrinter and the setters.
            this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());

            // Set connection to 0 : Disconnected to trigger correct message broadcasts
            this.connectionState = 0;
            statusMessage = "USB Printer is initialized OK";
        }

        broadcastStatusMessage(statusMessage);

    }

    public void setDpi(final PrinterDpi dpi) {

        // Persists the code from toDpiCode, for example 2 for DPI_203, then updates the field;
        // preferences must exist, so initialize comes first.
        preferences.edit().putInt("USB_PRINTER_DPI", PrinterDpi.toDpiCode(dpi)).apply();
        this.dpi = dpi;
        applyDpi();

    }

    public void setPrinterModel(PrinterModel model) {

        // Only the model code is written to preferences; the printerModel field is not changed
        // here.
        preferences.edit().putInt("USB_PRINTER_MAKE", PrinterModel.getModelCode(model)).apply();
    }

    public void setPaperSize(final PaperSize paperSize) {

        preferences.edit().putInt("USB_PRINTER_SIZE", PaperSize.getSizeCode(paperSize)).apply();
        this.paperSize = paperSize;

    }

    public void printRawBytes(byte[] buffer) {

        // Sends the bytes immediately, bypassing queueMode and the printerStatus check; with no
        // open connection they are dropped.
        writeBytes(buffer);

    }

    public boolean printBitmap(Bitmap bmp, int alignment) {

        // Works on a mutable ARGB_8888 copy, so the later steps are handed the copy rather than
        // bmp itself.
        Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        // Resize to fit the paper Width
        Bitmap resized = BitmapUtils.resize(bitmap, printWidthPx, alignment, true, false);
        // A null resize result ends the print with false and no broadcast.
        if (resized == null) return false;
        Bitmap bAligned = BitmapUtils.prepareBitmap(resized, true, false, 0);

        // Width and height are read from the prepared bitmap so they match the packed bytes passed
        // to printRaster along with them.
        int w = bAligned.getWidth();
        int h = bAligned.getHeight();
        Logger.log("bi w : " + w);
        Logger.log("bi h : " + h);

        // Convert the Bitmap to RASTER pixel set
        byte[] pixels = BitmapUtils.bitmapToPackedBytes(bAligned);

        // Store bitmap for debugging rasters, if enabled
        BitmapUtils.saveDebugBitmap(context, bAligned);

        BitmapUtils.saveDebugBytes(context, pixels, w, h);

        // Recycle bitmaps
        bAligned.recycle();
        // Both bitmaps are recycled before printing because only the packed byte array is needed
        // from here on.
        resized.recycle();

        return printRaster(w, h, pixels);
    }

    public boolean setPrintWidth(final PrintWidth width) {
        Logger.trace();

        int newWidth = 0;
        // Each width is 8 dots per millimetre of the named width, for example 72 × 8 = 576, and
        // each is a multiple of 8 so the raster encoders get whole bytes per row: 576 / 8 = 72.
        switch (width) {
            case PRINT_WIDTH_48MM:
                newWidth = 384;
                break;
            case PRINT_WIDTH_72MM:
                newWidth = 576;
                break;

            case PRINT_WIDTH_104MM:
                newWidth = 832;
                break;

            default:
                return false;
        }

        this.printWidthPx = newWidth;
        BitmapUtils.setPrintWidth(this.printWidthPx);

        return true;

    }

    public boolean printString(String text) {
        // Empty text returns false and nothing is sent.
        if (text.length() <= 0) {
            return false;
        }
        // ISO-8859-1 yields one byte per character, and characters it cannot map become '?' bytes.
        byte[] sendByte = text.getBytes(StandardCharsets.ISO_8859_1); // 1-byte charset

        // Replace 0xA3 (pound sign in ISO-8859-1) with 0x9C
        for (int i = 0; i < sendByte.length; i++) {
            if (sendByte[i] == (byte) 0xA3) {
                sendByte[i] = (byte) 0x9C;
            }
        }


        // In queue mode the bytes wait in queuedBytes until the next raster print's flushQueue,
        // which sends them ahead of that print's init command; otherwise they go out at once.
        if (queueMode) {
            for (byte b : sendByte) queuedBytes.add(b);
        } else {
            writeBytes(sendByte);
        }

        return true;
    }

    public boolean printLayoutText(String text, Layout.Alignment alignment, TextPaint p) {
        Logger.trace();

        if (text == null || text.length() == 0) {
            broadcastStatusMessage("No text to print");
            return false;
        }

        // Checked here as well, so no bitmap is rendered when no printer is connected.
        if (this.printerStatus != 1) {
            broadcastErrorMessage("Not connected to any USB printer");
            return false;
        }

        // The text is printed as an image, so its glyphs come from the TextPaint rather than the
        // printer's fonts; a null render returns false.
        Bitmap bitmap = BitmapUtils.textToBitmap(this.context, text, alignment, p);
        if (bitmap == null) return false;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Use PACKED 1bpp to match GS v 0
        byte[] packed = BitmapUtils.bitmapToPackedBytes(bitmap);
        // Recycled right after packing, since printRasterDirect needs only the packed array.
        bitmap.recycle();

        // encodeRaster assumes full rows matching w and h
        return printRasterDirect(w, h, packed);
    }

    public void release() {
        Logger.trace();

        // unregisterReceiver throws if the receiver was never registered, as when startDiscovery
        // was not called, so the error is logged and disconnect still runs.
        try {
            this.context.unregisterReceiver(usbReceiver);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        this.disconnect();

    }

    public boolean printBitmapAligned(Bitmap bitmap, int alignment) {

        // Convert to grayscale
        Bitmap gray = BitmapUtils.toGrayscale(bitmap);

        // Trim extraneous white space
        gray = BitmapUtils.trimWhitespace(gray);

        // Fit bitmap to Paper Width
        Bitmap bAligned = BitmapUtils.fitBitmap(gray, printWidthPx, alignment, false);

        Logger.log("3 bAligned");

        // w and h come from the fitted bitmap, while the pixel array comes from prepared;
        // encodeRasterLines takes its row count from the array length divided by w.
        int w = bAligned.getWidth();
        int h = bAligned.getHeight();

        // Convert once
        Bitmap prepared = BitmapUtils.prepareBitmap(bAligned, true, false, 0);
        // One byte per pixel here, unlike the packed path in printBitmap, so the chunked encoder
        // does the bit packing.
        byte[] pixels = bitmapToRasterBytes(prepared);
        Logger.log("After compress");


        Logger.log("pixels length : " + pixels.length);
        Logger.log("pixels w : " + w);
        Logger.log("pixels h : " + h);

        return printRasterChunked(w, h, pixels);
    }

    public boolean printText(String text) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        // Fixed 32-pixel black text with ALIGN_NORMAL, which printLayoutText renders to a bitmap
        // before printing.
        textPaint.setTextSize(32);

        return printLayoutText(text, Layout.Alignment.ALIGN_NORMAL, textPaint);

    }

    public void startDiscovery() {
        Logger.trace();
        // Usb Broadcast request
        IntentFilter filter = new IntentFilter("com.melvaren.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Needs the Context from initialize; the receiver is registered before the scan so that a
        // permission reply requested during the scan reaches usbReceiver.
        context.registerReceiver(usbReceiver, filter);

        findAndRequestPrinter();
    }

    /**
     * Feed a new line
     *
     * @return true/false
     */
    public boolean feedLine() {
        Logger.trace();
        Logger.log(Logger.toHexString(NEWLINE_COMMAND));
        // Queued in queue mode, otherwise written immediately; true is returned in both cases
        // because writeBytes reports no failure.
        if (queueMode) {
            for (byte b : NEWLINE_COMMAND) queuedBytes.add(b);
        } else {
            writeBytes(NEWLINE_COMMAND);
        }

        return true;
    }

    /**
     * Clear printer buffer and reset settings
     *
     * @return true/false
     */
    public boolean reset() {

        // Sends ESC @ with the same queue-or-write choice as feedLine, returning true either way.
        if (queueMode) {
            for (byte b : INIT_COMMAND) queuedBytes.add(b);
        } else {
            writeBytes(INIT_COMMAND);
        }
        return true;
    }

}
