package emds.epi.decl.modell;

/**
 * A link of a media element to a scenario element, with the link's role.
 */
public class MediaLink {

    private final Reference<?> scenarioElement;
    private final String linkRole;

    public MediaLink(Reference<?> scenarioElement, String linkRole) {
        this.scenarioElement = scenarioElement;
        this.linkRole = linkRole;
    }

    public Reference<?> getScenarioElement() {
        return scenarioElement;
    }

    public String getLinkRole() {
        return linkRole;
    }
}
