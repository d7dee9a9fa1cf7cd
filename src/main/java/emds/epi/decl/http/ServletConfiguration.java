package emds.epi.decl.http;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;

import java.util.Set;

/**
 * A servlet registered with the {@link ServletEngine} at its own base path.
 */
public interface ServletConfiguration {

    String getUniqueServletName();

    String getDisplayName();

    String getBasePath();

    Iterable<String> getPathSpecs();

    /**
     * @return the class names of the servlet filters
     */
    Iterable<String> getFilters();

    /**
     * @return 0 none, 1 BASIC, 2 DIGEST, 3 CLIENT_CERT
     */
    int getAuthMethod();

    Set<NamedReference<Role>> getRoles();

    /**
     * @return the scenario element that owns the servlet; its scenario holds the credentials
     */
    Reference<? extends ScenarioElement> getReference();

    boolean isAllowAnonymousAccess();

    NamedReference<Credential> getTrustedSigner();

    boolean checkSignersAgainstTrustStore();

    boolean checkCertificateChain();

    boolean checkCertificateValidity();
}
