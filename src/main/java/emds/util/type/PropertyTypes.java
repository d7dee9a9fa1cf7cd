package emds.util.type;

import emds.epi.decl.server.message.Message;

import java.util.List;

/**
 * The types of process properties beside the scalar ones: a message and a list of messages; and the
 * number types of alert variables.
 */
public enum PropertyTypes implements SimpleType {

    MESSAGE("message", Message.class),
    MESSAGELIST("messagelist", List.class),
    LONG("long", Long.class),
    DOUBLE("double", Double.class);

    private final String typename;
    private final Class<?> javaClass;

    PropertyTypes(String typename, Class<?> javaClass) {
        this.typename = typename;
        this.javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public Class<?> getJavaClass2(boolean objectOnly) {
        return javaClass;
    }

    public String getTypename() {
        return typename;
    }

    public boolean isSubtype(BaseType other) {
        return this == other;
    }

    /**
     * @return the value as a value of this type: numbers are converted, other values must be of it
     */
    public Object cast(Object value) {
        if (value instanceof Number && this == LONG) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && this == DOUBLE) {
            return ((Number) value).doubleValue();
        }
        return javaClass.cast(value);
    }
}
