package emds.epi.impl.processengine.xpath;

import java.math.BigDecimal;
import java.util.List;

import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

/**
 * Numbers from the result of a jaxen expression: a number, or the text of the first node selected.
 */
public class JaxenHelper {

    /**
     * @return the whole number of the result (the fraction cut off), null for an empty result
     */
    public static Long integralValueOf(List<?> result, Navigator navigator) {
        BigDecimal value = decimalValueOf(result, navigator);
        return value == null ? null : value.longValue();
    }

    /**
     * @return the decimal number of the result, null for an empty result
     */
    public static BigDecimal decimalValueOf(List<?> result, Navigator navigator) {
        if (result == null || result.isEmpty()) {
            return null;
        }
        Object first = result.get(0);
        if (first instanceof Number) {
            return new BigDecimal(first.toString());
        }
        return new BigDecimal(StringFunction.evaluate(first, navigator).trim());
    }
}
