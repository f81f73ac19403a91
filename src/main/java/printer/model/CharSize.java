package printer.model;

/**
 * Width and height doubling are independent; DOUBLE_WIDTH_HEIGHT sets both.
 */
public enum CharSize {
    // Normal size
    NORMAL,
    // Double Size Width
    DOUBLE_WIDTH,
    // Double height
    DOUBLE_HEIGHT,
    // Double width and height
    DOUBLE_WIDTH_HEIGHT
}
