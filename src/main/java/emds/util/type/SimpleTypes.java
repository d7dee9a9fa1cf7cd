package emds.util.type;

/**
 * The simple value types of alert variables.
 */
public enum SimpleTypes implements SimpleType {
    BOOLEAN, DATETIME
}
