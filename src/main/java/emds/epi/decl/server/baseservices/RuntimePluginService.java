package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.WebPlugin;
import emds.epi.decl.util.Description;

import java.util.List;
import java.util.Map;

/**
 * The plug-ins of the monitor: web pages read from every config/monitor_plugin.xml, texts, and SOAP
 * services registered with the servlet engine.
 */
public interface RuntimePluginService extends Service {

    List<WebPlugin> getWebPlugins();

    Map<String, List<WebPlugin>> getWebPluginsByGroup();

    boolean registerWebPlugin(WebPlugin webPlugin);

    void registerDescription(String textIdentifier, Description description);

    void attachDescriptions(String lang, Map<String, String> context);

    void registerSOAPPlugin(Class<?> interfaceClass, Object serviceInstance, String pluginIdentifier, int authType)
            throws EpiBaseException;
}
