/*
 * Plugs per-context lock bookkeeping into the runtime context. Each new context gets a fresh
 * LockServiceContextImpl, registered under the LockingRequisition type. When the context closes,
 * every lock it gathered is handed back. Commit and rollback leave the locks alone, so locks
 * outlast a transaction and are held until the context ends.
 */
package emds.epi.impl.locking;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.ContextVariableHandler;
import emds.epi.impl.context.RuntimeContext;

/**
 * This is the factory class for the locking service modul.<br>
 */
public class LockServiceContext implements ContextVariableHandler {

    public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) throws EpiBaseException {
        return new LockServiceContextImpl();
    }

    public void onContextClose(Object objToRelease) {
        LockServiceContextImpl lockServiceContextImpl = (LockServiceContextImpl) objToRelease;
        lockServiceContextImpl.releaseAllContextLocks();

    }

    public void onContextCommit(Object objToRelease) throws EpiBaseException {
        // do nothing
    }

    public void onContextRollback(Object objToRelease) {

        // do nothing
    }

    public Class<?> getClassType() {
        return LockingRequisition.class;
    }
}
