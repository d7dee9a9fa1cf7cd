package emds.webservice.type;

import emds.webservice.transformer.DOMEmitter;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bean class: written as one child element per property that is not null, in the order of the
 * property names.
 */
public class ClassType implements WSType {

    private final Map<String, Method> getters = new LinkedHashMap<String, Method>();
    private final Map<String, WSType> types = new LinkedHashMap<String, WSType>();

    void addProperty(String name, Method getter, WSType type) {
        getters.put(name, getter);
        types.put(name, type);
    }

    public void writeObject(DOMEmitter emitter, Object value) throws Exception {
        for (Map.Entry<String, Method> property : getters.entrySet()) {
            Object propertyValue = property.getValue().invoke(value);
            if (propertyValue != null) {
                emitter.createElement(property.getKey());
                types.get(property.getKey()).writeObject(emitter, propertyValue);
                emitter.closeElement();
            }
        }
    }
}
