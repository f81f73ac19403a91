/*
 * Four character scaling choices: normal, doubled width, doubled height, or both.
 */
package printer.usb;

public enum CharSize {
    NORMAL,
    DOUBLE_WIDTH,
    DOUBLE_HEIGHT,
    DOUBLE_WIDTH_HEIGHT
}
