package emds.epi.decl.modell;

/**
 * The types the server knows for the elements of its scenarios.
 */
public interface OrchestraModel {

    /**
     * @return the landscape entry type, null when none has the name
     */
    EntryDescriptor lookupEnvironmentDescriptor(String typeName);

    /**
     * @return the channel type, null when none has the name
     */
    ChannelDescriptor lookupChannelType(String typeName);
}
