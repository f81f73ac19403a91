package printer.model;

/**
 * Configurable Print Width
 */
public enum PrintWidth {
    // 48mm
    PRINT_WIDTH_48MM,
    // 72mm
    PRINT_WIDTH_72MM,
    // 104mm
    PRINT_WIDTH_104MM
}
