/*
 * Drives the health check service, fetched from the registry after an admin login, through loading
 * its seeded check list, running database and file checks, storing, disabling and deleting checks,
 * and applying settings and role rules. The helpers build a check-list XML from the CHECK template
 * and store it as a whole. run executes the actual checks and reads back the newest entry of the
 * execution history. The database checks query ORC_HEALTHCHECK, the table that holds the stored
 * checks, so their counts depend on which check ids are stored. The security principal is released
 * after each test.
 */
package emds.epi.impl.health_check;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.health_check.HealthCheckService;
import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.ConfigData;
import emds.epi.decl.server.health_check.data.DatabaseCheckData;
import emds.epi.decl.server.health_check.data.Operator;
import emds.epi.decl.server.health_check.data.Result;
import emds.epi.decl.server.health_check.data.ResultType;
import emds.epi.decl.server.health_check.data.ThresholdType;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.configuration.ParameterBasedConfigElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;

public class HealthCheckServiceTest {

	/**
	 * Placeholders in order are the id, the type, the English description, the error threshold,
	 * the id again for the solution, and the type-specific elements. With operator greater and an
	 * absolute threshold, a value above the error value is an error. For example, DB_BAD counts 2
	 * rows against a threshold of 1.
	 */
	private static final String CHECK = "<check id=\"%s\" type=\"%s\"><de_description>d</de_description><en_description>%s</en_description>"
			+ "<operator>greater</operator><thresholdType>absolute</thresholdType><warning></warning><error>%s</error>"
			+ "<en_solution>solve %s</en_solution><de_solution>l</de_solution>%s</check>";

	@After
	public void release() {
		// Clears the principal that loginAdmin or a test user set, so it does not carry over into
		// the next test.
		SecurityContext.release();
	}

	/**
	 * The service checks roles, so the admin must be logged in before the lookup. createChecks has
	 * to run before the checks can be used.
	 */
	private static HealthCheckService service() throws Exception {
		loginAdmin();
		HealthCheckService service = ServiceRegistry.getServiceInstance("HealthCheckService", HealthCheckService.class);
		service.createChecks();
		return service;
	}

	/**
	 * Counts the ORC_HEALTHCHECK rows that match the condition and names each match by its NAME
	 * column in the causer list.
	 */
	private static String dbCheck(String id, String error, String condition) {
		return String.format(CHECK, id, "DatabaseCheck", id, error, id,
				"<causer>NAME</causer><category>c</category><table>ORC_HEALTHCHECK</table><condition>" + condition + "</condition>");
	}

	/**
	 * Looks at the *.txt files under the path. An executionType of "count" measures the number of
	 * files and "size" measures their bytes.
	 */
	private static String fileCheck(String id, String error, String path, String type) {
		return String.format(CHECK, id, "FileCheck", id, error, id,
				"<path>" + path + "</path><checkParameter>*.txt</checkParameter><writeable>true</writeable><executionType>" + type + "</executionType>");
	}

