package emds.epi.decl.http;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.servlet.http.HttpServlet;

/**
 * The server's HTTP engine (service "ServletEngine"), which hosts the inbound processors.
 */
public interface ServletEngine {

    /**
     * @return the path of the processor below the server root, such as /Orchestra/default/content
     */
    String getPath(HttpInboundProcessor processor);

    /**
     * @return the URLs the processor is reached under
     */
    List<String> getContextPath(HttpInboundProcessor processor);

    void registerProcessor(HttpInboundProcessor processor, HTTP_OPERATION... httpOps) throws EpiBaseException;

    void unRegisterProcessor(HttpInboundProcessor processor);

    void registerServlet(HttpServlet servlet, ServletConfiguration config) throws EpiBaseException;

    void unRegisterServlet(ServletConfiguration config);

    /**
     * Serves the object over SOAP with the operations of the interface (or class).
     *
     * @param authType 0 none, 1 BASIC, 2 DIGEST, 3 CLIENT_CERT
     */
    void registerWebServicePlugin(Class<?> interfaceClass, Object serviceInstance, String pluginIdentifier,
            int authType) throws EpiBaseException;
}
