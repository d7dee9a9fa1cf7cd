package emds.util;

import java.io.Serializable;

/**
 * A span of time given as a count of a unit.
 */
public class Duration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long count;
    private final TimeUnit unit;

    public Duration(long count, TimeUnit unit) {
        this.count = count;
        this.unit = unit;
    }

    public long getMillis() {
        return TimeUnit.MILLISECOND.convert(count, unit);
    }

    @Override
    public String toString() {
        return count + "," + unit;
    }
}
