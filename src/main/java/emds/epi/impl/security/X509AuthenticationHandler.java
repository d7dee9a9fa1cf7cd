package emds.epi.impl.security;

import emds.epi.decl.server.security.AuthenticatorHandler;

/**
 * An authenticator handler for X.509 client certificates.
 */
public interface X509AuthenticationHandler extends AuthenticatorHandler {
}
