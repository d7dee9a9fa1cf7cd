package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;

/**
 * Stores and checks the authentication data of one {@link AuthenticationType}.
 */
public interface AuthenticatorHandler {

    AuthenticationType getCredentialType();

    /**
     * @return whether another credential of the scenario already uses this data
     */
    boolean checkForDuplicate(Credential credential, Authentication credentialData) throws EpiBaseException;

    /**
     * @return the credential that the data (login name, certificate) identifies, null when none
     */
    NamedReference<Credential> findIdentifierByCredential(String scenarioIdentifier, Object credential)
            throws EpiBaseException;

    boolean authenticate(NamedReference<Credential> credential, Object data) throws EpiBaseException;

    void onDeploy(NamedReference<Credential> credential, Authentication authenticationData) throws EpiBaseException;

    void onUnDeploy(String scenarioIdentifier) throws EpiBaseException;

    Authentication getUserData(NamedReference<Credential> credential) throws EpiBaseException;

    boolean hasUserData(NamedReference<Credential> credential) throws EpiBaseException;

    void remove(NamedReference<Credential> credential) throws EpiBaseException;

    void save(NamedReference<Credential> credential, Authentication data) throws EpiBaseException;
}
