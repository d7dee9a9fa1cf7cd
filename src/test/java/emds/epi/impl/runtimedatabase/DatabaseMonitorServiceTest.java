/*
 * Checks that the DatabaseMonitorService refuses a user without the maintenance role. For the
 * admin it checks three things: the connection usage report, SQL execution (a query returns labels
 * and rows, an update returns its row count), and the statement usage list with its ordering and
 * its filter. The security context is released after the test.
 */
package emds.epi.impl.runtimedatabase;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.server.baseservices.DatabaseMonitorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.ResultData;
import emds.epi.decl.server.baseservices.data.StatementUsage;
import emds.epi.decl.server.security.SecurityContext;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DatabaseMonitorServiceTest {

    @After
    public void release() {
        SecurityContext.release();
    }

    @Test
    public void reportsUsageRunsSqlAndListsStatementsForMaintainersOnly() throws Exception {
        DatabaseMonitorService monitor = ServiceRegistry.getServiceInstance("DatabaseMonitorService",
                DatabaseMonitorService.class);
        // createUser is given no roles, so the monitor refuses this user.
        SecurityContext.assignUserPrincipal(security().authenticateUser(createUser("dbviewer", "Dbviewer#1"),
                AuthenticationType.PASSWORD, "Dbviewer#1", false));
        try {
            monitor.getConnectionUsage();
            fail();
        } catch (OrchestraSecurityException e) {
            // no ServerMaintainance role
        }

        loginAdmin();
        // The usage report includes the monitor pool.
        assertTrue(monitor.getConnectionUsage().contains("Usage for : monitor"));
        ResultData names = monitor.executeSQLQuery("select OSC_NAME as NAME from ORC_SEC_CREDENTIAL where OSC_IDENTIFIER = 'RUNTIME:admin'");
        assertEquals(Arrays.asList("NAME"), names.getColumnLabels());
        // Rows come back as lists of column values in text form.
        assertEquals(Arrays.asList("admin"), names.getRows().get(0).getColumns());
        ResultData updated = monitor.executeSQLQuery("update ORC_SEC_USER_STATE set OST_LOGON_TRIES = 0 where OST_IDENTIFIER = 'RUNTIME:dbviewer'");
        // An update returns a single row holding the affected row count, here 1 for the dbviewer
        // user's state row.
        assertEquals(Arrays.asList("1"), updated.getRows().get(0).getColumns());

        // With these arguments the list is ordered by invocation count, highest first, which the
        // loop checks pair by pair.
        List<StatementUsage> all = monitor.getStatementUsage(2, 0, null);
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).getInvocation() >= all.get(i).getInvocation());
        }
        // A filter with a leading % matches the table name anywhere in the statement. Exactly one
        // statement on ORC_SEC_USER_SCENARIO is reported.
        List<StatementUsage> relations = monitor.getStatementUsage(1, 1, "%ORC_SEC_USER_SCENARIO");
        assertEquals(1, relations.size());
        assertTrue(relations.get(0).getStatment().toUpperCase().contains("ORC_SEC_USER_SCENARIO"));
        // A filter without % matches from the start of the statement and ignores case. The update
        // is found by its first words written in different case, while the bare table name below
        // finds nothing.
        assertEquals(1, monitor.getStatementUsage(0, 0, "UPDATE orc_sec_user_state set OST_LOGON_TRIES").size());
        assertTrue(monitor.getStatementUsage(0, 0, "ORC_SEC_USER_STATE").isEmpty());
    }
}
