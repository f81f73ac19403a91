package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import common.base.util.log.Logger;

import java.io.File;
import java.util.Arrays;

/** Renders the pages of a PDF for thermal printers.
 *  1. A page is scaled to printer pixels, i.e. a page of
 *  width 72mm is rendered as 576 px width
 *  2. After rendering, the blank top, bottom, left and right
 *  sections around the content are trimmed
 *  3. This reduces the size of the image to be send to the printer
 *  so that no blank paper is printed
 * */

public class PdfRenderer2 {

	private String filePath;
	private PdfRenderer pdfRenderer;
	private PdfRenderer.Page currentPage;
	private ParcelFileDescriptor fileDescriptor;
	/** 0 when opened, 1 no path, 2 empty path, 3 missing file,
	 * 4 renderer could not be opened */
	private int errorCode = 0;
	private int pageCount = 0;

	/** This sets the width of the pages for printing, 
	 * default will be 1 for 72mm mode
	*/
	private int dpiMode = 1;

	/**
	 * Only a path that passes all three checks opens the renderer. The renderer then stays open
	 * until close().
	 */
	public PdfRenderer2(Context context, String filePath) {
		Logger.trace();
		if (filePath == null) {
			errorCode = 1;
		} else if (filePath.isEmpty()) {
			errorCode = 2;
		} else if (!new File(filePath).exists()) {
			errorCode = 3;
		} else {
			this.filePath = filePath;
			loadPageCount();
		}
	}
	
