package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Work that a cluster command leaves to the master node, with hooks around the rollback of its
 * context.
 */
public abstract class MasterCallback {

    public abstract void beforeContextRollback(Exception ex) throws EpiBaseException;

    public abstract void afterContextRollback(Exception ex) throws EpiBaseException;

    public abstract void executeMaster() throws EpiBaseException;
}
