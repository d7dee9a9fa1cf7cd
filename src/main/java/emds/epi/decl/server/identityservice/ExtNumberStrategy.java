package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;

/**
 * A number strategy that counts on a connection the caller hands in.
 */
public interface ExtNumberStrategy extends IdentifierStrategy {

    long getExternalNextNumber(Connection connection, String category) throws EpiBaseException;

    long getCurrentValue(Connection connection, String category) throws EpiBaseException;
}
