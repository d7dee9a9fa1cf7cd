package emds.util.type;

import emds.epi.decl.server.message.Message;

import java.util.List;

/**
 * The types of process properties beside the scalar ones: a message and a list of messages.
 */
public enum PropertyTypes implements BaseType {

    MESSAGE("message", Message.class),
    MESSAGELIST("messagelist", List.class);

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
}
