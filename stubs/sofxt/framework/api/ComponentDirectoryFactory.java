// Stand-in for the outside component framework's directory of application packages. This server
// runs without that framework, so there is no directory: getInstance() gives null.
package sofxt.framework.api;

public abstract class ComponentDirectoryFactory {

    public static ComponentDirectoryFactory getInstance() {
        return null;
    }

    public abstract ClassLoader getClassLoaderForApplicationPackage(String applicationPackage);
}
