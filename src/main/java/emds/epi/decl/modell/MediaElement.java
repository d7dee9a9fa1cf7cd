package emds.epi.decl.modell;

import java.util.List;

/**
 * A document of a scenario, such as an HTML page, linked to the elements it documents.
 */
public interface MediaElement extends ScenarioElement {

    byte[] getContent();

    List<MediaLink> getMediaLinks();
}
