package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates, once per runtime context, the object that {@link RuntimeContext#getContextObject(Class)}
 * returns for its class type, and is told how that context ends.
 */
public interface ContextVariableHandler {

    ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) throws EpiBaseException;

    void onContextClose(Object contextObject);

    void onContextCommit(Object contextObject) throws EpiBaseException;

    void onContextRollback(Object contextObject);

    Class<?> getClassType();
}
