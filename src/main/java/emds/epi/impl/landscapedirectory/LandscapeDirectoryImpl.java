/*
 * Keeps a directory of installed environment entries and, for each one, a ManagedConnectionFactory
 * built by reflection from the entry type's descriptor. Each factory is reachable by entry
 * reference through environmentMap and by a scenario/type/name key through nameResolverMap.
 * onInstall builds and registers the factories, and releaseConnectionFactory removes them again.
 * Each step also notifies the configured LandscapeSupportProvider list. Imported entries that use
 * a runtime link copy their source's content and register an EnvironmentLinkCallback, so that
 * later source changes flow through overwriteEnvironmentEntry. That method registers a transaction
 * rollback, reinstalls the entry and then signals the listeners of the entry's scenario and the
 * all-scenario listeners.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.StatefulServiceImpl;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeAdministration;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeCleanup;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.LandscapeSupportProvider;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.collection.ConcurrentHashMapEmptyKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Serviceimplementierung des LandscapeDirectory- Entry- Managers
 * 
 */
public class LandscapeDirectoryImpl extends StatefulServiceImpl implements LandscapeDirectory {

	/**
	 * Log records go to the logger named after LandscapeAdministration, not this class, so logging
	 * configuration must target that name.
	 */
	private static Logger logger = Logger.getLogger(LandscapeAdministration.class.getName());

	/**
	 * Name of the child configuration elements read by loadConfiguration; each one describes a
	 * provider class to load.
	 */
	private static String ELEM_SUPPORT = "support";

	/**
	 * Obtained once in the constructor and used by onInstall to look up the entry descriptor by
	 * entry type name.
	 */
	private OrchestraModel orchestra;

	/**
	 * Filled by loadConfiguration in configuration order; every provider notification walks it in
	 * that order.
	 */
	private List<LandscapeSupportProvider> landscapeSupport = new ArrayList<LandscapeSupportProvider>();

	/**
	 * Keyed by scenario ID or ALL_SCENARIO_LISTENER; every access below is synchronized on this
	 * map, because the contains-then-put steps are not atomic on their own.
	 */
	private Map<String, Set<LandscapeChangeListener>> changeListeners = new ConcurrentHashMapEmptyKey<String, Set<LandscapeChangeListener>>();

	/**
	 * Holds the installed entries; a key being present is the test overwriteEnvironmentEntry uses
	 * to decide whether an entry is installed.
	 */
	private Map<Reference<? extends EnvironmentEntry>, ManagedConnectionFactory> environmentMap = new ConcurrentHashMapEmptyKey<Reference<? extends EnvironmentEntry>, ManagedConnectionFactory>();

	/**
	 * Keyed by buildTypeName; two entries with the same scenario, name and type share a key, so
	 * the last one installed wins.
	 */
	private Map<QName, ManagedConnectionFactory> nameResolverMap = new ConcurrentHashMapEmptyKey<QName, ManagedConnectionFactory>();

	/**
	 * Keyed by the linked (target) entry's reference, holding the callback registered on the
	 * source's scenario, so release can deregister exactly that callback.
	 */
	private Map<Reference<?>, LandscapeChangeListener> linkSourceMap = new ConcurrentHashMapEmptyKey<Reference<?>, LandscapeChangeListener>();

	/**
	 * Array with the single element type EnvironmentEntry, passed to the base class constructor.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Class<? extends ScenarioElement>[] helper = new Class[] { EnvironmentEntry.class };

	public LandscapeDirectoryImpl() {
		super(helper);
		orchestra = OrchestraModelImpl.getInstance();
	}

	/**
	 * Throws TechnicalException when the reference is not installed; the cast throws
	 * ClassCastException if the non-XA factory is not of the requested type.
	 */
	public <T extends ConnectionFactory> T getConnectionFactory(Reference<? extends EnvironmentEntry> referenceLandscapeEntry, Class<T> requiredClass) throws EpiBaseException {
		ManagedConnectionFactory factory = environmentMap.get(referenceLandscapeEntry);
		if (factory == null) {
			throw new TechnicalException("Landscape entry not maintained: " + referenceLandscapeEntry, false);
		}
		return requiredClass.cast(factory.getConnectionFactory());
	}

	/**
	 * Builds the same key as onInstall does; a missing entry yields ConfigurationException rather
	 * than null.
	 */
	public ConnectionFactory getConnectionByNameFactory(String scenarioID, String entryName, String typeName) throws EpiBaseException {
		QName resolverName = buildTypeName(scenarioID, entryName, typeName);
		ManagedConnectionFactory factory = nameResolverMap.get(resolverName);
		if (factory != null) {
			return factory.getConnectionFactory();
		}
		throw new ConfigurationException("Landscape entry " + entryName + "/" + typeName + " in scenario " + scenarioID + " not found");
	}

