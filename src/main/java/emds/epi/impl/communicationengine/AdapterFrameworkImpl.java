/*
 * Runs the channels (adapters) of the communication engine on this server node. Each installed
 * channel gets a ResourcePoolImpl of ChannelInstance objects in registeredAdapters, keyed by its
 * reference. This class is also the pool's ResourceFactory: it builds instances from the adapter
 * class named by the channel type. Deployment callbacks create, start, stop and remove these
 * pools. Start and stop also store a running flag (1 or 0) through AdapterStatePersistence, resume
 * or pause the channel's queue topic, and fire the CHANNEL.* alert variables to subscribers.
 * adapterStatePersistence is assigned only in loadConfiguration, so that call has to come before
 * any method that reads or writes adapter state.
 */
package emds.epi.impl.communicationengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.StatefulServiceImpl;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.AdapterRuntimeState;
import emds.epi.decl.server.communicationengine.AdapterStatePersistence;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiService;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.TopicInfo;
import emds.epi.decl.server.queuing.WorkQueueReader;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ResourceFactory;
import emds.util.ResourcePoolImpl;
import emds.util.collection.ConcurrentHashMapEmptyKey;
import emds.util.type.SimpleTypes;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import soffico.alert.DefaultAlertSubscriptionHandler;
import soffico.alert.decl.AlertVariableSource;
import soffico.alert.decl.VariableDecl;
import soffico.alert.decl.VariableReference;
import soffico.alert.server.decl.AlertPublisher;
import soffico.alert.server.decl.AlertSubscriber;
import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * The glue between the communication engine and the runtime server. Managing
 * adapter instances, starting, stopping, configuring provides unified access to
 * the adapters
 */
