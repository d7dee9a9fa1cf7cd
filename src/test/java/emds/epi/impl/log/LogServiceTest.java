/*
 * Checks the LogService. The admin sees the "server" log group of node1, finds a freshly written
 * file in it with its size, and reads its content. Reading fails with a different exception for a
 * name pointing outside the directory, for an unknown group, and for a user without log rights.
 * The file is deleted and the security context released after each test.
 */
package emds.epi.impl.log;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogGroup;
import emds.epi.decl.server.security.SecurityContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class LogServiceTest {

    /**
     * nanoTime gives each test instance its own file name in /tmp. The test then looks for this
     * name among the files of the first log group.
     */
    private final File file = new File("/tmp", "orchestra-test" + System.nanoTime() + ".log");

    @After
    public void cleanUp() {
        SecurityContext.release();
        file.delete();
    }

    /**
     * Compares the exact exception class, so a subclass does not pass. fail() throws an
     * AssertionError, which is not caught here and so fails the test.
     */
    private static void expect(Class<? extends EpiBaseException> type, LogService service, LogFile file) {
        try {
            service.getLogFileData(file);
            fail();
        } catch (EpiBaseException e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void listsGroupsAndFilesAndReadsThemInsideTheDirectoryOnly() throws Exception {
        // The content is 9 + 9 = 18 bytes, and 18 / 1024 rounds to 0.02. The expected "0.02 KB"
        // below swaps the dot for the default locale's decimal separator.
        Files.write(file.toPath(), "line one\nline two\n".getBytes());
        loginAdmin();
        LogService service = ServiceRegistry.getServiceInstance("LogService", LogService.class);
        LogGroup group = service.getLogGroups().get(0);
        assertEquals("server", group.getGroupName());
        assertEquals("node1", group.getNodeID());
        LogFile found = null;
        for (LogFile logFile : service.getLogFiles(group)) {
            if (logFile.getName().equals(file.getName())) {
                found = logFile;
            }
        }
        assertEquals("0.02 KB".replace('.', new java.text.DecimalFormatSymbols().getDecimalSeparator()), found.getSize());
        assertEquals("line one\nline two\n", service.getLogFileData(found).getData());

        // A name that climbs out of the log directory must be refused with TechnicalException.
        found.setName("../etc/passwd");
        expect(TechnicalException.class, service, found);
        // An unknown group name is refused with ConfigurationException.
        found.setGroup("nogroup");
        expect(ConfigurationException.class, service, found);

        // createUser is called without roles here, so this user must be refused with
        // OrchestraSecurityException.
        SecurityContext.assignUserPrincipal(security().authenticateUser(createUser("nolog", "Nolog#1"),
                AuthenticationType.PASSWORD, "Nolog#1", false));
        expect(OrchestraSecurityException.class, service, found);
    }
}
