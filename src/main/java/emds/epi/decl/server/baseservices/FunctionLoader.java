package emds.epi.decl.server.baseservices;

/**
 * Loads the functions of a scenario's function libraries.
 */
public class FunctionLoader {

    private final ClassLoader classLoader;

    public FunctionLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
