package emds.epi.decl.server.landscape.data;

/**
 * A landscape entry type as the administration lists it.
 */
public class EntryTypes {
}
