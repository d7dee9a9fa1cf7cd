package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SQL texts of the server, by key, from the resource emds/util/sql_statements.properties. The
 * file is read on first use.
 */
public class SQLStatementRepository {

    static final String RESOURCE = "emds/util/sql_statements.properties";

    private static Properties statements;

    public static synchronized void initialize() {
        if (statements != null) {
            return;
        }
        Properties loaded = new Properties();
        try (InputStream in = SQLStatementRepository.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Resource " + RESOURCE + " is missing");
            }
            loaded.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Resource " + RESOURCE + " cannot be read", e);
        }
        statements = loaded;
    }

    /**
     * @return the statement, null for a key that has no text
     */
    public static String get(String key) {
        initialize();
        return statements.getProperty(key);
    }
}
