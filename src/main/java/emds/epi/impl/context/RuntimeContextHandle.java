package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * The creator's grip on a runtime context: commit or roll back, then always close. A handle that
 * joined an active context leaves the commit and the close to the outermost handle; its rollback
 * rolls back the whole context.
 */
public class RuntimeContextHandle {

    private final RuntimeContext context;
    private final boolean joined;

    RuntimeContextHandle(RuntimeContext context, boolean joined) {
        this.context = context;
        this.joined = joined;
    }

    public void commit() throws EpiBaseException {
        if (!joined) {
            context.commit();
        }
    }

    public void rollback() {
        context.rollback();
    }

    public void close() {
        if (!joined) {
            context.close();
        }
    }
}
