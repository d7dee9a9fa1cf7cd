package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * The creator's grip on a runtime context: commit or roll back, then always close.
 */
public class RuntimeContextHandle {

    private final RuntimeContext context;

    RuntimeContextHandle(RuntimeContext context) {
        this.context = context;
    }

    public void commit() throws EpiBaseException {
        context.commit();
    }

    public void rollback() {
        context.rollback();
    }

    public void close() {
        context.close();
    }
}
