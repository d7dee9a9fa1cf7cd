/*
 * A TransientClusterCommand that adds nothing; subclasses supply serveMethod and
 * wantExceptionOnMissingNode.
 */
package emds.epi.decl.server.cluster;

import java.io.Serializable;

/**
 * The plain cluster command.
 */
public abstract class BaseCommand<T extends Serializable> extends TransientClusterCommand<T> {

    private static final long serialVersionUID = 1L;
}
