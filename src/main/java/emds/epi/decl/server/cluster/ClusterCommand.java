package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.PrincipalRemoteToken;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;

import java.io.Serializable;

/**
 * A command sent to the nodes of the cluster. It carries the principal of the thread that created
 * it, and the receiving node runs it as that principal.
 */
public abstract class ClusterCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private PrincipalRemoteToken principalToken;

    private boolean sentByServer;

    protected ClusterCommand() {
        UserPrincipal principal = SecurityContext.getCurrentPrincipal();
        if (principal != null) {
            principalToken = principal.getRemoteAuthToken();
            // only the server itself has no token to hand on
            sentByServer = principalToken == null;
        }
    }

    /**
     * Lets the current thread act as the principal that sent the command.
     */
    public void impersonateUser() throws EpiBaseException {
        if (principalToken != null) {
            SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
            SecurityContext.assignUserPrincipal(securityService.getUserPrincipal(principalToken));
        } else if (sentByServer) {
            SecurityContext.assignAndImpersonateServer();
        } else {
            SecurityContext.release();
        }
    }

    /**
     * @return true when the sender holds the shared global cluster lock while the command runs
     */
    public boolean needGlobalClusterLock() {
        return false;
    }

    /**
     * @return true to reach also the nodes that are neither active nor inactive
     */
    public boolean wantForcedCommunication() {
        return false;
    }
}
