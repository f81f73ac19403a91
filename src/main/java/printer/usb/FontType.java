/*
 * Two font choices, FONT_A and FONT_B, with no behaviour.
 */
package printer.usb;

public enum FontType {
    FONT_A,
    FONT_B
}
