/*
 * Collects web plugin entries from every config/monitor_plugin.xml found on the classpath and
 * groups them by their group attribute. It also keeps language-dependent descriptions that
 * attachDescriptions copies into a caller's map. SOAP plugins are not stored here; they are passed
 * on to the ServletEngine service from the ServiceRegistry. loadConfiguration must run before
 * getWebPlugins returns the configured entries.
 */
package emds.epi.impl.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.monitor.WebPlugin;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimePluginService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.util.Description;
import emds.epi.impl.util.XMLHelper;
import emds.util.ClasspathResourceFinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RuntimePluginServiceImpl implements RuntimePluginService {

	private static Logger logger = Logger.getLogger("emds.runtime");
	
	/**
	 * Group name to plugins in the order they were added. Both loading and registerWebPlugin write
	 * to this plain HashMap.
	 */
	final Map<String, List<WebPlugin>> pluginPerGroup = new HashMap<String, List<WebPlugin>>();
	/**
	 * Text identifier to description; a later registration under the same identifier replaces the
	 * earlier one.
	 */
	final Map<String, Description> descriptions = new ConcurrentHashMap<String, Description>();
	
	
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// The hook runs once per matching resource. A file that fails to parse is logged and
		// skipped, so the remaining files still load.
		ClasspathResourceFinder.findRessources("config/monitor_plugin.xml",new ClasspathResourceFinder.RessourceHook() {
			
			public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
				try {
					loadWebServicePlugin(resourceURL, input, pluginPerGroup);
				} catch (Exception e) {
					logger.log(Level.SEVERE,"failed load webservice plugin",e);
				}
			}
		});
		
	}
	
	private void loadWebServicePlugin(URL resourceURL, InputStream input, Map<String, List<WebPlugin>> result) throws SAXException, IOException {
		Document doc = XMLHelper.getDocumentBuilder().parse(input);
		// Only direct children named webplugin of the root element are read.
		for (Element pluginElement = XMLHelper.getFirstChildElement(doc.getDocumentElement(), "webplugin"); pluginElement != null; pluginElement = XMLHelper.getNextSiblingElement(pluginElement, "webplugin")) {
			WebPlugin plugin = new WebPlugin();
			plugin.setDisplayName(pluginElement.getAttribute("displayname"));
			plugin.setPluginId(pluginElement.getAttribute("pluginId"));
			plugin.setUrl(pluginElement.getAttribute("url"));
			plugin.setGroup(pluginElement.getAttribute("group"));
			// DOM returns an empty string for a missing attribute, so an absent ignore attribute
			// gives false rather than an exception.
			plugin.setIgnorePlugin(pluginElement.getAttribute("ignore").equalsIgnoreCase("TRUE"));
			intAppendWebPlugin(plugin, result);
		};
		

	}

	
	public List<WebPlugin> getWebPlugins() {
		List<WebPlugin> result = new ArrayList<WebPlugin>();
		for (Map.Entry<String, List<WebPlugin>> entry : pluginPerGroup.entrySet()) {
			result.addAll(entry.getValue());
		}
		return result;
	}

	private void intAppendWebPlugin(WebPlugin plugin, Map<String, List<WebPlugin>> result) {
		if(!result.containsKey(plugin.getGroup())) {
			// Creates the group's list on first use; a null group value is stored under the null
			// key.
			result.put(plugin.getGroup(), new ArrayList<>());
		}
		result.get(plugin.getGroup()).add(plugin);
	}

	
	public boolean registerWebPlugin(WebPlugin webPlugin) {
		intAppendWebPlugin(webPlugin, pluginPerGroup);
		// Returns false whether or not the plugin was added.
		return false;
	}

	public Map<String, List<WebPlugin>> getWebPluginsByGroup() {
		Map<String, List<WebPlugin>> result = new HashMap<String, List<WebPlugin>>();
		// The map is new, but its lists are the same objects held internally, so changes to a list
		// are visible in both.
		result.putAll(pluginPerGroup);
		return result;
	}

	public void registerDescription(String textIdentifier, Description description) {
		if(description==null) {
			// ignore null
			return;
		}
		descriptions.put(textIdentifier, description);
	}

	public void attachDescriptions(String lang, Map<String, String> context) {
		
		for (Map.Entry<String, Description> entry : descriptions.entrySet()) {
			// Descriptions with no text for the language are skipped, so keys already in the
			// context stay unchanged.
			String value = entry.getValue().getDescription(lang);
			if(value!=null) {
				context.put(entry.getKey(), value);
			}			
		}		
	}

	public void registerSOAPPlugin(Class<?> interfaceClass, Object serviceInstance, String pluginIdentifier, int authType) throws EpiBaseException {
		// The engine is fetched on every call, and registration itself happens in the
		// ServletEngine.
		ServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine",ServletEngine.class);
		servletEngine.registerWebServicePlugin(interfaceClass, serviceInstance, pluginIdentifier, authType);
		
	}

	public void releaseService() {
		// nothing to do here
	}

}
