package emds.epi.decl.modell.security;

import java.io.Serializable;

/**
 * Authentication data of a credential of one {@link AuthenticationType}.
 */
public abstract class Authentication implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the name of the authentication type
     */
    public abstract String getAuthType();
}
