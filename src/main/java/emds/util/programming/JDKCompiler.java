package emds.util.programming;

/**
 * Facts of the Java compiler and runtime.
 */
public class JDKCompiler {

    /**
     * @param version a Java version such as "1.8" or "17"; null or empty for any
     * @return true when classes compiled for the version run on this Java runtime
     */
    public static boolean isVersionAcceptable(String version) {
        if (version == null || version.trim().length() == 0) {
            return true;
        }
        String[] parts = version.trim().split("\\.");
        int feature = Integer.parseInt("1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0]);
        return feature <= Runtime.version().feature();
    }
}
