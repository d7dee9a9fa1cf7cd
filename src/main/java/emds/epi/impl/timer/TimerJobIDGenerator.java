package emds.epi.impl.timer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes identifiers for timer jobs that are unique in this process.
 */
public class TimerJobIDGenerator {

    private static final AtomicLong counter = new AtomicLong();

    public static String generateID(String prefix) {
        return prefix + System.currentTimeMillis() + "_" + counter.incrementAndGet();
    }
}
