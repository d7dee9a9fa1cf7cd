package emds.epi.decl.server.baseservices;

/**
 * A service of the server, registered in the {@link ServiceRegistry}.
 */
public interface Service extends ConfigurableObject {

    void releaseService();
}
