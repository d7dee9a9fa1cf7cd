/*
 * Serves the health check service calls. It hands persistence to a configurable CheckListStorage
 * and execution to an in-memory CheckList, while one HcViewFromOrc collects the results.
 * loadConfiguration must run before any other method, because it creates the storage and the view
 * that the rest use. The check list is loaded lazily and kept until a reload replaces it. Each
 * filtered execution copies the view's results, saves them through the storage and appends them to
 * a cached execution history.
 */
package emds.epi.impl.health_check;

import de.soffico.health_check.interfaces.Check;
import de.soffico.health_check.model.CheckList;
import de.soffico.health_check.model.Configuration;
import de.soffico.health_check.model.ProgrammContext;
import de.soffico.health_check.model.ResultList;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.health_check.HealthCheckService;
import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.ConfigData;
import emds.epi.decl.server.health_check.data.Result;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.XMLHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds an implementation of the HealthCheckService declaration by
 * processing incoming calls and handling them through the HealthCheck Framework.
 */
public class HealthCheckServiceImpl implements HealthCheckService {
	/**
	 * Loaded check list, null until createChecks or reloadChecks succeeds.
	 */
	private CheckList list;
	private CheckListStorage storage;
	/**
	 * Collects check results during execution and takes its language from the storage's config
	 * factory.
	 */
	private HcViewFromOrc hcView;
	/**
	 * Cached execution history. The first getExecutionHistory fills it from storage,
	 * executeFilteredList extends it, and delete resets it to null so the next read reloads it.
	 */
	private List<List<CheckData>> executionList;

	/**
	 * @see emds.epi.decl.server.baseservices.Activator#loadConfiguration(ConfigurationElement)
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		try {
			ConfigurationElement storageClass = configurationElement.getChild("checkStorage");
			this.storage = (CheckListStorage) ClassLoaderHelper.loadClassFromConfiguration(storageClass);
			// The storage has to load its configs before the view is built, because the view's
			// language is read from the storage's config factory.
			this.storage.loadConfigs(configurationElement);
			this.hcView = new HcViewFromOrc(storage.getConfigFactory().getLanguage());

		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Method which creates the checks.
	 * @see HealthCheckService#createChecks()
	 */
	public void createChecks() throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckUser");
		try {
			// Loads at most once, and later calls keep the existing list until reloadChecks
			// replaces it.
			if (this.list == null) {
				this.list = this.storage.loadCheckList(hcView);
			}
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Method which handles the call to reload the list of HC Checks.
	 * 
	 * @see HealthCheckService#reloadChecks()
	 */
	public void reloadChecks() throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckUser");

		try {
			// Cleared first so a failing load leaves no stale list behind. getActualChecks then
			// returns null, and createChecks will load again.
			this.list = null;
			list = this.storage.loadCheckList(hcView);
		} catch (Exception e) {
			throw new TechnicalException(e.getMessage(), false);
		}
	}

