package emds.epi.decl.server.security;

import java.io.Serializable;

/**
 * Stands for a principal when a call is handed to another node.
 */
public interface PrincipalRemoteToken extends Serializable {
}