	/**
	 * All providers are loaded before any is initialized, so a load failure stops before any
	 * initialize call; if an initialize call fails, the providers before it stay initialized and
	 * all remain in the list.
	 */
	public void loadConfiguration(ConfigurationElement rootElement) throws Exception {
		for (ConfigurationElement support : rootElement.getChildElements(ELEM_SUPPORT)) {
			LandscapeSupportProvider provider = ClassLoaderHelper.loadTypedClassFromConfiguration(support, LandscapeSupportProvider.class);
			landscapeSupport.add(provider);
		}

		for (LandscapeSupportProvider provider : landscapeSupport) {
			provider.initialize();
		}

	}

	/**
	 * Reuses the provider hook that onInstall calls for a newly installed entry.
	 */
	public void onTestStart(EnvironmentEntry context) throws EpiBaseException {
		for (LandscapeSupportProvider provider : landscapeSupport) {
			provider.onNewEntry(context);
		}
	}

	/**
	 * Reuses the provider hook that firstStepRelease calls when an entry is released.
	 */
	public void onTestEnd(EnvironmentEntry context) throws EpiBaseException {
		for (LandscapeSupportProvider provider : landscapeSupport) {
			provider.onDeleteEntry(context);
		}
	}

	/**
	 * Example: scenario "S1", name "db", type "jdbc" gives namespace URI "S1:jdbc" and local part
	 * "db"; QName equality compares both parts.
	 */
	private QName buildTypeName(String scenarioID, String name, String typeName) {
		return new QName(scenarioID + ":" + typeName, name);
	}

	/**
	 * Instantiates the given connection factory class through its constructor taking the environment entry.
	 */
	@SuppressWarnings("unchecked")
	private ConnectionFactory loadConnectionFactory(ClassLoader owningLoader, String factoryClassName, EnvironmentEntry entry) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		// Create the ConnectionFactory implementation

