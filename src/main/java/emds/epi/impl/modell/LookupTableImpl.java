/*
 * Reads a lookup table's settings from its definition element. The mode selects where values come
 * from: inline entries, a file, or a database table. Only the getters for that mode's attributes
 * are meaningful, and each value is read from the element on every call.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.LookupElement;
import emds.epi.decl.modell.LookupTable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * {@code <element type="LookupTable" mode="0|2|3" defaultValue="..">}: mode 0 holds
 * {@code <entry key=".." value=".."/>}, mode 2 reads {@code file=".." reload="true|false"}, mode 3
 * reads {@code table=".." keyColumn=".." valueColumn=".."}.
 */
public class LookupTableImpl extends ScenarioElementImpl<LookupTable> implements LookupTable {

    public LookupTableImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
    }

    public int getMode() {
        String mode = attribute("mode");
        // Without a mode attribute the table counts as internal. A value that is not a number
        // throws NumberFormatException.
        return mode == null ? MODE_INTERNAL : Integer.parseInt(mode);
    }

    public String getModeAsString() {
        // Unknown modes fall back to their number as text. For example, mode 5 gives "5".
        switch (getMode()) {
        case MODE_INTERNAL:
            return "internal";
        case MODE_FILE:
            return "file";
        case MODE_DATABASE:
            return "database";
        default:
            return String.valueOf(getMode());
        }
    }

    public String getDefaultValue() {
        return attribute("defaultValue");
    }

    /**
     * A new list is built on every call, so changes to it do not affect the definition. Entries
     * keep their document order.
     */
    public List<LookupElement> getInternalLookup() {
        List<LookupElement> lookup = new ArrayList<LookupElement>();
        for (Element entry : children("entry")) {
            lookup.add(new LookupElement(entry.getAttribute("key"), entry.getAttribute("value")));
        }
        return lookup;
    }

    public String getTableName() {
        return attribute("table");
    }

    public String getKeyColumn() {
        return attribute("keyColumn");
    }

    public String getValueColumn() {
        return attribute("valueColumn");
    }

    public String getFileName() {
        return attribute("file");
    }

    public boolean isReloadDynamically() {
        // Whether the file is reloaded depends on the reload flag.
        return flag("reload");
    }
}
