package emds.epi.impl.landscapedirectory;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.ConnectionFactory;

/**
 * The factory of an entry type that holds only values, such as user credentials: it gives the
 * entry.
 */
public class EntryConnectionFactory implements ConnectionFactory {

    private final EnvironmentEntry entry;

    public EntryConnectionFactory(EnvironmentEntry entry) {
        this.entry = entry;
    }

    public EnvironmentEntry getEntry() {
        return entry;
    }
}
