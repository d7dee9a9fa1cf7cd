package emds.util.type;

/**
 * The type of a process property, of an expression's parameter or of its result.
 */
public interface BaseType {

    /**
     * @return the Java class of the values of this type
     */
    Class<?> getJavaClass();

    /**
     * @param objectOnly true for the wrapper class where the type has a primitive one
     * @return the Java class to declare for a value of this type, primitive unless objectOnly
     */
    Class<?> getJavaClass2(boolean objectOnly);

    String getTypename();

    /**
     * @return true when this type is the given one or narrows it
     */
    boolean isSubtype(BaseType other);
}
