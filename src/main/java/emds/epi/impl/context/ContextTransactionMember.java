package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Takes part in the two-phase end of a runtime context: every member votes, then all commit, or
 * all roll back; close always follows.
 */
public interface ContextTransactionMember {

    int getTransactionType();

    Object getContextObject();

    boolean hasGlobalVote();

    void voteCommit() throws EpiBaseException;

    void commit() throws EpiBaseException;

    void rollback();

    void close();
}
