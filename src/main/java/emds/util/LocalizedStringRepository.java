package emds.util;

import java.text.MessageFormat;

/**
 * Texts of the messages by key. The key is the text: "exception.failed_to_acquire_lock_{0}_/_{1}"
 * reads "failed to acquire lock {0} / {1}" with the arguments put in.
 */
public class LocalizedStringRepository {

    private static final String PREFIX = "exception.";

    public static String get(String key) {
        return get(key, new Object[0]);
    }

    public static String get(String key, Object... args) {
        String text = key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key;
        text = text.replace('_', ' ').replace("'", "''");
        return MessageFormat.format(text, args);
    }
}