		Class<ConnectionFactory> entryClass = (Class<ConnectionFactory>) owningLoader.loadClass(factoryClassName);
		// The factory class must have a public constructor taking exactly an EnvironmentEntry,
		// otherwise NoSuchMethodException follows, which onInstall wraps.
		Constructor<ConnectionFactory> constructor = entryClass.getConstructor(EnvironmentEntry.class);
		return constructor.newInstance(entry);
	}

	/**
	 * Uebernimmt den Inhalt der importierten Quelle in die Environment Entry und speichert sie.
	 */
	public static void onOverwriteWithSource(EnvironmentEntry entry) throws EpiBaseException {
		// If the import source cannot be loaded, the entry is left unchanged and nothing is
		// stored; otherwise the copied content is persisted under the entry's own scenario.
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		PersistenceProvider<EnvironmentEntry> persistenceProvider = persistenceService.getPersistenceProvider(EnvironmentEntry.class);

		EnvironmentEntry entrySource = persistenceProvider.loadElementByID(entry.getImportSource());
		if (entrySource != null) {
			entry.importByRuntimeConfiguration(entrySource);
			persistenceProvider.storeScenarioElement(entry.getProcessScenarioID(), entry, null);
		}
	}

	/**
	 * Bridges a source entry to a linked target: a change to the source reference is copied into
	 * the target, and overwriteEnvironmentEntry then reinstalls the target and signals the
	 * target's own listeners, so chains of links propagate.
	 */
	private class EnvironmentLinkCallback implements LandscapeChangeListener {

		private Reference<?> sourceEntry;
		private EnvironmentEntry targetEntry;

		public EnvironmentLinkCallback(Reference<?> sourceEntry, EnvironmentEntry targetEntry) {
			this.sourceEntry = sourceEntry;
			this.targetEntry = targetEntry;
		}

		@Override
		public boolean isInteresting(Reference<EnvironmentEntry> entry) {
			return sourceEntry.equals(entry);
		}

		@Override
		public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) throws EpiBaseException {
			targetEntry.importByRuntimeConfiguration(environmentEntry);
			overwriteEnvironmentEntry(targetEntry);
		}
	};

	@SuppressWarnings("unchecked")
	public void onInstall(ScenarioElement environmentEntry, DeploymentManager deploymentManager) throws EpiBaseException {
		// Every exception inside, including EpiBaseException and reflection failures, is rethrown
		// as a TechnicalException naming the entry.
		try {
			EnvironmentEntry entry = (EnvironmentEntry) environmentEntry;

			// Behandlung, wenn der Link verwendet werden soll
			if (entry.isImported() && entry.isUseRuntimeLink()) {
				// The content is copied from the source before the factories are built, so the
				// factories see the source's values; the callback is then registered on the
				// source's scenario.
				onOverwriteWithSource(entry);
				linkSourceMap.put(entry.getReference(), new EnvironmentLinkCallback(entry.getImportSource(), entry));
				registerChangeListener(entry.getImportSource().getProcessScenarioID(), linkSourceMap.get(entry.getReference()));
			}

			ConnectionFactory connectionFactory = null;
			ConnectionFactory connectionFactoryXA = null;

			// Load the ConnectionFactory class
			EntryDescriptor descriptor = orchestra.lookupEnvironmentDescriptor(entry.getEntryTypeName());

			// This ConfigurationException is also wrapped by the catch below.
			if (descriptor == null) {
				throw new ConfigurationException("The landscape entry type <" + entry.getEntryTypeName() + "> is not configured");
			}

			connectionFactory = loadConnectionFactory(descriptor.getOwningClassLoader(), descriptor.getConnectionFactoryClass(), entry);

			// Without XA support the XA factory stays null and is passed to the managed factory as
			// such.
			if (descriptor.isXAEnabled()) {
				connectionFactoryXA = loadConnectionFactory(descriptor.getOwningClassLoader(), descriptor.getConnectionFactoryXAClass(), entry);
			}

			ManagedConnectionFactory connFactoryManager = new ManagedConnectionFactory(entry.getReference(), connectionFactory, connectionFactoryXA);

			// The maps are written only after both factories are built, so a failed construction
			// leaves both maps unchanged.
			environmentMap.put(entry.getReference(), connFactoryManager);
			nameResolverMap.put(buildTypeName(entry.getProcessScenarioID(), entry.getName(), entry.getEntryTypeName()), connFactoryManager);

			for (LandscapeSupportProvider provider : landscapeSupport) {
				provider.onNewEntry(entry);
			}

			// nur Protokollausgaben
			StringBuilder result = new StringBuilder();
			result.append(entry.getProcessScenarioID() + "/" + entry.getName() + "\n");
			for (LandscapeEntryValue value : entry.getProperties()) {
				// Property names are masked case-insensitively, e.g. "dbPassword" upper-cases to
				// "DBPASSWORD", contains "PASSWORD", and is logged as <hidden>.
				if (value.getName().toUpperCase().contains("PASSWORD")) {
					result.append(value.getName() + " = <hidden>\n");
				} else {
					result.append(value.getName() + " =  " + value.getValue() + "\n");
				}
			}
			logger.config(result.toString());
		} catch (Exception e) {
			throw new TechnicalException("failed to install environment entry: " + environmentEntry.getName(), e, false);
		}
	}

	public void onDeployScenarioElement(Reference<? extends ScenarioElement> name, DeploymentManager deploymentManager) throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		PersistenceProvider<EnvironmentEntry> persistenceProvider = persistenceService.getPersistenceProvider(EnvironmentEntry.class);
		// Works on the persisted entry loaded by reference: linked entries are refreshed from
		// their source and stored, and every other entry only produces an info hint.
		EnvironmentEntry entry = persistenceProvider.loadElementByID(name);

		if (entry.isImported() && entry.isUseRuntimeLink()) {
			onOverwriteWithSource(entry);
		} else {
			deploymentManager.addEntry(DeploymentManager.INFO, "LandscapeDirectory", "Hint: change the landscape entry [" + entry.getEntryTypeName() + "/" + entry.getName() + "] after the deployment");
		}
	}

	@Override
	public void install(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		// JDBC drivers of the scenario are released before the base class install runs.
		OrchestraJdbcDriverManager.getInstance().releaseDriverForScenario(scenario);
		super.install(scenario, deploymentManager);
	}

	@Override
	public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
		// Same driver release as in install, here keyed by the scenario's unique ID.
		OrchestraJdbcDriverManager.getInstance().releaseDriverForScenario(scenario.getUnqiueID());
		super.onReDeploy(scenario, deploymentManager);
	}

	public void onReDeployScenarioElement(ScenarioElement newVersion, DeploymentManager deploymentManager, ScenarioElement previousVersion) throws EpiBaseException {
		EnvironmentEntry entry = (EnvironmentEntry) newVersion;

		// Entries that are neither linked nor original get neither a refresh nor a hint.
		if (entry.isImported() && entry.isUseRuntimeLink()) {
			// bei Links muss der Inhalt ausgetauscht werden
			onOverwriteWithSource(entry);
		} else if (entry.isOriginal()) {
			// es wird zwar ueberschrieben aber der Nutzer muss darauf hingewiesen werden
			deploymentManager.addEntry(DeploymentManager.INFO, "LandscapeDirectory", "Hint: change the landscape entry [" + entry.getEntryTypeName() + "/" + entry.getName() + "] after the deployment");
		}
	}

	@Override
	public void unInstall(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {

		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		PersistenceProvider<EnvironmentEntry> persistenceProvider = persistenceService.getPersistenceProvider(EnvironmentEntry.class);

		// Wenn keine ScenarioID uebergeben wurde, werden alle deployten Entries freigegeben
		List<Reference<EnvironmentEntry>> entries = null;
		// A null scenario releases every deployed entry; references that are not installed are
		// skipped by releaseConnectionFactory.
		if (scenario == null) {
			entries = persistenceProvider.listDeployedElements();
		} else {
			entries = persistenceProvider.listDeployedScenarioElements(scenario);
		}
		if (entries != null) {
			for (Reference<EnvironmentEntry> environmentEntry : entries) {
				releaseConnectionFactory(environmentEntry);
			}
		}
	}

	/**
	 * The caller has already removed the factory from environmentMap; this step removes the link
	 * callback, the name key and notifies providers, reading the entry from the non-XA factory.
	 */
	private void firstStepRelease(ManagedConnectionFactory factory) {
		if (factory == null) {
			return;
		}
		// aufraeumen, wenn ein Link gesetzt war
		EnvironmentEntry entry = factory.getNonXAFactory().getEntry();
		if (entry.isImported() && (linkSourceMap.containsKey(factory.getOwner()))) {
			removeChangeListener(entry.getImportSource().getProcessScenarioID(), linkSourceMap.get(factory.getOwner()));
			linkSourceMap.remove(factory.getOwner());
		}
		// Eintrag aus der Namensaufloesung entfernen
		nameResolverMap.remove(buildTypeName(entry.getProcessScenarioID(), entry.getName(), entry.getEntryTypeName()));
		for (LandscapeSupportProvider provider : landscapeSupport) {
			provider.onDeleteEntry(entry);
		}
	}

	/**
	 * Release all resources held by the non-XA and XA factory of the given managed ConnectionFactory.
	 * 
	 * @param factory
	 */
	public static void freeRessources(ManagedConnectionFactory factory) {
		// A factory is released only if it implements LandscapeCleanup; a null XA factory fails
		// the instanceof test and is skipped.
		if (factory != null) {
			if (factory.getNonXAFactory() instanceof LandscapeCleanup) {
				((LandscapeCleanup) factory.getNonXAFactory()).releaseAll();
			}

			if (factory.getXaFactory() instanceof LandscapeCleanup) {
				((LandscapeCleanup) factory.getXaFactory()).releaseAll();
			}
		}
	}

	/**
	 * Remove the entry from all directories and hand its ConnectionFactory over to the delayed cleanup, if it needs
	 * a delayed release.
	 * 
	 * @param environmentEntry
	 */
	private void releaseConnectionFactory(Reference<?> environmentEntry) {
		// Removing first makes the entry count as not installed at once; an unknown reference ends
		// here with no provider notification.
		ManagedConnectionFactory factory = environmentMap.remove(environmentEntry);
		if (factory == null) {
			return;
		}
		firstStepRelease(factory);
		// Only factories that report needing a delayed release are handed to the cleanup manager;
		// the rest receive no releaseAll call here.
		if (factory.needsDelayedRelease()) {
			DelayedCleanupManager.getInstance().releaseRessources(factory);
		}
	}

	/**
	 * Captures the current callback and factory before they are released.
	 * overwriteEnvironmentEntry calls this only after confirming that the entry is installed, so
	 * the captured factory is present.
	 */
	public void prepareRollbackOperation(final EnvironmentEntry newEntry) throws EpiBaseException {
		final LandscapeChangeListener callback = linkSourceMap.get(newEntry.getReference());
		final ManagedConnectionFactory connFactoryManager = environmentMap.get(newEntry.getReference());

		// On rollback of the current context's transaction, the old callback and factory are put
		// back into all three places they were removed from.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			public void rollback() {
				if (callback != null) {
					linkSourceMap.put(newEntry.getReference(), callback);
					registerChangeListener(newEntry.getImportSource().getProcessScenarioID(), linkSourceMap.get(newEntry.getReference()));
				}

				environmentMap.put(newEntry.getReference(), connFactoryManager);
				nameResolverMap.put(buildTypeName(newEntry.getProcessScenarioID(), newEntry.getName(), newEntry.getEntryTypeName()), connFactoryManager);
			}
		});
	}

	@Override
	public void overwriteEnvironmentEntry(EnvironmentEntry environmentEntry) throws EpiBaseException {
		// For an entry that is not installed, only the listeners are notified; providers and
		// factories are untouched.
		if (environmentMap.containsKey(environmentEntry.getReference()) == false) {
			// Wenn der Eintrag nicht installiert ist, werden nur die Listener benachrichtigt
			signalEnvironmentChange(environmentEntry);
			return;
		}

		// bei fehlerhafter TA soll der bisherige Zustand wiederhergestellt werden
		prepareRollbackOperation(environmentEntry);

		releaseConnectionFactory(environmentEntry.getReference());

		// Passing null as the deployment manager; for a linked entry onInstall re-reads the source
		// and registers a new callback instance.
		onInstall(environmentEntry, null);

		// Providers thus see onDeleteEntry from the release, onNewEntry from the install, and then
		// onChangeEntry.
		for (LandscapeSupportProvider provider : landscapeSupport) {
			provider.onChangeEntry(environmentEntry);
		}
		signalEnvironmentChange(environmentEntry);
	}

	private void signalEnvironmentChange(EnvironmentEntry entry) throws EpiBaseException {
		intSignalEnvironmentEntryChange(entry.getProcessScenarioID(), entry);
		// A listener registered both under the entry's scenario and for all scenarios is called
		// twice.
		intSignalEnvironmentEntryChange(ALL_SCENARIO_LISTENER, entry);
	}

	private void intSignalEnvironmentEntryChange(String scenario, EnvironmentEntry entry) throws EpiBaseException {
		// The lock is held during notification; Java monitors are reentrant, so a listener that
		// calls back into register, remove or overwrite on the same thread proceeds, while other
		// threads wait.
		synchronized (changeListeners) {
			if (!changeListeners.containsKey(scenario)) {
				return;
			}

			// prefetch the reference, to be faster
			Reference<EnvironmentEntry> reference = entry.getReference();

			// first collect the listeners interested in this change, then notify them
			List<LandscapeChangeListener> activeSubscriptions = new ArrayList<LandscapeChangeListener>();
			// Matching listeners are collected first.
			for (LandscapeChangeListener listener : changeListeners.get(scenario)) {
				if (listener.isInteresting(reference)) {
					activeSubscriptions.add(listener);
				}
			}

			// Notification iterates the copy, so callbacks that register or remove listeners
			// through onInstall or release do not modify the set being iterated. A listener that
			// throws stops the notification of the remaining listeners.
			for (LandscapeChangeListener listener : activeSubscriptions) {
				listener.onEnvironmentEntryChanged(entry);
			}
		}
	}

	/**
	 * Key used in changeListeners whenever a null scenario is given.
	 */
	private static String ALL_SCENARIO_LISTENER = "CHANGE.LISTENER.ALL";

	@Override
	public void registerChangeListener(String scenario, LandscapeChangeListener listener) {
		// no scenario means listening on all scenarios
		if (scenario == null) {
			scenario = ALL_SCENARIO_LISTENER;
		}

		synchronized (changeListeners) {
			Set<LandscapeChangeListener> listenerList = null;
			// The set is created on first registration; being a HashSet, registering an equal
			// listener twice keeps a single entry.
			if (!changeListeners.containsKey(scenario)) {
				listenerList = new HashSet<LandscapeChangeListener>();
				changeListeners.put(scenario, listenerList);
			} else {
				listenerList = changeListeners.get(scenario);
			}
			listenerList.add(listener);
		}
	}

	public void removeChangeListener(String scenario, LandscapeChangeListener listener) {
		// no scenario means listening on all scenarios
		if (scenario == null) {
			scenario = ALL_SCENARIO_LISTENER;
		}

		synchronized (changeListeners) {
			// An unknown scenario is ignored, and an emptied set stays in the map.
			if (changeListeners.containsKey(scenario)) {
				changeListeners.get(scenario).remove(listener);
			}
		}
	}

	public String getName() {
		return "LandscapeDirectory";
	}

	/**
	 * Nothing happens on startup; factories are created per entry in onInstall.
	 */
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {

	}

	/**
	 * Only the providers are released; installed factories and the maps are left as they are.
	 */
	public void releaseService() {
		for (LandscapeSupportProvider provider : landscapeSupport) {
			provider.release();
		}
	}
}
