package emds.epi.decl.server.landscape.data;

/**
 * One property of a landscape entry.
 */
public class LandscapeEntryValue {

    private final String name;
    private final String value;
    private final String description;

    public LandscapeEntryValue(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    /**
     * @param type the kind of value, as the entry type numbers them
     * @param secret true for a value shown to no one, such as a password
     */
    public LandscapeEntryValue(String name, String value, String description, int type, boolean secret) {
        this(name, value, description);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
