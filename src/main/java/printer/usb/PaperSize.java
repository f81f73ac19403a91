package printer.usb;

/**
 * Paper Size Code Map
 * paper size *  code
 * 	      58  =  1
 *        72  =  2
 *       104  =  3
 */

public enum PaperSize {
	PRINTER_SIZE_58MM,
	PRINTER_SIZE_72MM,
	PRINTER_SIZE_104MM;

	/**
	 * Returns 1, 2 or 3 as in the map above. A null size throws at the switch.
	 */
	public static int getSizeCode(PaperSize pSize){
		int code = 0;
		switch (pSize) {
			case PRINTER_SIZE_58MM:
				code = 1;
				break;
			case PRINTER_SIZE_72MM:
				code = 2;
				break;
			case PRINTER_SIZE_104MM:
				code = 3;
				break;
		}
		return code;
	}
}  /* End of enum */
