package emds.util.type;

/**
 * The number types of alert variables.
 */
public enum PropertyTypes implements SimpleType {
    LONG, DOUBLE
}
