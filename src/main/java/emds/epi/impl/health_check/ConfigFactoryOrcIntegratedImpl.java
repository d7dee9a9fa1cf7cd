/*
 * Supplies health-check settings from the environment settings service. The constructor reads the
 * record count, the timeout and the language. setUpDBConnection builds the runtime database
 * connection from decrypted credentials and caches it. setUpConfiguration turns housekeeping
 * parameters into millisecond intervals each time it is called. setHealthConfigs can later replace
 * the three constructor values.
 */
package emds.epi.impl.health_check;

import de.soffico.health_check.exceptions.ConfigurationException;
import de.soffico.health_check.interfaces.ConfigFactory;
import de.soffico.health_check.model.Configuration;
import de.soffico.health_check.model.DBConnection;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.LocalizedStringRepository;

import java.util.Map;

public class ConfigFactoryOrcIntegratedImpl implements ConfigFactory {

	/**
	 * Looked up while the field is set up, which happens before the constructor body runs, so the
	 * constructor can use it.
	 */
	private EnvironmentSettingsService masterDataService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
	private int numberOfRecords;
	private String language;
	private int timeout;
	private DBConnection conn;

	public ConfigFactoryOrcIntegratedImpl(ConfigurationElement conf) throws Exception {

			Map<String, String> configs = masterDataService.getGroup("healthCheck");
			// Unlike timeout, a missing or non-numeric number_of_records throws a
			// NumberFormatException out of the constructor.
			numberOfRecords = Integer.parseInt(configs.get("number_of_records"));

			// Any parse failure, including a missing key, falls back to 30000.
			try {
				timeout = Integer.parseInt(configs.get("timeout"));
			}catch (Exception e){
				timeout = 30000;
			}

			configs = masterDataService.getGroup("runtime");
			language = configs.get("language");
	}

	@Override
	public DBConnection setUpDBConnection() throws ConfigurationException {

		// The connection is built once and reused, so later changes to the database settings are
		// not seen. If building it fails, conn stays null and the next call tries again.
		if (conn == null) {

			String url = masterDataService.getParameterValue("database.runtime.url");
			String driver = masterDataService.getParameterValue("database.runtime.driver");
			String user = masterDataService.getParameterValue("database.runtime.user");
			String pwd = masterDataService.getParameterValue("database.runtime.pwd");

			try {
				// Credentials are stored encrypted. Null or empty values skip decryption and reach
				// DBConnection as they are.
				if (user != null && user.length() != 0) {
					user = TwoWayPassword.createFromEncryptedData(user).getPassword();
				}
				if (pwd != null && pwd.length() != 0) {
					pwd = TwoWayPassword.createFromEncryptedData(pwd).getPassword();
				}

			} catch (EpiBaseException e) {
				// A decryption failure is reported as a ConfigurationException with a localized
				// message.
				throw new ConfigurationException(LocalizedStringRepository.get("exception.the_encryption_of_database_credential_didnt_work"));
			}

			conn = new DBConnection(url, driver, user, pwd);
		}

		return conn;
	}

	public void setUpFileConnection() {
	}

	@Override
	public Configuration setUpConfiguration() throws ConfigurationException {

			// Each cleanup interval stays 0 when its parameter is absent.
			int processCleanup = 0;
			int messageCleanup = 0;
			int systemCleanup = 0;

		String tmp = masterDataService.getParameterValue("Housekeeping.ProcessCleanup.SUCCESS.cleanup");
		if(tmp != null){
			// getMilliseconds is given the parameter name, its raw value and a default written as
			// count,unit.
			processCleanup = masterDataService.getMilliseconds("Housekeeping.ProcessCleanup.SUCCESS.cleanup", tmp, "5,HOUR");
		}

		// The limits go into Configuration as raw strings and may be null.
		String sProcessLimit = masterDataService.getParameterValue("Housekeeping.ProcessCleanup.SUCCESS.limit");

		tmp = masterDataService.getParameterValue("Housekeeping.MessageStore.cleanup");
		if(tmp != null){
			messageCleanup = masterDataService.getMilliseconds("Housekeeping.MessageStore.cleanup", tmp, "30,MINUTE");
		}

		String sMessageLimit = masterDataService.getParameterValue("Housekeeping.MessageStore.limit");

		tmp = masterDataService.getParameterValue("Housekeeping.SystemEvent.INFO.cleanup");
		if(tmp != null){
			systemCleanup = masterDataService.getMilliseconds("Housekeeping.SystemEvent.INFO.cleanup", tmp, "30,MINUTE");
		}

		// A new Configuration is built on every call, so it reflects the current fields, including
		// values set by setHealthConfigs.
		Configuration cfg = new Configuration(processCleanup, sProcessLimit,
					messageCleanup, sMessageLimit, numberOfRecords, language, systemCleanup, timeout);

		return cfg;
	}

	public Object setUpMockConnection() throws ConfigurationException {
		// Always returns null.
		return null;
	}


	/**
	 * Replaces the values read in the constructor. Later calls to setUpConfiguration and
	 * getLanguage see the new values.
	 */
	@Override
	public void setHealthConfigs(int records,String lang,int time) {
		this.numberOfRecords = records;
		this.language = lang;
		this.timeout=time;


	}

	@Override
	public String getLanguage() {
		return language;
	}


}
