package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;

/**
 * Gives the connections of an installed landscape entry. Each implementation has a public
 * constructor taking the entry.
 */
public interface ConnectionFactory {

    EnvironmentEntry getEntry();
}
