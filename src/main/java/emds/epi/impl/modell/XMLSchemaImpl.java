/*
 * Holds the schema bytes of an XMLSchema scenario element, read once in the constructor through
 * the inherited file helper from the definition's "file" attribute and the archive;
 * getContentBytes returns that same array on every call.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.XMLSchema;

import org.w3c.dom.Element;

/**
 * {@code <element type="XMLSchema" file=".."/>}.
 */
public class XMLSchemaImpl extends ScenarioElementImpl<XMLSchema> implements XMLSchema {

    private final byte[] content;

    public XMLSchemaImpl(String processScenarioID, Element definition, ZipContainer archive) throws ConfigurationException {
        super(processScenarioID, definition);
        content = file(definition, "file", archive);
    }

    public byte[] getContentBytes() {
        return content;
    }
}
