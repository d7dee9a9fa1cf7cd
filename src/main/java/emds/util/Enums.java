package emds.util;

/**
 * Enum lookups by name.
 */
public class Enums {

    /**
     * @return the constant whose name equals the value ignoring case, else the default
     */
    public static <E extends Enum<E>> E searchValueIgnoreCase(String value, Class<E> type, E defaultValue) {
        if (value != null) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(value.trim())) {
                    return constant;
                }
            }
        }
        return defaultValue;
    }
}
