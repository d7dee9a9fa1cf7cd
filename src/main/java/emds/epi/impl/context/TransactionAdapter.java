package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A transaction member whose hooks do nothing; subclasses override the ones they need. In close()
 * the protocol state tells how the context ended: 1 committed, 2 rolled back, 0 neither.
 */
public abstract class TransactionAdapter implements ContextTransactionMember {

    public static final int STATE_OPEN = 0;
    public static final int STATE_COMMITTED = 1;
    public static final int STATE_ROLLED_BACK = 2;

    private int protocollState = STATE_OPEN;

    public int getProtocollState() {
        return protocollState;
    }

    void setProtocollState(int protocollState) {
        this.protocollState = protocollState;
    }

    public int getTransactionType() {
        return 0;
    }

    public Object getContextObject() {
        return this;
    }

    public boolean hasGlobalVote() {
        return false;
    }

    public void voteCommit() throws EpiBaseException {
    }

    public void commit() throws EpiBaseException {
    }

    public void rollback() {
    }

    public void close() {
    }
}
