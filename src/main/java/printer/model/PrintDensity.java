package printer.model;

/**
 * Constants run from lightest (FADE) to darkest (STRONG) output.
 */
public enum PrintDensity {
    // Light print
    FADE,
    // Normal print
    NORMAL,
    // Dark print
    STRONG,
}
