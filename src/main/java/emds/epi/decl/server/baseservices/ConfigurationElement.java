package emds.epi.decl.server.baseservices;

import java.util.List;

/**
 * One element of the server configuration.
 */
public interface ConfigurationElement {

    String getName();

    /**
     * @return the attribute's value, "" when it is not set
     */
    String getAttribute(String name);

    String getAttribute(String name, String defaultValue);

    boolean hasAttribute(String name);

    /**
     * @return the first child element with that name, null when there is none
     */
    ConfigurationElement getChild(String name);

    List<ConfigurationElement> getChildElements(String name);

    /**
     * @return the text content, "" for an empty element
     */
    String getContent();

    /**
     * @return the text of the first child with that name, null when there is none
     */
    String getChildContent(String name);
}
