// Small working replacement for the outside health-check engine (not available): the source of the
// settings and of the database of the database checks, given by the program that hosts the engine.
package de.soffico.health_check.interfaces;

import de.soffico.health_check.exceptions.ConfigurationException;
import de.soffico.health_check.model.Configuration;
import de.soffico.health_check.model.DBConnection;

public interface ConfigFactory {

	DBConnection setUpDBConnection() throws ConfigurationException;

	Configuration setUpConfiguration() throws ConfigurationException;

	void setHealthConfigs(int records, String language, int timeout);

	String getLanguage();
}
