package emds.mapping.data;

/**
 * A node of structured data.
 */
public interface StructuredNode {
}