	private static void store(HealthCheckService service, String... checks) throws Exception {
		String list = "<checkList>" + String.join("", checks) + "</checkList>";
		// The list is sent as UTF-8 together with a file name. It replaces the stored checks,
		// since later assertions see only the ids stored here.
		service.storeCheckList(new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)), "list.xml");
	}

	private static List<String> ids(List<CheckData> checks) {
		List<String> ids = new ArrayList<String>();
		for (CheckData check : checks) {
			ids.add(check.getID());
		}
		return ids;
	}

	/**
	 * Returns null when no check has the id, which makes the caller fail.
	 */
	private static CheckData find(HealthCheckService service, String id) throws Exception {
		for (CheckData check : service.getActualChecks()) {
			if (check.getID().equals(id)) {
				return check;
			}
		}
		return null;
	}

	private static List<CheckData> run(HealthCheckService service) throws Exception {
		// Runs every actual check. The newest history entry is the execution just made.
		service.executeFilteredList(service.getActualChecks(), "false", true);
		List<List<CheckData>> history = service.getExecutionHistory();
		return history.get(history.size() - 1);
	}

	@Test
	public void loadsTheSeededListOnAnEmptyTableAndFromTheFile() throws Exception {
		HealthCheckService service = service();
		RuntimeDatabaseService db = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		Connection conn = db.getConnection("monitor");
		try {
			// An empty table makes reloadChecks fall back to the seeded list.
			conn.prepareStatement("DELETE FROM ORC_HEALTHCHECK").executeUpdate();
		} finally {
			// The connection is returned even when the delete fails.
			db.releaseConnection(conn);
		}
		service.reloadChecks();
		List<String> seeded = List.of("SYSTEM_EVENT_ERRORS", "FAILED_LOGINS", "SERVER_LOG_SIZE");
		assertEquals(seeded, ids(service.getActualChecks()));
		String stored = new String(service.getCheckList(), StandardCharsets.UTF_8);
		assertTrue(stored, stored.startsWith("<?xml") && stored.contains("<checkList><check id=\"SYSTEM_EVENT_ERRORS\""));
		// Index 2 is SERVER_LOG_SIZE, the third seeded check.
		assertEquals(ResultType.success, run(service).get(2).getResult().getResultType());

		// A second instance stores its checks with FileCheckStorage, set up from an inline config
		// element. It must still give the same seeded list after createChecks.
		HealthCheckServiceImpl fromFile = new HealthCheckServiceImpl();
		fromFile.loadConfiguration(new ParameterBasedConfigElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<service><checkStorage class=\"emds.epi.impl.health_check.FileCheckStorage\"/></service>"
						.getBytes(StandardCharsets.UTF_8))).getDocumentElement()));
		fromFile.createChecks();
		assertEquals(seeded, ids(fromFile.getActualChecks()));
	}

	@Test
	public void runsChecksAndKeepsTheResultsAsHistory() throws Exception {
		HealthCheckService service = service();
		File folder = Files.createTempDirectory("hc").toFile();
		// One 100-byte file: FILE_OK counts 1 file, which is not above 1, so it succeeds. FILE_BAD
		// measures 100 bytes, which is above 50, so it is an error.
		Files.write(new File(folder, "a.txt").toPath(), new byte[100]);
		store(service, dbCheck("DB_OK", "0", "NAME = 'none'"), dbCheck("DB_BAD", "1", "NAME LIKE 'DB%'"),
				fileCheck("FILE_OK", "1", folder.getPath(), "count"), fileCheck("FILE_BAD", "50", folder.getPath(), "size"),
				fileCheck("FILE_GONE", "1", folder.getPath() + "/none", "count"));
		List<CheckData> results = run(service);
		assertEquals(List.of("DB_OK", "DB_BAD", "FILE_OK", "FILE_BAD", "FILE_GONE"), ids(results));
		ResultType[] expected = { ResultType.success, ResultType.error, ResultType.success, ResultType.error, ResultType.failure };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(results.get(i).getID(), expected[i], results.get(i).getResult().getResultType());
		}
		assertEquals("0", results.get(0).getResult().getResultValue());
		String bad = results.get(1).getResult().getResultString();
		// DB_BAD matches the stored rows DB_OK and DB_BAD, so its value is 2. The causer section
		// lists their names.
		assertTrue(bad, bad.contains("result value: 2\nresult: error\nsolution: solve DB_BAD\ncauser:\nDB_OK\nDB_BAD\n"));
		// A successful result carries no solution line.
		assertFalse(results.get(0).getResult().getResultString().contains("solution"));
		bad = results.get(3).getResult().getResultString();
		assertTrue(bad, bad.contains("result value: 100\nresult: error\nsolution: solve FILE_BAD\ncauser:\n" + folder + "/a.txt"));
		assertTrue(results.get(4).getResult().getResultString().contains("Message: No such file or folder: " + folder + "/none"));

		List<CheckData> history = service.getHistoryForSingleCheck(find(service, "DB_BAD"));
		assertEquals(ResultType.error, history.get(history.size() - 1).getResult().getResultType());
	}

	@Test
	public void storesEnablesAndDeletesChecks() throws Exception {
		HealthCheckService service = service();
		// FIRST has an empty threshold and an empty condition, so it only serves as a check that
		// stays in the list.
		store(service, dbCheck("FIRST", "", ""));
		// ADDED is stored as an object rather than as part of a list. Storing it must give it a
		// nonzero SQL id.
		CheckData added = new DatabaseCheckData("ADDED", "d", "added", Operator.less, ThresholdType.percent, "", "10", "s", "l", "NAME",
				"c", "ORC_HEALTHCHECK", "NAME = 'ADDED'");
		service.storeCheck(added);
		CheckData stored = find(service, "ADDED");
		assertNotEquals(0, stored.getSqlID());
		assertEquals(ResultType.success, service.testCheck(stored).getResultType());

		// A disabled check stays among the actual checks and in the exported list, but run leaves
		// it out.
		service.setEnabled(stored, false);
		service.reloadChecks();
		assertFalse(find(service, "ADDED").isEnable());
		assertEquals(List.of("FIRST"), ids(run(service)));
		assertTrue(new String(service.getCheckList(), StandardCharsets.UTF_8).contains("<check id=\"ADDED\" type=\"DatabaseCheck\">"));

		// The check is looked up again so the delete gets the stored instance.
		service.delete(find(service, "ADDED"));
		service.reloadChecks();
		assertEquals(List.of("FIRST"), ids(service.getActualChecks()));
	}

	@Test
	public void settingsApplyToTheNextRunAndRolesGuardTheChecks() throws Exception {
		HealthCheckService service = service();
		// SLOW counts over a generated range of twenty million rows, with X as causer, so that it
		// runs past the 200 ms limit set below.
		store(service, dbCheck("SLOW", "0", "MOD(X, 7) = 0").replace("ORC_HEALTHCHECK", "SYSTEM_RANGE(1, 20000000)").replace(
				"NAME</causer>", "X</causer>"), dbCheck("MANY", "0", ""), dbCheck("OTHER", "0", ""));
		try {
			// The 200 here is the per-check limit in milliseconds that the timeout message at the
			// next assertion reports.
			service.setConfig(new ConfigData(1, "en", 200));
			List<CheckData> results = run(service);
			assertEquals("Check SLOW timed out after 200 ms", results.get(0).getResult().getExceptionMessage());
			assertEquals("SLOW\n", results.get(1).getResult().getCauseResult());
		} finally {
			// Puts back the 30000 ms limit even when an assertion above fails, so later tests are
			// not cut short.
			service.setConfig(new ConfigData(10, "en", 30000));
		}
		List<List<CheckData>> executions = service.getExecutionHistory();
		// The execution still records all three checks although SLOW timed out.
		assertEquals(3, executions.get(executions.size() - 1).size());

		// A user with the HealthCheckUser role may reload the checks but is refused a delete.
		SecurityContext.assignUserPrincipal(security().authenticateUser(createUser("hcuser", "Hcuser#1", "HealthCheckUser"),
				AuthenticationType.PASSWORD, "Hcuser#1", false));
		service.reloadChecks();
		try {
			service.delete(find(service, "MANY"));
			fail();
		} catch (OrchestraSecurityException expected) {
		}
		// A user without that role is refused even a reload.
		SecurityContext.assignUserPrincipal(security().authenticateUser(createUser("nohc", "Nohc#1"), AuthenticationType.PASSWORD,
				"Nohc#1", false));
		try {
			service.reloadChecks();
			fail();
		} catch (OrchestraSecurityException expected) {
		}
	}
}
