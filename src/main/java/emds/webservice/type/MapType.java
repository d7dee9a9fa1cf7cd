/*
 * Writes a map as entry elements, each holding a key and a value. Both are written by types fixed
 * when TypeAnalyzer analysed the map's declared entry types.
 */
package emds.webservice.type;

import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.XMLTypes;

import java.util.Map;

/**
 * A map: one element "entry" per entry, holding the elements "key" and "value"; a null key or value
 * is left out.
 */
public class MapType implements WSType {

    private final WSType keyType;
    private final WSType valueType;

    MapType(WSType keyType, WSType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public void writeObject(DOMEmitter emitter, Object value) throws Exception {
        // Entries come in the map's own iteration order; a value that is not a Map throws
        // ClassCastException.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            emitter.createElement(XMLTypes.ENTRY);
            write(emitter, XMLTypes.KEY, keyType, entry.getKey());
            write(emitter, XMLTypes.VALUE, valueType, entry.getValue());
            emitter.closeElement();
        }
    }

    private static void write(DOMEmitter emitter, String name, WSType type, Object value) throws Exception {
        // Without this check a null would reach the writer, and the simple writer in TypeAnalyzer
        // calls toString on its value.
        if (value != null) {
            emitter.createElement(name);
            type.writeObject(emitter, value);
            emitter.closeElement();
        }
    }
}
