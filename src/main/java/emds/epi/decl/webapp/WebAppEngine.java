package emds.epi.decl.webapp;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * Hosts web applications (war folders) on their own HTTP ports.
 */
public interface WebAppEngine {

    /**
     * @param useJavaLoadOrder true: the server's classes come before the application's
     */
    void registerWebApp(String pathToWar, String contextPath, boolean useJavaLoadOrder) throws EpiBaseException;

    void removeWebApp(String contextPath);

    /**
     * @return the URL of the application, https when asked for and served; null without a port
     */
    String getHttpPathToApp(String path, boolean wantSSL);

    List<String> getPathToApp(String path);
}
