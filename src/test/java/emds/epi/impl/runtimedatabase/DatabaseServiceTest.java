/*
 * Checks the runtime DatabaseService and DatabasePoolImpl. Each configured pool hands out
 * connections that cache prepared statements, and the service records per-pool statement usage. An
 * unknown pool name is refused. A second test runs PasswordCrypter, checks that its output
 * decrypts back, and shows that a pool configured with encrypted credentials connects with the
 * right password and fails with a wrong one.
 */
package emds.epi.impl.runtimedatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.StatementUsage;
import emds.epi.impl.TestServer;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.security.PasswordCrypter;
import emds.epi.impl.security.TwoWayPassword;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class DatabaseServiceTest {

    /**
     * Makes sure the test server is running before the service is looked up in the registry.
     */
    private static RuntimeDatabaseService database() throws Exception {
        TestServer.get();
        return ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
    }

    @Test
    public void poolsHandOutConnectionsAndCacheStatements() throws Exception {
        RuntimeDatabaseService database = database();
        // null stands for the default pool, as the usage check below shows.
        for (String pool : new String[] { null, "default", "monitor", "identity" }) {
            Connection connection = database.getConnection(pool);
            String sql = "select count(*) from ORC_SEQUENCE_COUNTER where SCO_CATEGORY = ?";
            PreparedStatement first = connection.prepareStatement(sql);
            first.setString(1, "none");
            ResultSet result = first.executeQuery();
            result.next();
            assertEquals(0, result.getInt(1));
            result.close();
            // While first is still open, preparing the same SQL must give a different statement.
            PreparedStatement leased = connection.prepareStatement(sql);
            assertNotSame(first, leased);
            first.close();
            leased.close();
            PreparedStatement reused = connection.prepareStatement(sql);
            // Once both statements are closed, preparing the SQL again hands back the first one
            // from the cache.
            assertSame(first, reused);
            reused.close();
            assertTrue(database.getConnectionUsage().contains("Usage for : " + (pool == null ? "default" : pool)));
            // Each connection goes back to its pool before the next pool is tried.
            database.releaseConnection(connection);
        }
        boolean seen = false;
        for (StatementUsage usage : database.getStatementUsage()) {
            if (usage.getStatment().startsWith("select count(*) from ORC_SEQUENCE_COUNTER") && "identity".equals(usage.getPoolName())) {
                // The select was executed once per pool, so the identity pool's entry must show
                // exactly one invocation.
                seen = usage.getInvocation() == 1;
            }
        }
        assertTrue(seen);
        try {
            // A pool name that is not configured is refused with ConfigurationException.
            database.getConnection("nosuchpool");
            fail();
        } catch (ConfigurationException expected) {
        }
    }

    /**
     * Builds a pool named "crypted" from inline XML and passes user and pwd through unchanged.
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the pool releases its
     * connections, so a second pool reaches the same database.
     */
    private static DatabasePoolImpl pool(String user, String pwd) throws Exception {
        String xml = "<pool name='crypted'><url>jdbc:h2:mem:crypted;DB_CLOSE_DELAY=-1;MODE=LEGACY</url>"
                + "<driver>org.h2.Driver</driver><user>" + user + "</user><pwd>" + pwd + "</pwd>"
                + "<logging.enabled>true</logging.enabled><limit>2</limit></pool>";
        DatabasePoolImpl pool = new DatabasePoolImpl();
        pool.loadConfiguration(new ParameterBasedConfigElement(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement()));
        return pool;
    }

    @Test
    public void passwordCrypterOutputIsAcceptedByThePool() throws Exception {
        database();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what PasswordCrypter prints. The finally block restores the real System.out
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            PasswordCrypter.main(new String[] { "secret" });
        } finally {
            System.setOut(out);
        }
        String encrypted = printed.toString().trim();
        assertEquals("secret", TwoWayPassword.createFromEncryptedData(encrypted).getPassword());

        // The user name is encrypted as well, so the pool must decrypt both user and password.
        String user = TwoWayPassword.createFromData("admin").getEncryptedPassword();
        DatabasePoolImpl pool = pool(user, encrypted);
        // Opening and returning one connection proves the decrypted credentials were accepted. The
        // pool is released afterwards.
        pool.releaseConnection(pool.getConnection());
        pool.releaseService();
        try {
            // The database created with the right password still exists, so a pool configured with
            // a wrong password must fail with TechnicalException.
            pool(user, TwoWayPassword.createFromData("wrong").getEncryptedPassword());
            fail();
        } catch (TechnicalException expected) {
        }
    }
}
