/*
 * JDBC settings of a landscape entry, held as five strings. intAddProperties exports them as named
 * LandscapeEntryValue items in a fixed order, and intSetProperties reads such a list back by name.
 * copyState copies them onto another entry of this class. isDriverScopeScenario tells whether the
 * driver comes from the scenario.
 */
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.List;

/**
 * A database reached by JDBC: properties url, driver, user, password and driverScope; with the
 * scope "scenario" the driver class is loaded from the scenario's own jars.
 */
public class DatabaseEnvironmentEntry extends EnvironmentEntry {

    /**
     * These names link intAddProperties to intSetProperties; a property under any other name is
     * ignored when the values are set.
     */
    static final String PROPERTY_URL = "url";
    static final String PROPERTY_DRIVER = "driver";
    static final String PROPERTY_USER = "user";
    static final String PROPERTY_PASSWORD = "password";
    static final String PROPERTY_SCOPE = "driverScope";
    static final String SCOPE_SCENARIO = "scenario";

    private String jdbcurl;
    private String jdbcdriver;
    private String user;
    private String password;
    private String driverScope;

    public DatabaseEnvironmentEntry(String processScenarioID, long id) {
        super(processScenarioID, id);
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        // The base state is copied first, then the JDBC fields.
        super.copyState(target);
        // The target must be a DatabaseEnvironmentEntry, or this cast throws ClassCastException.
        DatabaseEnvironmentEntry entry = (DatabaseEnvironmentEntry) target;
        entry.jdbcurl = jdbcurl;
        entry.jdbcdriver = jdbcdriver;
        entry.user = user;
        entry.password = password;
        entry.driverScope = driverScope;
    }

    /**
     * The JDBC URL serves as the address shown for this entry.
     */
    public String getAddressInfo() {
        return jdbcurl;
    }

    public void intAddProperties(List<LandscapeEntryValue> properties) {
        properties.add(new LandscapeEntryValue(PROPERTY_URL, jdbcurl, "JDBC URL"));
        properties.add(new LandscapeEntryValue(PROPERTY_DRIVER, jdbcdriver, "JDBC driver class"));
        properties.add(new LandscapeEntryValue(PROPERTY_USER, user, "Database user"));
        properties.add(new LandscapeEntryValue(PROPERTY_PASSWORD, password, "Password", 0, true));
        properties.add(new LandscapeEntryValue(PROPERTY_SCOPE, driverScope, "Driver from the server or the scenario"));
    }

    /**
     * Each recognised name overwrites its field, so with url=a then url=b the URL ends as b.
     * Fields not named in the list keep their value, and an item with a null name matches nothing.
     */
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) {
        for (LandscapeEntryValue property : properties) {
            if (PROPERTY_URL.equals(property.getName())) {
                jdbcurl = property.getValue();
            } else if (PROPERTY_DRIVER.equals(property.getName())) {
                jdbcdriver = property.getValue();
            } else if (PROPERTY_USER.equals(property.getName())) {
                user = property.getValue();
            } else if (PROPERTY_PASSWORD.equals(property.getName())) {
                password = property.getValue();
            } else if (PROPERTY_SCOPE.equals(property.getName())) {
                driverScope = property.getValue();
            }
        }
    }

    public String getJdbcurl() {
        return jdbcurl;
    }

    public String getJdbcdriver() {
        return jdbcdriver;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The comparison is exact: a null scope, "Scenario" or any other text gives false, so the
     * driver is then taken from the server.
     */
    public boolean isDriverScopeScenario() {
        return SCOPE_SCENARIO.equals(driverScope);
    }
}