	/**
	 * Method which handles the call to execute the HC Checks.
	 * 
	 * @see HealthCheckService#executeChecks()
	 */
	public void executeChecks() throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckUser");
		try {
			this.list.execute();
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	/**
	 * Method which sets the Config file.
	 * 
	 * @see HealthCheckService#setConfig(ConfigData)
	 */
	public boolean setConfig(ConfigData config) throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckAdmin");

		try {
			int records = config.getNumberOfRecords();
			int timeout = config.getTimeout();
			String language = config.getLanguage();
			ClassLoader containerClassLoader = HealthCheckServiceImpl.class.getClassLoader();
			InputStream in = containerClassLoader.getResourceAsStream("config/health_check_configuration.xml");

			Document document;
			try {
				document = XMLHelper.getDocumentBuilder(false).parse(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
			// Assumes the root's first three child nodes hold, in order, the record count, the
			// language and the timeout, each written as text; a timeout of 30 becomes "30".
			Node root = document.getFirstChild();
			NodeList childs = root.getChildNodes();
			childs.item(0).setTextContent("" + records);
			childs.item(1).setTextContent("" + language);
			childs.item(2).setTextContent("" + timeout);
			// The new values go into the config factory, and the configuration it builds replaces
			// the one in the global program context.
			this.storage.getConfigFactory().setHealthConfigs(records, language, timeout);
			Configuration conf = this.storage.getConfigFactory().setUpConfiguration();
			ProgrammContext.getContext().setConfig(conf);
			return true;
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	@Override
	public void storeCheckList(InputStream input, String fileName) throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckAdmin");

		this.storage.storeCheckList(input);
		// The reload runs the HealthCheckUser permission check as well, so the caller is checked
		// for both permissions.
		this.reloadChecks();
	}

	/**
	 * @see HealthCheckService#getActualChecks()
	 */
	public List<CheckData> getActualChecks() throws EpiBaseException {
		try {
			// Returns null rather than an empty list while no check list is loaded.
			if (this.list == null) {
				return null;
			}
			return this.list.getCheckDataList();
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	/**
	 * @see HealthCheckService#releaseService()
	 */
	@Override
	public void releaseService() {
		// UNUSED
	}

	/**
	 * @see HealthCheckService#executeFilteredList(List, String, boolean)
	 */
	@Override
	public void executeFilteredList(List<CheckData> filteredList, String isFiltered, boolean justEnabled) throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckUser");
		try {
			try {
				if (justEnabled) {
					// With justEnabled the list runs its filtered execution; otherwise the given
					// checks go through executeRightClick.
					this.list.executeFiteredList(filteredList, isFiltered);
				} else {
					this.list.executeRightClick(filteredList);
				}
			} catch (Exception e) {
				throw new TechnicalException(e, false);
			}
		} finally {
			// Runs even when execution threw, so partial results are still saved. getResultList
			// returns a serialized copy, or an empty list if copying fails, so clearing the view
			// later leaves this history intact.
			List<CheckData> dataList = hcView.getResultList();
			try {
				this.storage.saveResult(dataList);
				if (executionList == null) {
					executionList = new ArrayList<List<CheckData>>();
				}
				// An empty run is still saved to storage but is not added to the cached history.
				if (dataList.size() > 0) {
					executionList.add(dataList);
				}

			} catch (Exception e) {
				throw new TechnicalException(e, false);
			}
		}
	}

	@Override
	public void storeCheck(CheckData check) throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckAdmin");
		try {
			// Storage persists the data first and returns the Check that then replaces or joins
			// the in-memory list.
			Check c = this.storage.storeCheck(check);
			this.list.addOrReplaceCheck(c);
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	@Override
	public void delete(CheckData data) throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckAdmin");

		try {
			this.list.deleteCheck(data);
			this.storage.deleteCheck(data);
			this.executionList = null;
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	@Override
	public List<CheckData> getHistoryForSingleCheck(CheckData check) throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckUser");
		return this.storage.getHistoryForSingleCheck(check);
	}

	@Override
	public List<List<CheckData>> getExecutionHistory() throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckUser");
		if (this.executionList == null) {
			this.executionList = this.storage.getExecutionHistory();
		}
		return this.executionList;
	}

	@Override
	public byte[] getCheckList() throws EpiBaseException {
		try {
			return this.storage.getCheckList();
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	@Override
	public void setEnabled(CheckData element, boolean enabled) throws EpiBaseException {
		SecurityContext.checkUserPermission("HealthCheckAdmin");
		try {
			this.list.setEnabled(element, enabled);
			element.setEnable(enabled);
			this.storage.storeCheck(element);
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	@Override
	public Result testCheck(CheckData data) throws EpiBaseException {
		try {
			// The storage builds a check from the given data, and it runs as a one-element list,
			// so the first entry of the results is its result.
			Check c = this.storage.generateCheckForTest(data);
			List<Check> dlist = new ArrayList<Check>();
			dlist.add(c);
			ResultList results = this.list.execute(dlist);
			return results.getResultList().get(0).getResult();
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}
}
