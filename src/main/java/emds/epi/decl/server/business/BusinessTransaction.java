package emds.epi.decl.server.business;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;

/**
 * Guards against running the same business transaction twice for an owner of a scenario.
 */
public interface BusinessTransaction extends Service {

    boolean isExisting(Reference<?> owner, String transactionIdentifier) throws EpiBaseException;

    TransactionState checkBusinessTransaction(Reference<?> owner, String transactionIdentifier) throws EpiBaseException;

    void undoBusinesTransaction(Reference<?> owner, String transactionIdentifier) throws EpiBaseException;
}
