/*
 * Builds the path string of a named file inside the app's external files directory.
 */
package app.pdf;

import android.content.Context;

public class StorageUtils {

	public static String getExternalFilePath(Context context,
			String directory, String filename) {
		return context.getExternalFilesDir(directory).getAbsolutePath()
				+ "/" + filename;
	}

}
