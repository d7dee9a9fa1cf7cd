/*
 * Serves as the cluster command that makes a node reload one environment entry from persistence
 * and overwrite it in the landscape directory. It works in a new runtime context, which it commits
 * on success and rolls back on an EpiBaseException. Only the entry reference travels with the
 * command, so each node reads the stored values itself.
 */
package emds.epi.impl.landscapedirectory.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.documentation.GeneralLandscapeChangeListener;

/**
 * Command to send a Notification (Invalidate) that the specified environment entry was overwritten.
 *
 */
public class OverwriteLandscapeCommand extends TransientClusterCommand<String> {

	/**
	 * The only instance state the command carries to the other nodes.
	 */
	private Reference<EnvironmentEntry> referenceEntry;
	/** Serial Id */
	private static final long serialVersionUID = 1L;

	public OverwriteLandscapeCommand(Reference<EnvironmentEntry> referenceEntry) {
		super();
		this.referenceEntry = referenceEntry;
	}

	@Override
	public String serveMethod() throws EpiBaseException {
		// Reload the environment entry in a new context and overwrite it in the landscape directory.
		RuntimeContextHandle contextHandler = RuntimeContext.createContext(true);
		try {
			PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
			LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory",
				LandscapeDirectory.class);

			// The reader is chosen by the scenario ID that the reference itself holds.
			ProcessScenarioReader scenarioReader = persistenceService
				.getProcessScenarioReader(referenceEntry.getProcessScenarioID());

			// Drop the cached entry so that it is loaded anew.
			scenarioReader.invalidate(referenceEntry);

			// Because the cache entry was just invalidated, this load reads the persisted values.
			EnvironmentEntry environmentEntry = scenarioReader.load(referenceEntry);

			// Called before the overwrite, so the listener is already disabled when the overwrite
			// runs.
			GeneralLandscapeChangeListener.disableForCurrentOperation();

			landscapeDirectory.overwriteEnvironmentEntry(environmentEntry);
			contextHandler.commit();
			return "OK";
		} catch (EpiBaseException e) {
			// Exceptions other than EpiBaseException skip this rollback, but the finally block
			// still closes the context.
			contextHandler.rollback();
			throw e;
		} finally {
			contextHandler.close();
		}
	}

	/**
	 * The command is not run on the master, and a missing node does not raise an exception.
	 */
	@Override
	public boolean wantExceptionOnMissingNode() {
		return false;
	}

	@Override
	public boolean executeOnMaster() {
		return false;
	}

}
