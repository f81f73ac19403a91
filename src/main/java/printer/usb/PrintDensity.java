/*
 * Three print darkness levels, FADE, NORMAL and STRONG, names only.
 */
package printer.usb;

public enum PrintDensity {
    FADE,
    NORMAL,
    STRONG
}
