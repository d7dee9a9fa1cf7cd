/*
 * Loads the element-type catalogue once, when the class is initialised, and serves it from a
 * single instance. Landscape entry types are mapped to descriptors that use the server's class
 * loader. Channel types may instead get a loader that searches deployed scenarios. Lookups by type
 * name return null for unknown or null names. A resource that cannot be read is logged and leaves
 * the maps with whatever was read before the failure.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.OrchestraModel;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The element types the server knows, read from the class path resource
 * {@code config/orchestra_model.xml}: {@code <environmentEntry name=".." class=".."
 * connectionFactory=".." connectionFactoryXA=".."/>} per landscape entry type, the classes loaded
 * by the server's class loader; {@code <channelType name=".." adapter=".." inbound="true|false"
 * scenarioArchive="true|false" documentation=".."/>} per channel type, the adapter class loaded by the server's class
 * loader, or with scenarioArchive="true" from the archives of the deployed scenarios.
 */
public class OrchestraModelImpl implements OrchestraModel {

    static final String RESOURCE = "config/orchestra_model.xml";

    /**
     * Created eagerly, so the resource is read the first time the class is used.
     */
    private static final OrchestraModelImpl instance = new OrchestraModelImpl();

    /**
     * Concurrent maps, because reads can come from any thread. They are filled only by the
     * constructor.
     */
    private final Map<String, EntryDescriptor> entryTypes = new ConcurrentHashMap<String, EntryDescriptor>();

    private final Map<String, ChannelDescriptor> channelTypes = new ConcurrentHashMap<String, ChannelDescriptor>();

    private OrchestraModelImpl() {
        ClassLoader loader = OrchestraModelImpl.class.getClassLoader();
        // A missing resource gives a null stream, which makes the parse throw. That error is
        // caught below, leaving no types.
        try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
            Document model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList types = model.getElementsByTagName("environmentEntry");
            for (int i = 0; i < types.getLength(); i++) {
                Element type = (Element) types.item(i);
                // If two types share a name, the later one replaces the earlier.
                entryTypes.put(type.getAttribute("name"), new EntryDescriptor(type.getAttribute("name"),
                        type.getAttribute("class"), type.getAttribute("connectionFactory"),
                        type.hasAttribute("connectionFactoryXA") ? type.getAttribute("connectionFactoryXA") : null, loader));
            }
            types = model.getElementsByTagName("channelType");
            for (int i = 0; i < types.getLength(); i++) {
                Element type = (Element) types.item(i);
                channelTypes.put(type.getAttribute("name"), new ChannelDescriptor(type.getAttribute("name"),
                        type.getAttribute("adapter"), Boolean.parseBoolean(type.getAttribute("inbound")),
                        Boolean.parseBoolean(type.getAttribute("scenarioArchive")) ? new DeployedScenariosClassLoader(loader) : loader,
                        type.hasAttribute("documentation") ? type.getAttribute("documentation") : null));
            }
        } catch (Exception e) {
            // The exception is logged instead of thrown, so construction always succeeds. Types
            // added before the error remain.
            Logger.getLogger("emds.runtime").log(Level.SEVERE, "The element types of " + RESOURCE + " cannot be read", e);
        }
    }

    public static OrchestraModel getInstance() {
        return instance;
    }

    public EntryDescriptor lookupEnvironmentDescriptor(String typeName) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        return typeName == null ? null : entryTypes.get(typeName);
    }

    public ChannelDescriptor lookupChannelType(String typeName) {
        return typeName == null ? null : channelTypes.get(typeName);
    }
}
