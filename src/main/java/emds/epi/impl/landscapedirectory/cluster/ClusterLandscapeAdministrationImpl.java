/*
 * Exposes landscape administration to a cluster by handing calls to a local implementation that
 * loadConfiguration creates, after checking the "LandscapeView" or "LandscapeUpdate" permission.
 * Reads and tests run on the local instance only. A store first runs the local store in a runtime
 * context. It then sends an OverwriteLandscapeCommand through the cluster service so that the
 * other nodes reload the entry. loadConfiguration must run before the delegating methods, because
 * localImpl stays null until then.
 */
package emds.epi.impl.landscapedirectory.cluster;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.landscape.LandscapeAdministration;
import emds.epi.decl.server.landscape.data.EntryTypes;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.landscape.data.LandscapeInfo;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.landscapedirectory.LandscapeAdministrationImpl;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Cluster-View of the {@link LandscapeAdministration} service.
 *
 */
public class ClusterLandscapeAdministrationImpl implements LandscapeAdministration,
	LocalClusterService<LandscapeAdministration> {

	/**
	 * Set only by loadConfiguration; every later call reads and writes through this one instance.
	 */
	private LandscapeAdministrationImpl localImpl;

	@Override
	public LandscapeAdministration getLocalService() {

		return localImpl;
	}

	/**
	 * Unlike the other readers, this performs no permission check.
	 */
	public List<EntryTypes> getEnvEntryTypes() throws EpiBaseException {
		return localImpl.getEnvEntryTypes();
	}

	public List<LandscapeInfo> getLandcapeInfo(ScenarioIdentifier scenarioID) throws EpiBaseException {
		SecurityContext.checkUserPermission("LandscapeView");
		return localImpl.getLandcapeInfo(scenarioID);
	}

	public List<LandscapeEntryValue> getLandscapeData(ScenarioIdentifier scenarioID, String reference)
		throws EpiBaseException {
		SecurityContext.checkUserPermission("LandscapeView");
		return localImpl.getLandscapeData(scenarioID, reference);
	}

	public void storeLandscapeData(final ScenarioIdentifier scenarioID, final String reference,
		final List<LandscapeEntryValue> data) throws EpiBaseException {
		// Checked first, so a denied caller neither stores anything nor sends a cluster command.
		SecurityContext.checkUserPermission("LandscapeUpdate");

		// Execute the command on all instances.
		ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService",
			ClusterService.class);
		// The reference string is parsed as a QName in the "{namespace}localPart" form. The
		// command carries only this reference, not the stored data.
		Reference<EnvironmentEntry> refEntry = ReferenceFactory.createReferenceFromQName(QName.valueOf(reference),
			EnvironmentEntry.class);
		final OverwriteLandscapeCommand command = new OverwriteLandscapeCommand(refEntry);
		// A store inside the caller's context (a monitor call) joins it and is committed with it.
		final boolean joined = RuntimeContext.isActive();
		// EpiBaseExceptions from the local store are rethrown unchanged, and any other exception
		// is wrapped in a TechnicalException; in both cases no cluster command is sent.
		try {
			// Execute the store operation in a runtime context
			RuntimeContext.execute(new ContextExec() {

				public void executeMethod() throws Exception {
					localImpl.storeLandscapeData(scenarioID, reference, data);

				}
			});
		} catch (Exception e) {
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			}
			throw new TechnicalException("Failed to change environment entry", e, false);
		}
		// The cluster command is sent only after the local store has been committed: at once, or
		// when the caller's context has committed, so that the other nodes read the stored values.
		if (joined) {
			// The adapter's close() is called by the caller's context as it ends, and the
			// committed state is checked there.
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				public void close() {
					// On rollback nothing is distributed, so the other nodes keep their current
					// values.
					if (getProtocollState() == STATE_COMMITTED) {
						try {
							clusterService.executeClusterCommand(command, null);
						} catch (EpiBaseException e) {
							// A distribution failure is only logged as a warning; the local store
							// stays committed.
							Logger.getLogger("emds.runtime").log(Level.WARNING, "Failed to distribute environment entry " + reference, e);
						}
					}
				}
			});
			// Returning here keeps the command from also being sent at once below.
			return;
		}
		// Without a joined context, the store was committed within execute, so the command goes
		// out now; an exception from it reaches the caller after the local change is already
		// stored.
		clusterService.executeClusterCommand(command, null);
	}

	public void releaseService() {
		// nothing to do here.
	}

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// Each call replaces the previous local instance with a fresh one.
		localImpl = new LandscapeAdministrationImpl();
		localImpl.loadConfiguration(configurationElement);
	}

	public void testEntry(ScenarioIdentifier scenarioID, String reference) throws EpiBaseException {
		SecurityContext.checkUserPermission("LandscapeView");
		localImpl.testEntry(scenarioID, reference);
	}

	public LandscapeInfo getLandcapeInfoForEntry(String reference) throws EpiBaseException {
		SecurityContext.checkUserPermission("LandscapeView");
		return localImpl.getLandcapeInfoForEntry(reference);
	}

	public void testLandscapeData(ScenarioIdentifier scenarioID, String reference, List<LandscapeEntryValue> data)
		throws EpiBaseException {
		SecurityContext.checkUserPermission("LandscapeView");
		localImpl.testLandscapeData(scenarioID, reference, data);
	}

}
