package emds.epi.impl.modell;

import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.OrchestraModel;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The element types the server knows, read from the class path resource
 * {@code config/orchestra_model.xml}: {@code <environmentEntry name=".." class=".."
 * connectionFactory=".." connectionFactoryXA=".."/>} per landscape entry type, the classes loaded
 * by the server's class loader.
 */
public class OrchestraModelImpl implements OrchestraModel {

    static final String RESOURCE = "config/orchestra_model.xml";

    private static final OrchestraModelImpl instance = new OrchestraModelImpl();

    private final Map<String, EntryDescriptor> entryTypes = new ConcurrentHashMap<String, EntryDescriptor>();

    private OrchestraModelImpl() {
        ClassLoader loader = OrchestraModelImpl.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
            NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("environmentEntry");
            for (int i = 0; i < types.getLength(); i++) {
                Element type = (Element) types.item(i);
                entryTypes.put(type.getAttribute("name"), new EntryDescriptor(type.getAttribute("name"),
                        type.getAttribute("class"), type.getAttribute("connectionFactory"),
                        type.hasAttribute("connectionFactoryXA") ? type.getAttribute("connectionFactoryXA") : null, loader));
            }
        } catch (Exception e) {
            Logger.getLogger("emds.runtime").log(Level.SEVERE, "The element types of " + RESOURCE + " cannot be read", e);
        }
    }

    public static OrchestraModel getInstance() {
        return instance;
    }

    public EntryDescriptor lookupEnvironmentDescriptor(String typeName) {
        return typeName == null ? null : entryTypes.get(typeName);
    }
}
