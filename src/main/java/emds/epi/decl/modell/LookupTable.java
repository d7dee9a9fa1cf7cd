package emds.epi.decl.modell;

import java.util.List;

/**
 * A table of a scenario that maps keys to values: held in the element (mode 0), read from a file
 * (mode 2) or from a database table (mode 3).
 */
public interface LookupTable extends ScenarioElement {

    int MODE_INTERNAL = 0;
    int MODE_FILE = 2;
    int MODE_DATABASE = 3;

    int getMode();

    String getModeAsString();

    String getDefaultValue();

    List<LookupElement> getInternalLookup();

    String getTableName();

    String getKeyColumn();

    String getValueColumn();

    String getFileName();

    boolean isReloadDynamically();
}
