package emds.epi.decl.modell;

/**
 * The byte code of one class of a Java file.
 */
public class CompiledJavaClass {

    private final String className;
    private final byte[] classContent;

    /**
     * @param className the binary name, such as "a.b.C$D"
     */
    public CompiledJavaClass(String className, byte[] classContent) {
        this.className = className;
        this.classContent = classContent;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getClassContent() {
        return classContent;
    }
}