public class AdapterFrameworkImpl extends StatefulServiceImpl implements AlertVariableSource, AlertPublisher,
		AdapterFramework, ResourceFactory<ChannelInstance, Reference<Channel>>
{

	/**
	 * Shared runtime logger; every lifecycle step below logs the channel reference it works on.
	 */
	private static Logger logger = Logger.getLogger("emds.runtime");

	private static final String ELEMENT_PERSISTENCE = "persistence";

	/**
	 * Default for maxChannelInstances. It is used when no scheduling element is configured or the
	 * configured value is below 1.
	 */
	private static final int MAX_INSTANCES_PER_CHANNEL = 10;

	private static final String ELEMENT_SCHEDULING = "scheduling";

	private static final String ATTRIBUTE_MAX_INSTANCE = "maxinstance";

	/**
	 * Names of the optional public static hooks that executeDeploymentMethod looks up by
	 * reflection on the adapter class; each takes a single Channel argument.
	 */
	private static final String METHOD_ON_DEPLOY = "onDeploy";

	private static final String METHOD_ON_UNDEPLOY = "onUnDeploy";

	private static final String METHOD_ON_REDEPLOY = "onReDeploy";

	/**
	 * Alert variable names. All three are declared in getVariablesDeclarations and fired with a
	 * channel reference and a boolean value.
	 */
	static final String VAR_RUNNING = "CHANNEL.RUNNING";

	static final String VAR_AVAILABLE = "CHANNEL.AVAILABLE";

	static final String VAR_INSTALLED = "CHANNEL.INSTALLED";

	/** holding the active adapters */
	protected Map<Reference<Channel>, ResourcePoolImpl<ChannelInstance, Reference<Channel>>> registeredAdapters = new ConcurrentHashMapEmptyKey<Reference<Channel>, ResourcePoolImpl<ChannelInstance, Reference<Channel>>>();

	/** the event publisher reporting incoming messages from external sources */

	private EventPublisher eventPublisher = new EventPublisherStandardImpl();

	/** converter from java datatype to a readable datetime */

	private DateFormat dateFormater = new SimpleDateFormat("HH:mm:ss ' '" + "dd.MM.yyyy");

	/**
	 * Stores the per-channel running flag, keyed by the reference's string form: 1 means running
	 * and 0 means stopped. When no flag is stored, the load returns null.
	 */
	private AdapterStatePersistence adapterStatePersistence;

	/**
	 * Resolves a channel type name to its descriptor, which supplies the adapter class, its class
	 * loader and whether the channel is inbound.
	 */
	private OrchestraModel orchestra;

	/**
	 * Pool size for outbound channels configured with more than one instance. It can be overridden
	 * by the maxinstance attribute in loadConfiguration.
	 */
	private int maxChannelInstances = MAX_INSTANCES_PER_CHANNEL;

	/**
	 * Keeps the alert subscribers and pushes the CHANNEL.* events to them. Its source id is the
	 * same name that getName returns.
	 */
	private DefaultAlertSubscriptionHandler alertSubscriptions = new DefaultAlertSubscriptionHandler(
			"CommunicationEngine");

	// constructor

	static Class<? extends ScenarioElement>[] helper = new Class[] { Channel.class };

	/**
	 * Hands the one-element array holding Channel.class to the base service, then takes the shared
	 * orchestra model for channel type lookups.
	 */
	public AdapterFrameworkImpl()
	{
		super(helper);
		orchestra = OrchestraModelImpl.getInstance();
	}

	/**
	 * sets the event publisher used by inbound channels to propagate external
	 * events to the process engine
	 *
	 * @param publisher
	 *            the event publisher API
	 */
	@Override
	public void setEventPublisher(final EventPublisher publisher)
	{
		// createResource hands the publisher to an inbound instance only when it creates it.
		// Instances that already exist keep the publisher they were given.
		this.eventPublisher = publisher;
	}

	/**
	 * Get a reference to the requested channel instance
	 * 
	 * WARNING: DO NOT CALL ANY SERVICE OR CHANNEL OPERATION ON THE RETURNED
	 * INSTANCE!!
	 *
	 * @param channelRef
	 *            The id of the channel we need
	 * @return the channel instance or null if not available
	 */
	@Override
	public ChannelInstance getReference(final Reference<Channel> channelRef) {

		// Returns the first instance in the pool without acquiring it, so another caller may be
		// using it at the same time. Returns null when the channel has no pool on this node.
		ChannelInstance channelInstance = null;
		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.get(channelRef);
		if (adapterPool != null) {
			channelInstance = adapterPool.getAll().get(0);
		}

		return channelInstance;
	}

	/**
	 * directly gets the references to all registered adapters.
	 * 
	 * WARNING: DO NOT CALL ANY SERVICE OR CHANNEL OPERATION ON THE RETURNED
	 * INSTANCE!!
	 *
	 * @return The list of references

	 */
	@Override
	public Set<Reference<Channel>> getRegisteredAdapters()
	{
		// resendEvents iterates this key set to re-fire running events, and shutdown iterates it
		// to stop every channel.
		return registeredAdapters.keySet();
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	/**
	 * starts the given adapter
	 *
	 * @param channelRef
	 *            the id of the adapter to start
	 * @throws EpiBaseException
	 */
	@Override
	public void startAdapter(final Reference<Channel> channelRef) throws EpiBaseException {

		// Looked up before logging. A missing pool means the channel is not installed on this
		// node, so only the persisted flag can be changed.
		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.get(channelRef);

		logger.log(Level.INFO, "Starting adapter {0}", channelRef);

		if (adapterPool == null) {
			// not deployed here
			final PersistenceService persistenceService = ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			final PersistenceProvider<Channel> provider = persistenceService.getPersistenceProvider(Channel.class);
			final Channel channel = provider.loadElementByID(channelRef);

			// The channel exists in persistence but not here, so only flag 1 is stored. onActivate
			// starts it once it is installed on this node.
			if (channel != null) {
				adapterStatePersistence.storeAdapterState(new AdapterRuntimeState(channelRef.toString(),
						1));
				return;
			} else {
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_start_channel._channel_is_not_installed"), false);
			}
		} else {
			// start it
			adapterPool.disableAutomaticCreation();
			// Automatic creation stays off while every instance is started. The finally block
			// switches it back on, whether the start succeeds or fails.
			try {
				final List<ChannelInstance> allChannels = adapterPool.getAll();
				for (final ChannelInstance channel : allChannels) {
					channel.start();
				}
			} catch (final EpiBaseException e) {
				// One failed start stops every pooled instance, so none is left half running. Flag
				// 0 is stored and the exception is rethrown; the queue topic is not resumed.
				logger.log(Level.SEVERE, "Failed to start channel", e);
				for (final ChannelInstance channel : adapterPool.getAll()) {
					channel.stop();
				}
				adapterStatePersistence.storeAdapterState(new AdapterRuntimeState(channelRef.toString(),
						0));
				throw e;
			} finally {
				adapterPool.enableAutomaticCreation();
			}

			// The running flag is written only after every instance has started.
			adapterStatePersistence.storeAdapterState(new AdapterRuntimeState(channelRef.toString(),
					1));

			final QueueFactory queueFactory = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
			// The queue topic is resumed only after the instances run. This is the reverse of
			// stopAdapter, which pauses the topic before it stops them.
			queueFactory.resumeTopic(QueueConstants.getTopicForReference(channelRef), "runtime");

			// notify the alert subscribers
			alertSubscriptions.onEventOccured(VAR_RUNNING, channelRef, true);
		}
	}

	/**
	 * stops the given adapter
	 *
	 * @param channelRef
	 *            the id of the adapter to stop
	 * @param isShutdown
	 * @throws EpiBaseException
	 */
	@Override
	public void stopAdapter(final Reference<Channel> channelRef, final boolean isShutdown) throws EpiBaseException {

		// isShutdown true is used by deactivation, uninstall and shutdown. It suppresses stop
		// errors and leaves the persisted flag untouched.
		logger.log(Level.INFO, "Stopping adapter {0}", channelRef);

		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.get(channelRef);
		if (adapterPool == null) {
			// not deployed here
			final PersistenceService persistenceService = ServiceRegistry.getServiceInstance(
					"PersistenceService", PersistenceService.class);
			final PersistenceProvider<Channel> provider = persistenceService.getPersistenceProvider(Channel.class);
			final Channel channel = provider.loadElementByID(channelRef);

			// The channel exists in persistence but not on this node, so only flag 0 is stored,
			// and onActivate will not start it here.
			if (channel != null) {
				adapterStatePersistence.storeAdapterState(new AdapterRuntimeState(channelRef.toString(),
						0));
				return;
			} else {
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_stop_channel._channel_is_not_installed"), false);
			}
		} else {

			final QueueFactory queueFactory = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
			// The topic is paused before any instance stops, under the same "runtime" owner string
			// that startAdapter uses to resume it.
			queueFactory.pauseTopic(QueueConstants.getTopicForReference(channelRef), "runtime");

			// avoid resource check ...we need to stop all instances
			adapterPool.disableAutomaticCreation();

			// stop it
			try {
				final List<ChannelInstance> allChannels = adapterPool.getAll();
				for (final ChannelInstance channel : allChannels) {
					// Each instance is stopped and then its state is reset. A thrown
					// EpiBaseException ends the loop at that instance.
					channel.stop();
					channel.resetAdapterState();
				}
			} catch (final EpiBaseException e) {
				// Outside shutdown, the error reaches the caller and no flag is stored. During
				// shutdown it is dropped and the method goes on to the alert event.
				if (!isShutdown) {
					throw e;
				}
			} finally {
				// reactivate automatic creation
				adapterPool.enableAutomaticCreation();
			}

			// in shutdown mode the state would be overridden
			if (!isShutdown) {
				// When isShutdown is true, the flag stays at its previous value, for example 1.
				// onActivate then restarts the channel when the server comes back.
				adapterStatePersistence.storeAdapterState(new AdapterRuntimeState(channelRef.toString(),
						0));
			}

			// notify the alert subscribers
			alertSubscriptions.onEventOccured(VAR_RUNNING, channelRef, false);
		}
	}

	/**
	 * stops the adapter
	 *
	 * @param channelRef
	 *            the adapter to stop
	 * @throws EpiBaseException
	 */
	@Override
	public void stopAdapter(final Reference<Channel> channelRef) throws EpiBaseException {
		// Normal stop: errors propagate and flag 0 is persisted.
		stopAdapter(channelRef, false);
	}

	/**
	 * returns the generic adapter state (doesn't need a valid adapter)
	 *
	 * @param channelRef
	 *            The adapter to get the state of
	 * @return The adapter state
	 * @throws EpiBaseException
	 */
	public AdapterState getDerivedAdapterState(final Reference<Channel> channelRef) throws EpiBaseException {

		// Builds the state from the persisted flag alone. -1 means no flag is stored. -2 means a
		// flag is stored but this node holds no pool. Any other value is the stored flag with the
		// mode text Running, Stopped or Undefined.
		logger.log(Level.INFO, "Getting adapterstate {0}", channelRef);

		// create the state
		final AdapterRuntimeState theState = adapterStatePersistence.loadAdapterState(channelRef.toString());
		final AdapterState adapterState = new AdapterState();
		final AdapterDetailList details = new AdapterDetailList();

		String mode;
		// Example: stored flag 1 with a pool gives state 1 and mode Running. Stored flag 1 without
		// a pool gives state -2 and mode Not running. No stored flag gives state -1 and an error
		// detail.
		if (theState == null) {
			adapterState.setAdapterState(-1);
			details.addAdapterDetail("Error", "Message",
					"Failed to load adapter state. <" + channelRef.toString() + ">");
		} else {
			adapterState.setAdapterState(theState.getAdapterState());
			details.addAdapterDetail("Environment", "State", "Deployed at adapter framework");
			// SimpleDateFormat is not thread-safe, so each call formats with its own clone of the
			// shared formatter.
			if (theState.getChangedAt() != null) {
				details.addAdapterDetail("Environment", "Changed At",
						((DateFormat) dateFormater.clone()).format(theState.getChangedAt()));
			}
			if (registeredAdapters.containsKey(channelRef)) {
				if (theState.getAdapterState() == 1) {
					mode = "Running";
				} else if (theState.getAdapterState() == 0) {
					mode = "Stopped";
				} else {
					mode = "Undefined";
				}
			} else {
				// not running on this server
				adapterState.setAdapterState(-2);
				mode = "Not running";
			}
			details.addAdapterDetail("Environment", "Mode", mode);
		}

		adapterState.setDetailInfo(details.getData());
		// This is only a placeholder. getAdapterState overwrites it with the instance's error when
		// the pool has exactly one instance.
		adapterState.setLastError("no information available");
		return adapterState;
	}

	/**
	 * retrieves the current queue size of the provided channel
	 * 
	 * @param channelReference
	 *            the adapter to check
	 * @return the queue size or null if it cannot be read
	 * @throws TechnicalException
	 *             thrown if the queue size cannot be read
	 */
	private Long getAdapterQueueSize(final Reference<Channel> channelReference) throws TechnicalException {
		// Reads the snapshot of the CHANNEL.OUT.INVOCATION.QUEUESIZE KPI, filtered by the
		// channel's scenario ID and qualified name.
		final KpiService eventService = ServiceRegistry.getServiceInstance("KpiService", KpiService.class);
		final KpiFilterCriteria filter = new KpiFilterCriteria();
		final List<KpiFilterCriteria> filterList = new ArrayList<KpiFilterCriteria>();
		final List<KpiDimensionValue> dimFilter = new ArrayList<KpiDimensionValue>();
		dimFilter.add(new KpiDimensionValue("SCENARIO", channelReference.getProcessScenarioID()));
		dimFilter.add(new KpiDimensionValue("REFERENCE", channelReference.getQualifiedName().toString()));
		filter.setBusinessEventClass("CHANNEL.OUT.INVOCATION.QUEUESIZE");
		filter.setSelectCriteria(dimFilter);
		filterList.add(filter);
		final List<KpiAbsolute> kpiValues = eventService.getSnapshot(filterList);
		Long queueSize = null;
		// Only the first matching KPI value is used, and it is read as an integral value. An empty
		// snapshot yields null, and no queue size detail is added.
		if (kpiValues.size() > 0) {
			queueSize = ((KpiIntegralValue) kpiValues.get(0).getValue()).getValue();
		}
		return queueSize;
	}

	/**
	 * returns the translated adapter state
	 *
	 * @param channelRef
	 *            The adapter to get the state of
	 * @return The adapter state
	 * @throws EpiBaseException
	 */
	public AdapterState getAdapterState(final Reference<Channel> channelRef) throws EpiBaseException {
		// Unlike getDerivedAdapterState, a channel without a pool on this node gives null here
		// rather than a state object.
		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.get(channelRef);
		if (adapterPool == null) {
			return null;
		}

		AdapterState result;
		int counter = 1;
		final AdapterDetailList details = new AdapterDetailList();

		// Starts from the derived state, so the state code and the default last error come from
		// the persisted flag.
		result = getDerivedAdapterState(channelRef);

		final List<ChannelInstance> instances = adapterPool.getAll();

		// read the queue size
		if (instances.size() > 0) {
			final Long queueSize = getAdapterQueueSize(channelRef);
			if (queueSize != null) {
				details.addAdapterDetail("Environment", "Queue-Size", queueSize.longValue());
			}
		}

		for (final ChannelInstance channel : instances) {
			final AdapterState channelState = channel.getState();
			// With one instance, its details and last error are copied directly. With several,
			// each block gets an "Adapter instance #n" header and an error row. If any instance
			// has a non-empty error, the overall last error becomes a generic message.
			if (instances.size() == 1) {
				if (channelState != null) {
					details.addAll(channelState.getDetailInfo());
					result.setLastError(channelState.getLastError());
				}
			} else {
				// Example: two instances, where the second reports the error "x". The rows are #1,
				// its details, an empty error row, then #2, its details and "x". The result's last
				// error becomes "Errors occured in adapters instances".
				details.addAdapterDetail("INFO", "Instance", "Adapter instance #" + counter);
				details.addAll(channelState.getDetailInfo());
				details.addAdapterDetail("ERROR", "Last instance error", channelState.getLastError());
				if (channelState.getLastError() != null && channelState.getLastError().length() > 0) {
					result.setLastError("Errors occured in adapters instances");
				}
			}
			counter++;
		}

		// The detail list built in this method is set on the result last.
		result.setDetailInfo(details.getData());

		return result;
	}

	// ===========================================================
	// Management
	// ===========================================================
	@Override
	public void loadConfiguration(final ConfigurationElement element) throws Exception {

		// Reads the communication engine configuration element; it has to run before any lifecycle
		// or state call.
		logger.log(Level.INFO, "Loading configuration for AdapterFramework");

		// A missing persistence element is fatal: no state could be stored, so a
		// ConfigurationException is thrown.
		final ConfigurationElement persistence = element.getChild(ELEMENT_PERSISTENCE);
		if (persistence == null) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.element_{0}_is_missing_in_communication_engine",
					new Object[] { ELEMENT_PERSISTENCE }));
		} else {
			// The persistence implementation class is named in the configuration element and
			// loaded by ClassLoaderHelper.
			adapterStatePersistence =
					(AdapterStatePersistence) ClassLoaderHelper.loadClassFromConfiguration(persistence);
		}

		// reading the instance values
		final ConfigurationElement schedule = element.getChild(ELEMENT_SCHEDULING);
		if (schedule != null) {
			// A scheduling element without a numeric maxinstance makes Integer.parseInt throw
			// NumberFormatException. Example: maxinstance="0" passes parsing, and the check below
			// resets it to 10.
			maxChannelInstances = Integer.parseInt(schedule.getAttribute(ATTRIBUTE_MAX_INSTANCE));
		}
		if (maxChannelInstances < 1) {
			maxChannelInstances = MAX_INSTANCES_PER_CHANNEL;
		}
	}

	@Override
	public void onInstall(final ScenarioElement element, final DeploymentManager deploymentManager) throws EpiBaseException {

		// Builds the channel's pool and registers it, but does not start anything; starting
		// happens in onActivate or startAdapter.
		logger.log(Level.INFO, "Installing channel at adapter framework {0}", element.getReference());

		final QueueFactory queueFactory = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		final Channel channel = (Channel) element;
		final ChannelDescriptor descriptor = orchestra.lookupChannelType(channel.getChannelTypeName());

		int numOfInstances = 1;

		KpiChannelFactory.getOrInit(channel);

		// we install one instance and used this one for deployment actions
		// numOfInstances are installed on start time
		if (!descriptor.isIngoingChannel()) {
			// Example: an outbound channel configured with 3 instances gets a pool size of
			// maxChannelInstances, for example 10, not 3. A channel configured with 1 keeps 1.
			// Inbound channels always get 1 and acquire no queue quality of service.
			if (channel.getNumberOfInstances() > 1) {
				numOfInstances = maxChannelInstances;
			}
			queueFactory.acquireQualityOfService(channel.getQualifiedName(), numOfInstances);
		}

		// This class is passed as the factory, so the pool creates instances through
		// createResource.
		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> pool =
				new ResourcePoolImpl<ChannelInstance, Reference<Channel>>(
					numOfInstances, this, element.getReference());
		// Runs before the pool is put into the map. If it throws, no half-built entry is
		// registered.
		pool.initialize(1, element.getReference());

		KpiChannelFactory.getOrInit(channel);
		// Registered under the channel's own reference. From here on, start, stop and state calls
		// find this pool.
		registeredAdapters.put(channel.getReference(), pool);

		alertSubscriptions.onEventOccured(VAR_INSTALLED, element.getReference(), true);
	}

	@Override
	public void onActivate(final Reference<? extends ScenarioElement> channelRef, final DeploymentManager deploymentManager)
			throws EpiBaseException {

		// Starts the channel when no flag is stored, as for a fresh install, or when the flag is
		// 1. A stored 0 keeps a stopped channel stopped across restarts.
		logger.log(Level.INFO, "Activating adapter {0}", channelRef);
		final AdapterRuntimeState adapterState = adapterStatePersistence.loadAdapterState(channelRef.toString());
		if (adapterState == null || adapterState.getAdapterState() == 1) {
			startAdapter((Reference<Channel>) channelRef);
		}
	}

	@Override
	public void onDeActivate(final Reference<? extends ScenarioElement> channelRef, final DeploymentManager deploymentManager)
			throws EpiBaseException {

		logger.log(Level.INFO, "DeActivating adapter {0}", channelRef);
		// Channels without a pool on this node are skipped. isShutdown true keeps the persisted
		// running flag for the next activation.
		if (!registeredAdapters.containsKey(channelRef)) {
			return;
		}

		stopAdapter((Reference<Channel>) channelRef, true);
	}

	@Override
	public void onUnInstall(final Reference<? extends ScenarioElement> channelRef, final DeploymentManager deploymentManager)
			throws EpiBaseException {

		// Stops the channel in shutdown mode, so stop errors cannot prevent the removal that
		// follows.
		logger.log(Level.INFO, "UnInstalling adapter {0}", channelRef);
		if (!registeredAdapters.containsKey(channelRef)) {
			return;
		}

		stopAdapter((Reference<Channel>) channelRef, true);

		final QueueFactory queueFactory = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);

		// The pool leaves the map before it is closed, so calls that arrive meanwhile see the
		// channel as not registered.
		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.remove(channelRef);

		// The queue quality of service taken in onInstall is released under the same qualified
		// name.
		queueFactory.releaseQualityOfService(channelRef.getQualifiedName());
		adapterPool.close();
		registeredAdapters.remove(channelRef);

		// Drops the KPI manager set up by KpiChannelFactory in onInstall.
		KpiChannelFactory.invalidateKpiManager(channelRef);

		logger.info("Removed adapter: " + channelRef);

		// notify the alert subscribers
		alertSubscriptions.onEventOccured(VAR_INSTALLED, channelRef, false);
	}

	/**
	 * initializes the queue state KPIs of the channels from the queue manager
	 * 
	 * @throws EpiBaseException
	 *             thrown on queue problems
	 */
	@Override
	public void startup(final DeploymentManager deploymentManager) throws EpiBaseException {

		// Seeds the channel KPI state from the queues at startup. It uses the node ID from master
		// data to read this node's share of work items for adapter operations.
		final QueueFactory queueFactory = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		final MasterdataService masterdataService = ServiceRegistry.getServiceInstance("MasterdataService",
				MasterdataService.class);
		final ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine", ProcessEngine.class);

		final String nodeID = masterdataService.getParameterValue("runtime.nodeid");

		WorkQueueReader queueReader = null;

		// Both the sequential FIFO queue and the best-effort queue are read, each with persistent
		// quality of service.
		queueReader = queueFactory.lookupQueueReader("Fifo.Sequential", QualityOfService.PERSISTENT);
		preareQueueStateKPI(queueReader.getTopicDistribution(nodeID, processEngine.getWorkitemsForAdapterOperstions()));

		queueReader = queueFactory.lookupQueueReader(QueueConstants.QUEUE_NAME_BEST_EFFORT, QualityOfService.PERSISTENT);
		preareQueueStateKPI(queueReader.getTopicDistribution(nodeID, processEngine.getWorkitemsForAdapterOperstions()));
	}

	/**
	 * prepares the data for the related channel state info: size of the item
	 * queue is set
	 * 
	 * @param kpiState
	 *            the queue distribution
	 * @throws EpiBaseException
	 *             thrown on instance values set error
	 */
	private void preareQueueStateKPI(final List<TopicInfo> kpiState) throws EpiBaseException {

		// Each topic is mapped back to its channel reference, and that channel's KPI state is
		// reset to the topic's count of enqueued items.
		for (final TopicInfo info : kpiState) {
			final Reference<Channel> reference =
					QueueConstants.getReferenceForTopic(info.getItemTopic(), Channel.class);
			KpiChannelManager.resetChannelState(reference, info.getEnqueuedItems());
		}
	}

	@Override
	public void shutdown(final DeploymentManager deploymentManager) throws EpiBaseException {
		// The base service shuts down first. Then each registered channel is stopped in shutdown
		// mode, and the map is cleared so later lookups find no pool.
		super.shutdown(deploymentManager);

		if (registeredAdapters.size() > 0) {
			for (final Reference<Channel> channelRef : registeredAdapters.keySet()) {
				onShutdown(channelRef, deploymentManager);
			}
		}
		registeredAdapters.clear();
	}

	@Override
	public void onShutdown(final Reference<? extends ScenarioElement> adapterReference, final DeploymentManager deploymentManager)
			throws EpiBaseException {

		// Channels without a pool on this node are skipped. The stop leaves the persisted flag
		// unchanged, so onActivate can restart the channel later.
		logger.log(Level.INFO, "shutdown adapter {0}", adapterReference);
		if (!registeredAdapters.containsKey(adapterReference)) {
			return;
		}

		stopAdapter((Reference<Channel>) adapterReference, true);
		logger.info("Stopped adapter: " + adapterReference);
	}

	// =====================================================================
	// Channel Methods
	// =====================================================================

	/**
	 * resets the adapter state properties
	 *
	 * @param refChannel
	 *            the adapter to reset
	 * @throws EpiBaseException
	 */
	public void resetAdapterState(final Reference<Channel> refChannel) throws EpiBaseException {

		// Resets every pooled instance. Channels without a pool on this node are silently skipped.
		logger.log(Level.INFO, "resetting adapter state {0}", refChannel);

		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.get(refChannel);
		if (adapterPool == null) {
			return;
		}

		final List<ChannelInstance> instances = adapterPool.getAll();
		for (final ChannelInstance channel : instances) {
			channel.resetAdapterState();
		}

	}

	// ===========================================================
	// Service Handling
	// ===========================================================

	/**
	 * @return the service name
	 */
	@Override
	public String getName()
	{
		// The same name is used as the alert source id given to the subscription handler.
		return "CommunicationEngine";
	}

	/**
	 * release the service resources
	 */
	@Override
	public void releaseService()
	{
		// nothing
	}

	// ===========================================================
	// RessourceFactory implementation
	// ===========================================================
	@Override
	public ChannelInstance getExclusiveReference(final Reference<Channel> channelRef) throws EpiBaseException {

		// Callers must hand the instance back through releaseChannel. Unregistered channels fail
		// with a TechnicalException.
		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.get(channelRef);
		if (adapterPool == null) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.the_required_channel_is_not_registered:_{0}",
					new Object[] { channelRef.toString() }), true);
		}

		// Waits up to the 10000 timeout for a free instance. Both null and the missing-pool case
		// above become a TechnicalException flagged true, unlike the false used in startAdapter.
		final ChannelInstance channelInstance = adapterPool.aquireResource(10000L);
		if (channelInstance == null) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.currently_no_channel_resource_is_available:_{0}",
					new Object[] { channelRef.toString() }), true);
		}

		return channelInstance;
	}

	@Override
	public void releaseChannel(final Reference<Channel> channelRef,
							   final ChannelInstance channelInstance) {

		// After uninstall the pool is gone, so a late release does nothing and the instance is not
		// returned to any pool.
		final ResourcePoolImpl<ChannelInstance, Reference<Channel>> adapterPool = registeredAdapters.get(channelRef);
		if (adapterPool == null) {
			return;
		}

		adapterPool.releaseResource(channelInstance);
	}

	/**
	 * Pool callback: loads the channel definition from its process scenario and builds the
	 * instance from it.
	 */
	@Override
	public ChannelInstance createResource(final Reference<Channel> channelRef,
			final boolean isInit) throws EpiBaseException {

		// read the channel definition
		final PersistenceService persistenceService =
				ServiceRegistry.getServiceInstance(
						"PersistenceService", PersistenceService.class);
		final ProcessScenarioReader processScenario =
				persistenceService.getProcessScenario(channelRef.getProcessScenarioID());
		final Channel channel = processScenario.load(channelRef);

		return createResource(channel, isInit);
	}

	/**
	 * Nothing is closed here; an instance dropped by the pool keeps whatever its stop left behind.
	 */
	@Override
	public void freeResource(final ChannelInstance resource) {
		// do ignore. Garbage collection will take care
	}

	/**
	 * creates the channel instance
	 *
	 * @param channel
	 *            the channel definition
	 * @param isInit
	 *            true if during deployment
	 * @return the created instance
	 * @throws EpiBaseException
	 */
	public ChannelInstance createResource(final Channel channel,
			final boolean isInit) throws EpiBaseException {

		// The adapter class is loaded through the class loader owned by the channel type's
		// descriptor. It is instantiated through its no-argument constructor.
		logger.log(Level.INFO, "creating new channel instance {0}", channel.getReference());

		// Get the adapter
		final String channelTypeName = channel.getChannelTypeName();
		final ChannelDescriptor descriptor = orchestra.lookupChannelType(channelTypeName);

		try {

			// Checked inside the try, so this ConfigurationException goes through the catch below
			// like any other failure.
			if (descriptor == null) {
				throw new ConfigurationException(LocalizedStringRepository.get(
						"exception.the_channel_type_[{0}]_is_not_configured",
						new Object[] { channelTypeName }));
			}

			final Class<?> clsToCreate =
					descriptor.getOwningClassLoader().loadClass(descriptor.getAdapterClass());

			ChannelInstance channelInstance = (ChannelInstance) clsToCreate.newInstance();

			// on inbound channels the source is injected for publishing events
			if (channelInstance instanceof InboundChannel) {
				channelInstance.init(channel);
				channelInstance.setName(channel.getQualifiedName());
				((InboundChannel) channelInstance).assignEventPublisher(eventPublisher);
			} else {
				// on outbound channels ...we need an extended version of
				// the channel for generating KPIs
				channelInstance = new KpiOutboundChannel((OutboundChannel) channelInstance);
				channelInstance.init(channel);
				channelInstance.setName(channel.getQualifiedName());
			}

			logger.info("Registered adapter: " + channel.getQualifiedName());

			// Only instances not created during initialisation check the persisted flag. With flag
			// 1 they come up already started, matching the instances started in startAdapter.
			if (!isInit) {
				final AdapterRuntimeState currentState =
						adapterStatePersistence.loadAdapterState(channel.getQualifiedName().toString());
				if (currentState != null && currentState.getAdapterState() == 1) {
					logger.log(Level.INFO, "starting channel {0}", channel.getReference());
					channelInstance.start();
				}
			}
			return channelInstance;

		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Failed to create channel instance", e);
			// EpiBaseException passes through unchanged. Anything else, such as a class-loading or
			// cast error, is logged and wrapped in a TechnicalException.
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			}
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.failed_to_install_channel"), e, false);
		}
	}

	/**
	 * Runs an optional deployment hook: a public static method with the given name that takes one
	 * Channel on the adapter class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void executeDeploymentMethod(final String method,
			final Reference<? extends ScenarioElement> channelRef,
			final DeploymentManager deploymentManager) throws EpiBaseException {

		// fetch the definition from the database (deployment scenario!)
		final PersistenceService persistenceService =
				ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);

		final PersistenceProvider<Channel> persistenceProvider =
				persistenceService.getPersistenceProvider(Channel.class);
		// Uses the latest stored version of the channel, because at deployment time the definition
		// may not yet be installed in the runtime.
		final Channel channel = persistenceProvider.loadLastElementByID(channelRef);

		final String channelTypeName = channel.getChannelTypeName();
		final ChannelDescriptor descriptor = orchestra.lookupChannelType(channelTypeName);
		try {
			final Class<?> clsToCreate =
					descriptor.getOwningClassLoader().loadClass(descriptor.getAdapterClass());

			final Method deployMethod =
					clsToCreate.getMethod(method, new Class<?>[] { Channel.class });
			// The null target means only static methods work here.
			deployMethod.invoke(null,
					new Object[] { channel });

		} catch (final NoSuchMethodException e) {
			// the adapter class does not provide this deployment hook
		} catch (final Exception e) {
			// Any failure other than a missing hook, including an exception thrown inside the
			// hook, is wrapped and flagged true.
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.failed_to_deploy_channel"), e, true);
		}
	}

	@Override
	public void onDeployScenarioElement(final Reference<? extends ScenarioElement> channelRef, final DeploymentManager deploymentManager)
					throws EpiBaseException {

		// Flag 1 is stored before the hook runs, so a freshly deployed channel starts when
		// onActivate runs.
		adapterStatePersistence.storeAdapterState(
				new AdapterRuntimeState(channelRef.toString(), 1));

		executeDeploymentMethod(METHOD_ON_DEPLOY, channelRef, deploymentManager);

		// notify the alert subscribers
		alertSubscriptions.onEventOccured(VAR_AVAILABLE, channelRef, true);
	}

	@Override
	public void onUnDeployScenarioElement(
			final Reference<? extends ScenarioElement> channelRef,
			final DeploymentManager deploymentManager) throws EpiBaseException {

		// After the hook runs, the persisted flag is deleted and the channel's queue topic is
		// removed.
		executeDeploymentMethod(METHOD_ON_UNDEPLOY, channelRef, deploymentManager);
		adapterStatePersistence.deleteAdapterState(channelRef.toString());

		final QueueFactory queueFactory =
				ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		queueFactory.deleteTopic(QueueConstants.getTopicForReference(channelRef), "runtime");

		// notify the alert subscribers
		alertSubscriptions.onEventOccured(VAR_AVAILABLE, channelRef, false);
	}

	@Override
	public void onReDeployScenarioElement(final ScenarioElement newVersion, final DeploymentManager deploymentManager,
			final ScenarioElement oldVersion) throws EpiBaseException {

		final QueueFactory queueFactory =
				ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		// The hook receives the new version's reference; the queue topic is then deleted. The
		// persisted running flag is left as it is.
		executeDeploymentMethod(METHOD_ON_REDEPLOY, newVersion.getReference(), deploymentManager);
		queueFactory.deleteTopic(QueueConstants.getTopicForReference(newVersion.getReference()), "runtime");

		// notify the alert subscribers
		alertSubscriptions.onEventOccured(VAR_AVAILABLE, newVersion.getReference(), true);
	}

	/* **************************************************************** */
	/* 					Alert-Framework support							*/
	/* **************************************************************** */

	@Override
	public void subscribe(final AlertSubscriber subscriber,
						  final Set<VariableReference> variableRefs) {
		alertSubscriptions.subscribe(subscriber, variableRefs);
	}

	@Override
	public void unsubscribe(final AlertSubscriber subscriber) {
		alertSubscriptions.unsubscribe(subscriber);
	}

	@Override
	public void resendEvents() {
		// Runs inside its own runtime context: it commits after all events are fired, rolls back
		// on EpiBaseException, and always closes the context.
		final RuntimeContextHandle contextHandler = RuntimeContext.createContext(false);
		try {
			for (final Reference<Channel> channel : getRegisteredAdapters()) {

				// Only channels whose derived state is 1 get a running event, which needs a pool
				// here and flag 1. Stopped channels get no false event.
				final AdapterState state = getDerivedAdapterState(channel);
				if (state != null && state.getAdapterState() == 1) {
					alertSubscriptions.onEventOccured(VAR_RUNNING, channel, true);
				}
			}
			contextHandler.commit();
		} catch (final EpiBaseException e) {
			logger.log(Level.SEVERE, "failed to resend alert events", e);
			contextHandler.rollback();
		} finally {
			contextHandler.close();
		}
	}

	// ==============================================================
	// VariableSource
	// ==============================================================
	@Override
	public String getVariableSourceId() {
		return alertSubscriptions.getVariableSourceId();
	}

	@Override
	public List<VariableDecl> getVariablesDeclarations() {

		// Declares the three boolean alert variables, all sharing the same dimension set and this
		// source id.
		final List<VariableDecl> variableDecls = new ArrayList<VariableDecl>();

		final Set<VariablePropertyDef> dimensions = new HashSet<VariablePropertyDef>();
		dimensions.add(VariablePropertyDef.SCENARIO_ID);
		dimensions.add(VariablePropertyDef.SCENARIO_NAME);
		dimensions.add(VariablePropertyDef.SOURCE_ID);
		dimensions.add(VariablePropertyDef.SOURCE_NAME);
		dimensions.add(VariablePropertyDef.SOURCE_SUBTYPE);
		dimensions.add(VariablePropertyDef.SOURCE_TYPE);
		dimensions.add(VariablePropertyDef.GROUP_NAME);

		final VariableDecl chAvail =
				new VariableDecl(VAR_AVAILABLE, getVariableSourceId(), dimensions, SimpleTypes.BOOLEAN);
		chAvail.setDescription("The channel is deployed");
		final VariableDecl started =
				new VariableDecl(VAR_RUNNING, getVariableSourceId(), dimensions, SimpleTypes.BOOLEAN);
		started.setDescription("The running state of the channel");
		final VariableDecl installed =
				new VariableDecl(VAR_INSTALLED, getVariableSourceId(), dimensions, SimpleTypes.BOOLEAN);
		installed.setDescription("Is the channel installed and executable");
		variableDecls.add(chAvail);
		variableDecls.add(started);
		variableDecls.add(installed);

		return variableDecls;
	}

	@Override
	public List<String> getAllowedValues(final VariableReference variableRef,
										 final VariablePropertyDef queryProperty) throws EpiBaseException {
		// Allowed values for a variable dimension come entirely from the subscription handler.
		return alertSubscriptions.getAllowedValues(variableRef, queryProperty);
	}

}/* ENDCLASS */
