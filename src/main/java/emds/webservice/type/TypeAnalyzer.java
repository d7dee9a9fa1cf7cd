package emds.webservice.type;

import emds.util.swing.ProgressIndicator;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.XMLTypes;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds how values of a Java type are written as XML: simple values (numbers, text, dates, enums) as
 * text, byte arrays in Base64, collections and arrays as their items, maps as their entries, beans as
 * their properties.
 * Values declared as Object are written as their class is.
 */
public class TypeAnalyzer {

    private static final WSType SIMPLE = new WSType() {
        public void writeObject(DOMEmitter emitter, Object value) {
            emitter.addText(value.toString());
        }
    };

    private static final WSType BINARY = new WSType() {
        public void writeObject(DOMEmitter emitter, Object value) {
            emitter.addText(XMLTypes.toText((byte[]) value));
        }
    };

    /**
     * @param namespace   the namespace of the elements
     * @param typeContext the bean types analysed so far, by class name; found types are added
     * @param genericType the declared type when it is generic, else null
     */
    public static WSType analyzeType(String namespace, Map<String, ClassType> typeContext, Class<?> type,
            Type genericType, ProgressIndicator progress, AnalyzerConfig config) {
        if (type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || type == String.class
                || type == Boolean.class || type == Character.class || Date.class.isAssignableFrom(type)) {
            return SIMPLE;
        }
        if (type == byte[].class) {
            return BINARY;
        }
        Type itemType = XMLTypes.itemType(genericType != null ? genericType : type);
        if (itemType != null) {
            return new CollectionType(itemType == Object.class ? null
                    : analyzeType(namespace, typeContext, XMLTypes.rawClass(itemType), itemType, progress, config),
                    namespace, typeContext, progress, config);
        }
        Type[] entryTypes = XMLTypes.entryTypes(genericType != null ? genericType : type);
        if (entryTypes != null) {
            return new MapType(analyzeType(namespace, typeContext, XMLTypes.rawClass(entryTypes[0]), entryTypes[0], progress,
                    config), analyzeType(namespace, typeContext, XMLTypes.rawClass(entryTypes[1]), entryTypes[1], progress,
                    config));
        }
        if (type == Object.class) {
            return new CollectionType(null, namespace, typeContext, progress, config).runtimeType();
        }
        ClassType classType = typeContext.get(type.getName());
        if (classType != null) {
            return classType;
        }
        progress.setProgress(type.getName());
        classType = new ClassType();
        typeContext.put(type.getName(), classType);
        Map<String, Method> getters = properties(type);
        for (Map.Entry<String, Method> getter : getters.entrySet()) {
            Method method = getter.getValue();
            classType.addProperty(getter.getKey(), method, analyzeType(namespace, typeContext, method.getReturnType(),
                    method.getGenericReturnType(), progress, config));
        }
        return classType;
    }

    /**
     * @return the getters of the class's properties, by property name in their order
     */
    public static Map<String, Method> properties(Class<?> type) {
        Map<String, Method> getters = new TreeMap<String, Method>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            int start = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
            if (start > 0 && name.length() > start && method.getParameterCount() == 0
                    && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                getters.put(Character.toLowerCase(name.charAt(start)) + name.substring(start + 1), method);
            }
        }
        return getters;
    }
}
