package common.base.util.log;

import android.util.Log;

/**
 * The app's one logger. Messages go to logcat under one tag, and only while logging is enabled;
 * errors are always logged.
 */
public class Logger {

    private static final String TAG = "EscPosPrint";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Logs the class and method that called it.
     */
    public static void trace() {
        if (enabled) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    public static void log(Object message) {
        if (enabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void logError(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public static void logSeparator() {
        log("----------------------------------------");
    }

    /**
     * Two hex digits a byte, separated by spaces: {0x1B, 0x40} gives "1B 40".
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
