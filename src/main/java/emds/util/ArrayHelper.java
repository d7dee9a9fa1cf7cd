package emds.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array utilities.
 */
public class ArrayHelper {

    /**
     * @return the values of the first array that the second holds too, in the first one's order
     */
    public static String[] intersectArrays(String[] first, String[] second) {
        List<String> others = Arrays.asList(second);
        List<String> result = new ArrayList<String>();
        for (String value : first) {
            if (others.contains(value)) {
                result.add(value);
            }
        }
        return result.toArray(new String[0]);
    }
}
