package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a scenario's landscape, such as a database connection, with its properties. Each
 * entry type is a subclass with a public (scenario id, number) constructor that keeps its own
 * properties; {@link #getProperties()} and {@link #setProperties(List)} go through its hooks.
 * An entry imported from another scenario names its source; with the runtime link it takes the
 * source's values whenever they change.
 */
public abstract class EnvironmentEntry implements ScenarioElement {

    private String processScenarioID;
    private long id;
    private String name;
    private String description;
    private String entryTypeName;
    private Reference<EnvironmentEntry> importSource;
    private boolean useRuntimeLink;
    private boolean original = true;

    public EnvironmentEntry(String processScenarioID, long id) {
        this.processScenarioID = processScenarioID;
        this.id = id;
    }

    public String getType() {
        return "EnvironmentEntry";
    }

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public Reference<EnvironmentEntry> getReference() {
        return new Reference<EnvironmentEntry>(processScenarioID, getType(), id, name);
    }

    public String getEntryTypeName() {
        return entryTypeName;
    }

    public void setEntryTypeName(String entryTypeName) {
        this.entryTypeName = entryTypeName;
    }

    public boolean isImported() {
        return importSource != null;
    }

    /**
     * @return the entry this one was imported from, null when it was not imported
     */
    public Reference<EnvironmentEntry> getImportSource() {
        return importSource;
    }

    public void setImportSource(Reference<EnvironmentEntry> importSource) {
        this.importSource = importSource;
    }

    public boolean isUseRuntimeLink() {
        return useRuntimeLink;
    }

    public void setUseRuntimeLink(boolean useRuntimeLink) {
        this.useRuntimeLink = useRuntimeLink;
    }

    /**
     * @return false once the entry was changed after its deployment
     */
    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    /**
     * Takes the property values of the source entry.
     */
    public void importByRuntimeConfiguration(EnvironmentEntry source) throws EpiBaseException {
        intSetProperties(source.getProperties(), 0);
    }

    public List<LandscapeEntryValue> getProperties() throws EpiBaseException {
        List<LandscapeEntryValue> properties = new ArrayList<LandscapeEntryValue>();
        intAddProperties(properties);
        return properties;
    }

    public void setProperties(List<LandscapeEntryValue> properties) throws EpiBaseException {
        intSetProperties(properties, 0);
    }

    /**
     * Copies the state of this entry into the target, an entry of the same class.
     */
    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        target.processScenarioID = processScenarioID;
        target.id = id;
        target.name = name;
        target.description = description;
        target.entryTypeName = entryTypeName;
        target.importSource = importSource;
        target.useRuntimeLink = useRuntimeLink;
        target.original = original;
    }

    /**
     * @return where the entry points to, shown to the user; no secret
     */
    public abstract String getAddressInfo();

    /**
     * Adds the entry's properties to the list.
     */
    public abstract void intAddProperties(List<LandscapeEntryValue> properties) throws EpiBaseException;

    /**
     * Takes the values of the properties the list names.
     */
    public abstract void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException;
}
