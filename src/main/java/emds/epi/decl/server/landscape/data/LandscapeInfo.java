/*
 * Immutable row describing one landscape entry on one node, as the administration lists it:
 * scenario, reference, name, description, entry type and an original flag, all fixed at
 * construction.
 */
package emds.epi.decl.server.landscape.data;

import emds.epi.decl.basedata.ScenarioIdentifier;

/**
 * What the administration shows of a landscape entry on a node.
 */
public class LandscapeInfo {

    private final String nodeId;
    private final ScenarioIdentifier scenario;
    private final String reference;
    private final String name;
    private final String description;
    private final String entryType;
    private final boolean original;

    /**
     * Each argument is stored as given without checks, so a null here comes back unchanged from
     * its getter.
     */
    public LandscapeInfo(String nodeId, ScenarioIdentifier scenario, String reference, String name, String description,
            String entryType, boolean original) {
        this.nodeId = nodeId;
        this.scenario = scenario;
        this.reference = reference;
        this.name = name;
        this.description = description;
        this.entryType = entryType;
        this.original = original;
    }

    public String getNodeId() {
        return nodeId;
    }

    public ScenarioIdentifier getScenario() {
        return scenario;
    }

    public String getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEntryType() {
        return entryType;
    }

    public boolean isOriginal() {
        return original;
    }
}
