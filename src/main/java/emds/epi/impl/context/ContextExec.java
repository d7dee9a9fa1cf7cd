package emds.epi.impl.context;

/**
 * Work run inside a runtime context of its own.
 */
public interface ContextExec {

    void executeMethod() throws Exception;
}
