/*
 * Builds landscape environment entries from their definition elements. It picks the entry class
 * registered for the type in the orchestra model, or this generic class when none is registered.
 * It then fills in name, description, import source and the listed properties. The generic class
 * keeps its properties in an ordered list. Added values replace a property of the same name or are
 * appended.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An environment entry of a type without an entry class of its own: it keeps its properties as
 * they are given.
 */
public class EnvironmentEntryImpl extends EnvironmentEntry {

    /**
     * Property values in the order they were read or added. Names are matched with equals when a
     * property is set.
     */
    private List<LandscapeEntryValue> properties = new ArrayList<LandscapeEntryValue>();

    public EnvironmentEntryImpl(String processScenarioID, long id) {
        super(processScenarioID, id);
    }

    /**
     * Reads {@code <element type="EnvironmentEntry" id="n" name=".." entryType=".."
     * importSource="{scenario}EnvironmentEntry.n" useRuntimeLink="true"><property name=".."
     * value=".." description=".."/>...</element>} into an entry of the class its type names.
     */
    static EnvironmentEntry read(String processScenarioID, Element definition) throws EpiBaseException {
        // A type with no descriptor in the orchestra model falls back to this class.
        String type = definition.getAttribute("entryType");
        EntryDescriptor descriptor = OrchestraModelImpl.getInstance().lookupEnvironmentDescriptor(type);
        // The id attribute must be a number; otherwise NumberFormatException is thrown.
        long id = Long.parseLong(definition.getAttribute("id"));
        EnvironmentEntry entry;
        try {
            entry = descriptor == null ? new EnvironmentEntryImpl(processScenarioID, id)
                    : (EnvironmentEntry) descriptor.getOwningClassLoader().loadClass(descriptor.getEntryClass())
                            .getConstructor(String.class, Long.TYPE).newInstance(processScenarioID, id);
        } catch (ReflectiveOperationException e) {
            // Only reflection failures are turned into a configuration error. A class that is not
            // an EnvironmentEntry still fails the cast with ClassCastException.
            throw new ConfigurationException("The entry class of the landscape entry type " + type + " cannot be created", e);
        }
        entry.setName(definition.getAttribute("name"));
        // hasAttribute separates a missing description, which becomes null, from an empty one.
        entry.setDescription(definition.hasAttribute("description") ? definition.getAttribute("description") : null);
        entry.setEntryTypeName(type);
        // useRuntimeLink is read only when there is an import source; otherwise it is left as the
        // constructor set it.
        if (definition.hasAttribute("importSource")) {
            entry.setImportSource(ReferenceFactory.createReferenceFromQName(QName.valueOf(definition.getAttribute("importSource")),
                    EnvironmentEntry.class));
            entry.setUseRuntimeLink(Boolean.parseBoolean(definition.getAttribute("useRuntimeLink")));
        }
        List<LandscapeEntryValue> values = new ArrayList<LandscapeEntryValue>();
        // getElementsByTagName also finds property elements nested deeper than direct children.
        NodeList children = definition.getElementsByTagName("property");
        for (int i = 0; i < children.getLength(); i++) {
            Element value = (Element) children.item(i);
            // By the DOM rules, a missing name, value or description attribute yields an empty
            // string, not null.
            values.add(new LandscapeEntryValue(value.getAttribute("name"), value.getAttribute("value"),
                    value.getAttribute("description")));
        }
        entry.setProperties(values);
        return entry;
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        // The target must be an EnvironmentEntryImpl. It gets its own copy of the list, so later
        // changes on either side do not affect the other.
        super.copyState(target);
        ((EnvironmentEntryImpl) target).properties = new ArrayList<LandscapeEntryValue>(properties);
    }

    /**
     * The entry's address is just its name.
     */
    public String getAddressInfo() {
        return getName();
    }

    public void intAddProperties(List<LandscapeEntryValue> result) {
        result.addAll(properties);
    }

    /**
     * A value replaces the property of its name, or is added after the others.
     */
    public void intSetProperties(List<LandscapeEntryValue> values, int mode) {
        // The mode argument is not used. Each value is matched by a linear search on name. For
        // example, with properties [a, b], setting b replaces the second item and setting c
        // appends a third. If the input contains the same name twice, the later one wins.
        for (LandscapeEntryValue value : values) {
            int index = 0;
            while (index < properties.size() && !properties.get(index).getName().equals(value.getName())) {
                index++;
            }
            if (index < properties.size()) {
                properties.set(index, value);
            } else {
                properties.add(value);
            }
        }
    }
}
