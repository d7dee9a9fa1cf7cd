package emds.epi.decl.server.baseservices;

/**
 * The server's parameters, by their full name such as "runtime.nodeid".
 */
public interface MasterdataService extends Service {

    /**
     * @return the value, null when the parameter is not set
     */
    String getParameterValue(String name);
}
