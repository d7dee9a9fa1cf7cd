/*
 * Writes a collection or array as a run of item elements. Each item's writer is either the item
 * type fixed at analysis or, when that is null, one found by analysing the item's runtime class
 * through TypeAnalyzer with the kept namespace, shared bean-type map, progress and config. Arrays
 * are first copied into an Object array by reflection, so one loop serves both kinds. runtimeType
 * reuses the same lookup for values declared as Object.
 */
package emds.webservice.type;

import emds.util.swing.ProgressIndicator;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.XMLTypes;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * A collection or array: one element "item" per item, empty for a null item. Items of no known type
 * are written as their class is.
 */
public class CollectionType implements WSType {

    /**
     * Null means each item is typed by its runtime class at write time.
     */
    private final WSType itemType;
    private final String namespace;
    /**
     * Shared with TypeAnalyzer: runtime analysis adds newly found bean types here, so a class met
     * again is found in the map rather than analysed again.
     */
    private final Map<String, ClassType> typeContext;
    private final ProgressIndicator progress;
    private final AnalyzerConfig config;

    CollectionType(WSType itemType, String namespace, Map<String, ClassType> typeContext, ProgressIndicator progress,
            AnalyzerConfig config) {
        this.itemType = itemType;
        this.namespace = namespace;
        this.typeContext = typeContext;
        this.progress = progress;
        this.config = config;
    }

    public void writeObject(DOMEmitter emitter, Object value) throws Exception {
        // An array such as int[]{1, 2} becomes a list of two Integer objects; any other value is
        // cast, so one that is neither an array nor a Collection throws ClassCastException.
        Collection<?> items = value.getClass().isArray() ? Arrays.asList(toObjects(value)) : (Collection<?>) value;
        for (Object item : items) {
            emitter.createElement(XMLTypes.ITEM);
            // A null item still gets its item element, which is left empty.
            if (item != null) {
                (itemType != null ? itemType : typeOf(item)).writeObject(emitter, item);
            }
            emitter.closeElement();
        }
    }

    /**
     * @return a type that writes each value as its class is
     */
    WSType runtimeType() {
        return new WSType() {
            public void writeObject(DOMEmitter emitter, Object value) throws Exception {
                // The analysis runs for every value written, though a bean class resolves through
                // the shared map after its first time.
                typeOf(value).writeObject(emitter, value);
            }
        };
    }

    private WSType typeOf(Object value) {
        return TypeAnalyzer.analyzeType(namespace, typeContext, value.getClass(), null, progress, config);
    }

    /**
     * Array.get wraps primitive elements, so this works for any component type.
     */
    private static Object[] toObjects(Object array) {
        Object[] result = new Object[Array.getLength(array)];
        for (int i = 0; i < result.length; i++) {
            result[i] = Array.get(array, i);
        }
        return result;
    }
}
