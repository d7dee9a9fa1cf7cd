package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A way to make identifiers, per category.
 */
public interface IdentifierStrategy {

    String getStrategyName();

    /**
     * @return whether the identifiers are unique across all nodes and restarts
     */
    boolean isGlobalUnique();

    long getLongIdentifier(String category) throws EpiBaseException;

    String getStringIdentifier(String category, String prefix) throws EpiBaseException;

    long getCurrentLongIdentifier(String category) throws EpiBaseException;
}
