package emds.util;

/**
 * Units of the durations in the configuration ("5,HOUR", unit="MINUTE").
 */
public enum TimeUnit {
    MILLISECOND(1L), SECOND(1000L), MINUTE(60000L), HOUR(3600000L), DAY(86400000L), WEEK(604800000L);

    private final long millis;

    TimeUnit(long millis) {
        this.millis = millis;
    }

    /**
     * @return count in the given unit, expressed in this unit
     */
    public long convert(long count, TimeUnit unit) {
        return count * unit.millis / millis;
    }
}
