package emds.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Enum lookups by name and by ordinal.
 */
public class Enums {

    /**
     * @return the constant with the ordinal, null when there is none
     */
    public static <E extends Enum<E>> E fromOrdinal(int ordinal, Class<E> type) {
        E[] constants = type.getEnumConstants();
        return ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : null;
    }

    /**
     * @return the constants named in the comma list, ignoring case and blanks; unknown names are
     *         left out, and a null list gives an empty set
     */
    public static <E extends Enum<E>> Set<E> searchEnumListIgnoreCase(String list, Class<E> type) {
        Set<E> result = new HashSet<E>();
        if (list != null) {
            for (String name : list.split(",")) {
                E constant = searchValueIgnoreCase(name, type, null);
                if (constant != null) {
                    result.add(constant);
                }
            }
        }
        return result;
    }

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
