/*
 * Tests the communication engine against the deployed sample scenario, which has one inbound
 * channel (IN) and one outbound channel (OUT). Before each test the scenario is deployed and the
 * admin logged in, and a log handler collects the messages of the process engine and sample
 * adapter loggers so tests can check adapter callbacks and event handling. Channel state comes
 * from the AdapterMonitoring service: the tests expect 1 for running, 0 for stopped and -1 once
 * the channel is gone. The outbound channel is driven by calling the scenario's own code
 * reflectively inside a runtime context. The tests cover lifecycle across redeploy, restart and
 * undeploy, monitor operations and their role checks, queued inbound events, and channel alerts.
 */
package emds.epi.impl.communicationengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.AdapterMonitoring;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.data.AdapterInfo;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.queuing.ExternalEvent;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.monitor.SecurityMonitor;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;
import emds.epi.impl.archivestore.ArchiveServiceImpl;
import emds.epi.impl.security.SecurityTestUsers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import soffico.alert.decl.GeneralVariableReference;
import soffico.alert.decl.VariableDecl;
import soffico.alert.decl.VariableReference;
import soffico.alert.server.decl.AlertSubscriber;
import soffico.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class CommunicationEngineTest {

	private static final ScenarioIdentifier SAMPLE = new ScenarioIdentifier(SampleScenario.ID);
	/**
	 * Inbound channel; its events come from files dropped into the OrderIn folder.
	 */
	private static final String IN = "{Sample}Channel.2";
	/**
	 * Outbound channel, named OrderOut, which the scenario's order method calls.
	 */
	private static final String OUT = "{Sample}Channel.12";

	/**
	 * The loggers are kept in static fields so the handler stays attached to the same logger
	 * instances. Without a strong reference, java.util.logging may discard a logger together with
	 * its handlers.
	 */
	private static final Logger PROCESS_ENGINE = Logger.getLogger("emds.runtime.processengine");
	private static final Logger ADAPTERS = Logger.getLogger("sample.channel");

	/** the messages of the process engine and the sample adapters while a test runs */
	private final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Keeps only the raw message text, so tests compare exact unformatted strings; flush and close
	 * have nothing to do because nothing is buffered.
	 */
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			logged.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	/**
	 * The handlers must be attached before deploying, since the first test expects the onDeploy
	 * callback to be recorded. The admin login is needed because monitor calls without roles are
	 * refused.
	 */
	@Before
	public void deployAndLogIn() throws Exception {
		PROCESS_ENGINE.addHandler(handler);
		ADAPTERS.addHandler(handler);
		SampleScenario.deploy();
		ServiceRegistry.getServiceInstance("SecurityMonitor", SecurityMonitor.class).loginUser("admin", SecurityTestUsers.ADMIN_PASSWORD);
	}

	/**
	 * The handlers are removed because the static loggers outlive this test instance and would
	 * otherwise keep feeding its list.
	 */
	@After
	public void undeploy() throws Exception {
		PROCESS_ENGINE.removeHandler(handler);
		ADAPTERS.removeHandler(handler);
		SecurityContext.release();
		SampleScenario.undeploy();
	}

	private static AdapterMonitoring monitor() {
		return ServiceRegistry.getServiceInstance("AdapterMonitoring", AdapterMonitoring.class);
	}

	private static AdapterFramework engine() {
		return ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFramework.class);
	}

	/**
	 * Returns the numeric adapter state of a channel of the sample scenario, read through the
	 * monitor.
	 */
	private static int state(String channel) throws EpiBaseException {
		return monitor().getAdapterState(null, SAMPLE, channel).getAdapterState();
	}

	/**
	 * Calls the static order(String) of sample.Calc, loaded through the scenario's class loader.
	 * It commits the context only when the call returns normally and always closes it. The
	 * InvocationTargetException is unwrapped so callers can catch the scenario's EpiBaseException
	 * directly.
	 */
	private static Object order(String order) throws Exception {
		ClassLoader scenario = ServiceRegistry.getServiceInstance("ArchiveService", ArchiveServiceImpl.class)
				.getScenarioClassLoader(SampleScenario.ID);
		// scenario code calls its channels inside a runtime context, as the process engine runs it
		emds.epi.impl.context.RuntimeContextHandle context = emds.epi.impl.context.RuntimeContext.createContext(false);
		try {
			Object answer = scenario.loadClass("sample.Calc").getMethod("order", String.class).invoke(null, order);
			context.commit();
			return answer;
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		} finally {
			context.close();
		}
	}

	/**
	 * Reads the value column of the "Answered" detail row of OUT; each detail row holds its key at
	 * index 1 and its value at index 2.
	 */
	private static String answered() throws EpiBaseException {
		return monitor().getAdapterState(null, SAMPLE, OUT).getDetailInfo().stream()
				.filter(row -> row[1].equals("Answered")).findFirst().get()[2];
	}

	/**
	 * Polls up to 100 times at 50 ms intervals, about 5 seconds, then fails with the whole log in
	 * the message.
	 */
	private void await(String message) throws Exception {
		for (int i = 0; i < 100 && !logged.contains(message); i++) {
			Thread.sleep(50);
		}
		assertTrue(message + " in " + logged, logged.contains(message));
	}

	@Test
	public void channelsFollowTheDeploymentAndKeepTheirStoredState() throws Exception {
		assertTrue(logged.contains("onDeploy " + OUT));
		// The two registered adapters are IN and OUT.
		assertEquals(2, engine().getRegisteredAdapters().size());
		assertEquals(1, state(IN));
		assertEquals("accepted 1", order("1"));

		// a channel stopped by an operator stays stopped when the scenario is deployed again
		monitor().stopAdapter(null, SAMPLE, OUT);
		// Rewrites the archive with a changed version string, so deploying it counts as a
		// redeploy, which the onReDeploy check then confirms.
		SampleScenario.deploymentService().deploy(SampleScenario.write("sample.psc", "version=\"1.0\"", "version=\"1.1\""));
		assertTrue(logged.contains("onReDeploy " + OUT));
		assertEquals(0, state(OUT));
		assertEquals(1, state(IN));
		// and when the server starts again
		TestServer.restart();
		// The monitor calls below need a logged-in user again after the restart.
		ServiceRegistry.getServiceInstance("SecurityMonitor", SecurityMonitor.class).loginUser("admin", SecurityTestUsers.ADMIN_PASSWORD);
		assertEquals(0, state(OUT));
		assertEquals(1, state(IN));

		// Undeploying here is followed by a second undeploy in the teardown.
		SampleScenario.undeploy();
		assertTrue(logged.contains("onUnDeploy " + OUT));
		assertTrue(engine().getRegisteredAdapters().isEmpty());
		// the stored state went with the channel
		assertEquals(-1, state(OUT));
		SampleScenario.deploy();
		// After a fresh deploy OUT runs again, which shows its stopped state was deleted together
		// with the channel.
		assertEquals(1, state(OUT));
	}

	@Test
	public void adaptersAreStartedStoppedAndResetThroughTheMonitor() throws Exception {
		assertEquals("accepted 7", order("7"));
		// the calls that have not ended, counted by the KPI service
		assertEquals("0", monitor().getAdapterState(null, SAMPLE, OUT).getDetailInfo().stream()
				.filter(row -> row[1].equals("Queue-Size")).findFirst().get()[2]);
		// A null order fails inside the scenario, and the monitor records its message as OUT's
		// last error.
		try {
			order(null);
			fail();
		} catch (EpiBaseException e) {
			assertEquals("no order", monitor().getAdapterState(null, SAMPLE, OUT).getLastError());
		}

		monitor().stopAdapter(null, SAMPLE, OUT);
		assertEquals(0, state(OUT));
		// A call to a stopped channel must fail.
		try {
			order("8");
			fail();
		} catch (EpiBaseException e) {
			// stopped
		}
		monitor().startAdapter(null, SAMPLE, OUT);
		assertEquals(1, state(OUT));
		assertEquals("accepted 9", order("9"));
		// stopping reset the instance
		assertEquals("1", answered());

		monitor().resetAdapterState(null, SAMPLE, OUT);
		assertEquals("0", answered());

		// Inbound channels are listed first and OrderOut second.
		List<AdapterInfo> infos = monitor().getAdapterInfo(SAMPLE);
		assertEquals(2, infos.size());
		assertTrue(infos.get(0).isIngoing());
		assertEquals("OrderOut", infos.get(1).getName());
		assertFalse(infos.get(1).isIngoing());

		// With these flags only OUT is deactivated while IN keeps running.
		monitor().deActivateChannels(SAMPLE, false, true);
		assertEquals(0, state(OUT));
		assertEquals(1, state(IN));
		monitor().activateChannels(SAMPLE, false, true);
		assertEquals(1, state(OUT));

		// OUT is left inactive so that the refused activation below can be shown to have changed
		// nothing.
		monitor().deActivateChannels(SAMPLE, false, true);

		// without the roles
		SecurityContext.release();
		try {
			monitor().getAdapterInfo(SAMPLE);
			fail();
		} catch (EpiBaseException e) {
			// refused
		}
		try {
			monitor().activateChannels(SAMPLE, false, true);
			fail();
		} catch (EpiBaseException e) {
			// refused
		}
		ServiceRegistry.getServiceInstance("SecurityMonitor", SecurityMonitor.class).loginUser("admin", SecurityTestUsers.ADMIN_PASSWORD);
		assertEquals(0, state(OUT));
		// Reactivates OUT before the teardown undeploys the scenario.
		monitor().activateChannels(SAMPLE, false, true);
	}

	@Test
	public void inboundEventsRunOnTheQueueUnlessTheirTopicIsPausedOrTheyRunDirectly() throws Exception {
		File folder = new File("data/channels/OrderIn");
		Files.writeString(new File(folder, "order1.txt").toPath(), "first order");
		await("Event of " + IN + " taken: first order");

		QueueFactory queues = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
		queues.pauseTopic(IN, "test");
		Files.writeString(new File(folder, "order2.txt").toPath(), "second order");
		// Waits until the adapter has taken the file from the folder, then allows another 200 ms
		// for the event to reach the paused topic.
		for (int i = 0; i < 100 && folder.list().length > 0; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertFalse(logged.contains("Event of " + IN + " taken: second order"));
		// The event is held as one enqueued item in the persistent best-effort queue for the
		// external event recipient on node1.
		assertEquals(1, queues.lookupQueueReader(QueueConstants.QUEUE_NAME_BEST_EFFORT, QualityOfService.PERSISTENT)
				.getTopicDistribution("node1", Collections.singleton(ExternalEvent.RECIPIENT)).get(0).getEnqueuedItems());
		queues.resumeTopic(IN, "test");
		await("Event of " + IN + " taken: second order");

		// No await is used, so the directly run event must have been handled before publishEvent
		// returned.
		new EventPublisherStandardImpl().publishEvent(new FiredEvent(IN, "node1", false, QualityOfService.VOLATILE, "direct"),
				new ChannelQOSLevel(QueueConstants.QUEUE_NAME_BEST_EFFORT, 1, true));
		assertTrue(logged.contains("Event of " + IN + " taken: direct"));
	}

	@Test
	public void channelAlertsReachTheSubscriber() throws Exception {
		// The implementation class is fetched because the variable declarations and the subscribe
		// calls are used on it.
		AdapterFrameworkImpl engine = ServiceRegistry.getServiceInstance("CommunicationEngine", AdapterFrameworkImpl.class);
		final Map<String, Object> published = new HashMap<String, Object>();
		Set<VariableReference> variables = new HashSet<VariableReference>();
		// Subscribes to every declared variable, each with an empty property map.
		for (VariableDecl declaration : engine.getVariablesDeclarations()) {
			variables.add(new GeneralVariableReference(declaration, new HashMap<>()));
		}
		// Stores the latest value under "variable-name source-name", for example "CHANNEL.RUNNING
		// OrderOut".
		AlertSubscriber subscriber = (variable, value) -> published.put(variable.getName() + " "
				+ variable.getProperties().get(VariablePropertyDef.SOURCE_NAME), value);
		engine.subscribe(subscriber, variables);
		try {
			monitor().stopAdapter(null, SAMPLE, OUT);
			assertEquals(false, published.get("CHANNEL.RUNNING OrderOut"));
			SampleScenario.undeploy();
			assertEquals(false, published.get("CHANNEL.INSTALLED OrderOut"));
			assertEquals(false, published.get("CHANNEL.AVAILABLE OrderIn"));
			SampleScenario.deploy();
			assertEquals(true, published.get("CHANNEL.AVAILABLE OrderOut"));
			assertEquals(true, published.get("CHANNEL.INSTALLED OrderOut"));
			assertEquals(true, published.get("CHANNEL.RUNNING OrderIn"));
		} finally {
			// The subscriber is removed even when an assertion fails, so later tests do not
			// publish into this map.
			engine.unsubscribe(subscriber);
		}
	}
}
