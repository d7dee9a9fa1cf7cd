package emds.util.type;

/**
 * A type with scalar values, to which other values can be cast.
 */
public interface SimpleType extends BaseType {

    /**
     * @return the value (a number, text or boolean) as a value of this type; null for null
     */
    Object cast(Object value);
}
