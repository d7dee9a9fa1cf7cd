package emds.util.type;

/**
 * A simple value type, such as the type of an alert variable.
 */
public interface SimpleType {
}
