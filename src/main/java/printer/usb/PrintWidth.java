package printer.usb;

/**
 * Printable widths for USB printing
 */

public enum PrintWidth {

	/**
	 * Each constant is chosen by one case of the printer size switch in PrintActivity.
	 */
	PRINT_WIDTH_48MM, 
	PRINT_WIDTH_72MM,
	PRINT_WIDTH_104MM
}
