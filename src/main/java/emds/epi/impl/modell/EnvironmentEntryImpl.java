package emds.epi.impl.modell;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@code <element type="EnvironmentEntry" entryType=".."><property name=".." value=".."
 * description=".."/>...</element>}.
 */
public class EnvironmentEntryImpl extends ScenarioElementImpl<EnvironmentEntry> implements EnvironmentEntry {

    private final List<LandscapeEntryValue> properties = new ArrayList<LandscapeEntryValue>();

    public EnvironmentEntryImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
        NodeList values = definition.getElementsByTagName("property");
        for (int i = 0; i < values.getLength(); i++) {
            Element value = (Element) values.item(i);
            properties.add(new LandscapeEntryValue(value.getAttribute("name"), value.getAttribute("value"),
                    value.getAttribute("description")));
        }
    }

    public String getEntryTypeName() {
        return attribute("entryType");
    }

    public Iterable<LandscapeEntryValue> getProperties() {
        return properties;
    }
}
