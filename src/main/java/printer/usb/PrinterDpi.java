/*
 * Printer resolutions; toDpiCode turns DPI_180 into 1 and DPI_203 into 2, the integer
 * UsbPrinter.setDpi saves in shared preferences.
 */
package printer.usb;

/**
 * Supported DPIs of Printers.
 */
public enum PrinterDpi {
    DPI_180,
    DPI_203;

    public static int toDpiCode(PrinterDpi dpi) {
        int status = 0;
        switch (dpi) {
            case DPI_180:
                status = 1;
                break;
            case DPI_203:
                status = 2;
                break;
        }
        return status;
    }
}