	public int getPageCount() {
		return pageCount;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Trims fully transparent rows and columns. Returns null when the computed size is not
	 * positive or larger than the source.
	 */
	private static Bitmap cropToContent(Bitmap srcBmp, boolean enforceWidth) {
		int h = srcBmp.getHeight();
		int w = srcBmp.getWidth();
		int top = 0, bottom = h - 1, left = 0, right = w - 1;
		int[] emptyRow = new int[w];
		int[] tempRow = new int[w];
		Arrays.fill(emptyRow, Color.TRANSPARENT);
		// check for blank top rows
		for (int t = 0; t < h; t++) {
			srcBmp.getPixels(tempRow, 0, w, 0, t, w, 1);
			if (!Arrays.equals(emptyRow, tempRow)) {
				top = t;
				break;
			}
		}

		// check for blank bottom rows
		for (int b = h - 1; b > top; b--) {
			srcBmp.getPixels(tempRow, 0, w, 0, b, w, 1);
			if (!Arrays.equals(emptyRow, tempRow)) {
				bottom = b;
				break;
			}
		}

		// here we check for transparent columns of pixels from left
		// and right
		int[] emptyCol = new int[h];
		int[] tempCol = new int[h];
		Arrays.fill(emptyCol, Color.TRANSPARENT);
		// left
		for (int l = 0; l < w; l++) {
			srcBmp.getPixels(tempCol, 0, 1, l, 0, 1, h);
			if (!Arrays.equals(emptyCol, tempCol)) {
				left = l;
				break;
			}
		}

		// check for blank column from the right-hand for reducing width
		for (int r = w - 1; r > left; r--) {
			srcBmp.getPixels(tempCol, 0, 1, r, 0, 1, h);
			if (!Arrays.equals(emptyCol, tempCol)) {
				right = r;
				break;
			}
		}

		int newHeight = bottom - top + 1;
		int newWidth = right - left + 1;
		Logger.log("w : " + w + ", new w : " + newWidth + ", h : " + h
				+ ", left : " + left + ", right : " + right);
		if (newWidth <= 0 || newWidth > w || newHeight > h || newHeight <= 0) {
			Logger.log("returning null h : " + newHeight + ", height : "
					+ h);
			Logger.log("returning null w : " + newWidth + ", width : "
					+ w);
			return null;
		}
		Logger.log("w : " + w + ", new w : " + newWidth + ", h : " + h
				+ ", left : " + left + ", right : " + right);
		Bitmap trimmedBitmap = Bitmap.createBitmap(srcBmp, left, top,
				newWidth, newHeight);
		// Trimmed widths 351–550 become 384, 551–800 become 576, and above 800 become 832. For
		// example, 700 becomes 576 and the rightmost 124 px are cut off. A narrower width is
		// padded with white. RGB_565 has no alpha, so transparent areas turn white, which is why
		// the later trims compare against white.
		if (enforceWidth) {
			// snap the width to a standard printer width
			if (newWidth > 800) {
				newWidth = 832;
			} else if (newWidth > 550) {
				newWidth = 576;
			} else if (newWidth > 350) {
				newWidth = 384;
			}
			Logger.log("w : " + w + ", new w : " + newWidth + ", h : " + h
					+ ", left : " + left + ", right : " + right);
			Bitmap bmp = Bitmap.createBitmap(newWidth, newHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp);
			bmp.eraseColor(Color.WHITE);
			canvas.drawBitmap(trimmedBitmap, 0, 0, null);
			return bmp;
		}
		return trimmedBitmap;
	}

	// trim white rows from the top and bottom of the image
	private static Bitmap trimVertical(Bitmap bitmap) {
		Logger.trace();
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();
		int top = 0, bottom = h;
		int[] emptyRow = new int[w];
		int[] tempRow = new int[w];
		Arrays.fill(emptyRow, Color.WHITE);
		for (int t = 0; t < h; t++) {
			bitmap.getPixels(tempRow, 0, w, 0, t, w, 1);
			if (!Arrays.equals(emptyRow, tempRow)) {
				top = t;
				Logger.log("Breaking Top : " + t);
				break;
			}
		}
		for (int b = h - 1; b > top; b--) {
			bitmap.getPixels(tempRow, 0, w, 0, b, w, 1);
			if (!Arrays.equals(emptyRow, tempRow)) {
				bottom = b;
				break;
			}
		}
		// The bottom row is included. For an all-white bitmap, top stays 0 and bottom stays h, so
		// the height is h + 1 and null is returned.
		int newHeight = bottom - top + 1;
		Logger.log("w : " + w + ", h : " + h + ", new height : " + newHeight
				+ " top : " + top + ", bottom : " + bottom);
		if (newHeight > h || newHeight <= 0) {
			Logger.log("returning null h : " + newHeight + ", height : "
					+ h);
			return null;
		}
		return Bitmap.createBitmap(bitmap, 0, top, w, newHeight);
	}

	// trim the image horizontally
	private static Bitmap trimHorizontal(Bitmap bitmap) {
		Logger.trace();
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();
		int left = 0, right = w;
		int[] emptyCol = new int[h];
		int[] tempCol = new int[h];
		Arrays.fill(emptyCol, Color.WHITE);
		// left
		for (int l = 0; l < w; l++) {
			bitmap.getPixels(tempCol, 0, 1, l, 0, 1, h);
			if (!Arrays.equals(emptyCol, tempCol)) {
				left = l;
				break;
			}
		}
		// check for blank column from the right-hand for reducing width
		for (int r = w - 1; r > left; r--) {
			bitmap.getPixels(tempCol, 0, 1, r, 0, 1, h);
			if (!Arrays.equals(emptyCol, tempCol)) {
				right = r;
				break;
			}
		}
		// For an all-white bitmap, left is 0 and right is w, giving w + 1, so null is returned.
		int newWidth = right - left + 1;
		Logger.log("w : " + w + ", new w : " + newWidth + ", h : " + h
				+ ", left : " + left + ", right : " + right);
		if (newWidth <= 0 || newWidth > w) {
			Logger.log("returning null w : " + newWidth + ", width : "
					+ w);
			return null;
		}

		return Bitmap.createBitmap(bitmap, left, 0, newWidth, h);
	}

	/**
	 * The page is closed before the renderer and the renderer before the descriptor, since
	 * PdfRenderer cannot be closed while a page is open.
	 */
	private void closeRenderer() {
		Logger.trace();
		try {
			if (null != currentPage) {
				currentPage.close();
				currentPage = null;
			}
			if (null != pdfRenderer) {
				pdfRenderer.close();
				pdfRenderer = null;
			}
			if (null != fileDescriptor) {
				fileDescriptor.close();
				fileDescriptor = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadPageCount() {
		Logger.trace();
		if (errorCode != 0) {
			return;
		}
		if (openRenderer()) {
			pageCount = pdfRenderer.getPageCount();
		} else {
			errorCode = 4;
		}
	}

	private boolean openRenderer() {
		Logger.trace();
		File file = new File(filePath);
		try {
			fileDescriptor = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY);

			if (null != fileDescriptor) {
				pdfRenderer = new PdfRenderer(fileDescriptor);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.log("openRenderer fails");
			return false;
		}
		Logger.log("openRenderer ok");
		return true;
	}

	public Bitmap renderPage(int pageNo) {

		// Requires errorCode 0, otherwise pdfRenderer is null. Page numbers at or above the count
		// return null.
		if (pdfRenderer.getPageCount() <= pageNo) {
			return null;
		}

		// PdfRenderer allows only one open page at a time.
		if (null != currentPage) {
			currentPage.close();
		}

		currentPage = pdfRenderer.openPage(pageNo);

		Logger.log("Page Width in pt: " + currentPage.getWidth());
		Logger.log("Page Height pt : " + currentPage.getHeight());

		double pointsToPx = 1.0;

		Logger.log("iPrint Dpi : " + dpiMode);
		// 2.823529412 is 576/204, so a 204 pt (72mm) wide page becomes 576 px. An 842 pt height
		// becomes 2377 px after truncation.
		if (dpiMode == 1) {
			pointsToPx = 2.823529412;
		}
		/* Conversion from PDF points to printer pixels:
		 * a 72mm (204pt) wide page is rendered as 576px
		 */
		int width = (int) (currentPage.getWidth() * pointsToPx);
		int height = (int) (currentPage.getHeight() * pointsToPx);

		Logger.log("Page Width in px: " + width);
		Logger.log("Page Height px : " + height);

		Bitmap source = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		// The bitmap starts transparent and rendering does not fill the background, so blank areas
		// stay transparent for cropToContent.
		currentPage.render(source, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

		Logger.log("0 page image W : " + source.getWidth() + " ; " + "h : " + source.getHeight());

		Logger.log("0 page image W : " + source.getWidth() + " ; " + "h : " + source.getHeight());

		source = cropToContent(source, true);
		if (source != null) {
			Logger.log("1 page image W : " + source.getWidth() + " ; "
					+ "h : " + source.getHeight());
			source = trimVertical(source);
		}

		// a blank page leaves nothing to print
		if (source == null) {
			currentPage.close();
			currentPage = null;
			return null;
		}

		Logger.log("2 page image W : " + source.getWidth() + " ; "
				+ "h : " + source.getHeight());
		// trimHorizontal may return null, which is returned as is.
		source = PdfRenderer2.trimHorizontal(source);

		// The page is closed on every return path, so no page stays open between calls.
		currentPage.close();
		currentPage = null;
		return source;
	}

	/**
	 * Releases the page, renderer and file descriptor. Call it once rendering is done.
	 */
	public void close() {
		Logger.trace();
		closeRenderer();
	}



}
