/*
 * Each constant names a scalar type, its wrapper class, its primitive class if it has one, and the
 * type it narrows. Only INT has a supertype, so INT is a subtype of INTEGER, and every other
 * constant is a subtype only of itself.
 */
package emds.util.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * The scalar types.
 */
public enum SimpleTypes implements SimpleType {

    STRING("string", String.class, null, null),
    BOOLEAN("boolean", Boolean.class, boolean.class, null),
    INTEGER("integer", BigInteger.class, null, null),
    INT("int", Integer.class, int.class, INTEGER),
    DOUBLE("double", Double.class, double.class, null),
    DECIMAL("decimal", BigDecimal.class, null, null),
    DATETIME("datetime", Date.class, null, null);

    private final String typename;
    private final Class<?> javaClass;
    private final Class<?> primitiveClass;
    private final SimpleTypes supertype;

    SimpleTypes(String typename, Class<?> javaClass, Class<?> primitiveClass, SimpleTypes supertype) {
        this.typename = typename;
        this.javaClass = javaClass;
        this.primitiveClass = primitiveClass;
        this.supertype = supertype;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public Class<?> getJavaClass2(boolean objectOnly) {
        // For example, INT gives int.class, or Integer.class when objectOnly is true; STRING gives
        // String.class either way.
        return objectOnly || primitiveClass == null ? javaClass : primitiveClass;
    }

    public String getTypename() {
        return typename;
    }

    public boolean isSubtype(BaseType other) {
        return this == other || (supertype != null && supertype.isSubtype(other));
    }

    public Object cast(Object value) {
        // Null, and values already of the type, are returned unchanged.
        if (value == null || javaClass.isInstance(value)) {
            return value;
        }
        if (this == STRING) {
            return value.toString();
        }
        if (this == DATETIME) {
            return new Date(((Number) value).longValue());
        }
        if (this == BOOLEAN) {
            // A number is true when it is not zero, so 0.5 gives true. Text is true only for
            // "true" in any letter case, so "yes" gives false.
            return value instanceof Number ? ((Number) value).doubleValue() != 0 : Boolean.valueOf(value.toString().trim());
        }
        // The remaining types go through BigDecimal. Casting "3.9" to INT gives 3 because intValue
        // drops the fraction, and text that is not a number throws NumberFormatException.
        BigDecimal number = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim());
        switch (this) {
        case INTEGER:
            return number.toBigInteger();
        case INT:
            return number.intValue();
        case DOUBLE:
            return number.doubleValue();
        default:
            return number;
        }
    }
}
