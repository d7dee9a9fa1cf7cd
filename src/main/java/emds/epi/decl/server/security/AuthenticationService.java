package emds.epi.decl.server.security;

import emds.epi.decl.server.baseservices.Service;

/**
 * A directory that checks login name and password (optional service "AuthenticationService").
 */
public interface AuthenticationService extends Service {

    boolean authenticate(String user, String password);
}
