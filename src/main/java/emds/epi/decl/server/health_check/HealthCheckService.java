package emds.epi.decl.server.health_check;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.ConfigData;
import emds.epi.decl.server.health_check.data.Result;

import java.io.InputStream;
import java.util.List;

/**
 * The health checks of the server: a stored check list, run on demand, with the results kept as
 * history. Reading needs the role HealthCheckUser, changing the list HealthCheckAdmin.
 */
public interface HealthCheckService extends Service {

	/**
	 * Loads the check list once; later calls keep the loaded one.
	 */
	void createChecks() throws EpiBaseException;

	void reloadChecks() throws EpiBaseException;

	/**
	 * Runs every enabled check without storing the results.
	 */
	void executeChecks() throws EpiBaseException;

	/**
	 * Runs the given checks: with justEnabled the enabled ones (all enabled checks unless isFiltered
	 * is "true"), else each given one; the results are stored as one execution.
	 */
	void executeFilteredList(List<CheckData> filteredList, String isFiltered, boolean justEnabled) throws EpiBaseException;

	/**
	 * Changes the number of records listed as causer, the language and the timeout of a check (ms).
	 */
	boolean setConfig(ConfigData config) throws EpiBaseException;

	void storeCheckList(InputStream input, String fileName) throws EpiBaseException;

	/**
	 * @return the loaded checks, null before the list is loaded
	 */
	List<CheckData> getActualChecks() throws EpiBaseException;

	/**
	 * Stores a new check (sql id 0) or changes the stored one.
	 */
	void storeCheck(CheckData check) throws EpiBaseException;

	void delete(CheckData data) throws EpiBaseException;

	void setEnabled(CheckData element, boolean enabled) throws EpiBaseException;

	/**
	 * @return the stored check list: a checkList element with one check element a check
	 */
	byte[] getCheckList() throws EpiBaseException;

	List<CheckData> getHistoryForSingleCheck(CheckData check) throws EpiBaseException;

	/**
	 * @return the stored results, one list an execution
	 */
	List<List<CheckData>> getExecutionHistory() throws EpiBaseException;

	/**
	 * Runs the check without storing it or its result.
	 */
	Result testCheck(CheckData data) throws EpiBaseException;
}
