package emds.epi.decl.server.baseservices;

/**
 * An object created from the configuration; it reads its own element once after construction.
 */
public interface ConfigurableObject {

    void loadConfiguration(ConfigurationElement configurationElement) throws Exception;
}
