/*
 * Runs a test of one landscape entry by building its connection factory the way installation
 * would. The entry type's descriptor supplies the factory class and its class loader, and the
 * landscape directory is told when the test starts and when it ends. Failures reach the caller as
 * EpiBaseException.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.landscapedirectory.DatabaseConnectionFactory;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.lang.reflect.InvocationTargetException;

/**
 * Tests landscape entries.
 */
public class LandscapeUtil {

    /**
     * Makes the entry's connection factory, as its installation would, and a database entry's
     * factory opens and closes a connection; the support providers are told of the test.
     *
     * @throws EpiBaseException naming what failed
     */
    public static void testEntry(EnvironmentEntry entry) throws EpiBaseException {
        // The descriptor is looked up by the entry's type name; it gives both the factory class
        // name and the loader to load it from.
        EntryDescriptor descriptor = OrchestraModelImpl.getInstance().lookupEnvironmentDescriptor(entry.getEntryTypeName());
        // An unknown type fails here, before the directory is told of any test, so there is no
        // start without a matching end.
        if (descriptor == null) {
            throw new ConfigurationException("The landscape entry type <" + entry.getEntryTypeName() + "> is not configured");
        }
        LandscapeDirectory directory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        // This call is outside the try, so if it throws, onTestEnd is not called for this entry.
        directory.onTestStart(entry);
        ConnectionFactory factory = null;
        try {
            // The factory class needs a public constructor that takes the EnvironmentEntry.
            factory = (ConnectionFactory) descriptor.getOwningClassLoader().loadClass(descriptor.getConnectionFactoryClass())
                    .getConstructor(EnvironmentEntry.class).newInstance(entry);
            // Only database factories open a connection; other factories pass the test once they
            // are constructed.
            if (factory instanceof DatabaseConnectionFactory) {
                ((DatabaseConnectionFactory) factory).getConnection();
            }
        } catch (InvocationTargetException e) {
            // An EpiBaseException thrown by the constructor reaches the caller unwrapped.
            if (e.getCause() instanceof EpiBaseException) {
                throw (EpiBaseException) e.getCause();
            }
            // Any other constructor failure is wrapped with its real cause rather than the
            // reflection wrapper.
            throw new TechnicalException("Test of landscape entry " + entry.getName() + " failed", e.getCause(), false);
        } catch (ReflectiveOperationException e) {
            // This catch must follow the InvocationTargetException one, because that exception is
            // a subclass of this one.
            throw new TechnicalException("Test of landscape entry " + entry.getName() + " failed", e, false);
        } finally {
            // factory is still null when construction failed, and instanceof is false for null, so
            // cleanup only runs for a factory that was built.
            if (factory instanceof LandscapeCleanup) {
                ((LandscapeCleanup) factory).releaseAll();
            }
            // The factory's resources are released before the directory hears that the test has
            // ended.
            directory.onTestEnd(entry);
        }
    }
}
