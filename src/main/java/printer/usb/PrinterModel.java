/*
 * Lists printer brands and maps each to a numeric code from 1 to 6, following declaration order.
 */
package printer.usb;

/**
 *	Printer brands
 */
public enum PrinterModel {

  	TVS_E_PRINTER,
  	EPSON_PRINTER,
  	STAR_PRINTER,
  	NGX_PRINTER,
	GENERIC_PRINTER,
	COINEL_PRINTER;


	/**
	 * All six constants have a case, so a non-null argument never returns the initial 0; a null
	 * argument makes the enum switch throw NullPointerException.
	 */
	public static int getModelCode(PrinterModel pModel){
		int code = 0;
		switch (pModel) {
			case TVS_E_PRINTER:
				code = 1;
				break;
			case EPSON_PRINTER:
				code = 2;
				break;
			case STAR_PRINTER:
				code = 3;
				break;
			case NGX_PRINTER:
				code = 4;
				break;
			case GENERIC_PRINTER:
				code = 5;
				break;
			case COINEL_PRINTER:
				code = 6;
		}
		return code;
	}
	
}  /* End of PrinterModel */
