/*
 * Holds a principal's credential reference, fixed at construction and exposed only through a
 * getter; serialVersionUID pins the version of its serialized form.
 */
package emds.epi.impl.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.security.PrincipalRemoteToken;

public class OrchestraPrincipalRemoteToken implements PrincipalRemoteToken {
    private static final long serialVersionUID = 1L;
    private NamedReference<Credential> userIdentifier;
    
    public OrchestraPrincipalRemoteToken(NamedReference<Credential> userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public NamedReference<Credential> getUserIdentifier() {
        return userIdentifier;
    }

}
