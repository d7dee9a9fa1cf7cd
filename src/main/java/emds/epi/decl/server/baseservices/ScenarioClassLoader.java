package emds.epi.decl.server.baseservices;

/**
 * The class loader of a scenario's archives and classes.
 */
public interface ScenarioClassLoader {
}
