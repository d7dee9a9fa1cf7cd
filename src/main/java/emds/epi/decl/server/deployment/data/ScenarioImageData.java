package emds.epi.decl.server.deployment.data;

/**
 * A deployed scenario archive.
 */
public class ScenarioImageData {

    private final String name;
    private final byte[] image;

    /**
     * @param name the archive's file name
     */
    public ScenarioImageData(String name, byte[] image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public byte[] getImage() {
        return image;
    }
}
