package emds.epi.decl.modell;

import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

/**
 * An entry of a scenario's landscape, such as a database connection, with its properties.
 */
public interface EnvironmentEntry extends ScenarioElement {

    Reference<EnvironmentEntry> getReference();

    String getEntryTypeName();

    Iterable<LandscapeEntryValue> getProperties();
}
