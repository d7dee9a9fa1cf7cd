/*
 * Exercises DeploymentServiceImpl end to end with the sample scenario archive: deploy, unchanged
 * redeploy, changed redeploy, undeploy, refused archives, folder deployment at restart and
 * life-cycle jobs that veto deployment. A log handler on "emds.runtime.deployment" records every
 * message into a shared list. takeServiceHooks() filters the per-service hook lines out of that
 * list and clears it. expected() builds the same lines from the server's managed services, so each
 * step compares the full hook order. Each test undoes its deployment in cleanUp() so the next
 * starts without the sample scenario.
 */
package emds.epi.impl.serverstate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeploymentServiceTest {

    /**
     * Text of a JarFile element in the sample's scenario.xml. The changed redeploy replaces it
     * with an empty string, which is why JarFile.4 is then expected to be undeployed.
     */
    private static final String FUNCTIONS = "<element type=\"JarFile\" id=\"4\" name=\"functions.jar\" file=\"lib/functions.jar\" archiveType=\"FUNCTION_LIBRARY\"/>";

    /**
     * Synchronized because the handler adds messages from whichever thread logs, e.g. an
     * asynchronous life-cycle job.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            // Stores only the raw message, so hook lines are compared exactly as logged.
            log.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void listen() throws Exception {
        // Starts the server before the handler is attached to the deployment logger.
        TestServer.get();
        Logger.getLogger("emds.runtime.deployment").addHandler(handler);
    }

    @After
    public void cleanUp() throws Exception {
        Logger.getLogger("emds.runtime.deployment").removeHandler(handler);
        // Removes the sample scenario after every test, so no deployment carries over into the
        // next.
        SampleScenario.undeploy();
    }

    private static PersistenceService persistence() {
        return ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    }

    /**
     * @return the service-wide hook entries expected: each hook on every managed service, in
     *         configuration order or reverse
     */
    private static List<String> expected(boolean reverse, String... hooks) throws Exception {
        // Only ManagedServiceBase instances are listed, by simple class name in the server's
        // order.
        List<String> names = new ArrayList<String>();
        for (Service service : TestServer.get().getServices()) {
            if (service instanceof ManagedServiceBase) {
                names.add(service.getClass().getSimpleName());
            }
        }
        if (reverse) {
            // Reversed for tear-down hooks such as deActivateScenario and unInstall.
            Collections.reverse(names);
        }
        List<String> entries = new ArrayList<String>();
        // Hooks form the outer loop. With services A and B, hooks "onDeploy" and "install" give
        // "A: onDeploy <ID>", "B: onDeploy <ID>", "A: install <ID>", "B: install <ID>": every
        // service runs one hook before any runs the next.
        for (String hook : hooks) {
            for (String name : names) {
                entries.add(name + ": " + hook + " " + SampleScenario.ID);
            }
        }
        return entries;
    }

    private List<String> takeServiceHooks() {
        List<String> hooks = new ArrayList<String>();
        for (String entry : log) {
            // Keeps service-wide hook lines only. Element hook lines such as "ArchiveService:
            // onReDeployScenarioElement {Sample}JarFile.3" do not end with " " + ID and are
            // dropped.
            if (entry.endsWith(" " + SampleScenario.ID) && entry.contains(": ")) {
                hooks.add(entry);
            }
        }
        // Clearing makes each call return just what was logged since the previous one.
        log.clear();
        return hooks;
    }

    private static byte[] storedArchive() throws Exception {
        // One-slot array so the anonymous ContextExec can hand its result back. The archive is
        // loaded inside RuntimeContext.execute.
        final byte[][] archive = new byte[1][];
        RuntimeContext.execute(new ContextExec() {
            public void executeMethod() throws Exception {
                archive[0] = persistence().loadScenarioArchive(SampleScenario.ID);
            }
        });
        return archive[0];
    }

    @Test
    public void deployUndeployAndRedeployCallTheHooksInOrder() throws Exception {
        DeploymentServiceImpl deployment = SampleScenario.deploymentService();
        File file = SampleScenario.write("sample.psc");
        deployment.deploy(file);
        // A first deploy runs onDeploy, install and activateScenario on each managed service, in
        // configuration order.
        assertEquals(expected(false, "onDeploy", "install", "activateScenario"), takeServiceHooks());
        // The persisted archive must equal the deployed file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), storedArchive());
        assertEquals("Sample scenario", persistence().getProcessScenarioReader(SampleScenario.ID).getName());
        EnvironmentEntry entry = persistence().getPersistenceProvider(EnvironmentEntry.class).loadScenarioElements(SampleScenario.ID).get(0);
        assertEquals("jdbc:h2:mem:orders", entry.getProperties().iterator().next().getValue());
        assertEquals("order", persistence().getPersistenceProvider(MessageType.class).loadScenarioElements(SampleScenario.ID)
                .get(0).getMessageTypeRootName().getLocalPart());
        assertTrue(TestServer.get().getScenarioLifeCycle(SampleScenario.ID).isActivated());

        // Deploying the same unchanged file again must log no service hooks.
        deployment.deploy(file);
        assertEquals(Collections.emptyList(), takeServiceHooks());

        // Raises the version tag to 1.1 and removes the FUNCTIONS jar element.
        File changed = SampleScenario.write("sample.psc", "version=\"1.0\"", "version=\"1.1\"", FUNCTIONS, "");
        // Drops earlier messages so the contains() checks below see only this redeploy.
        log.clear();
        deployment.deploy(changed);
        // A changed archive first tears down the old installation in reverse order, then runs
        // onReDeploy, install and activateScenario forward.
        List<String> hooks = expected(true, "deActivateScenario", "unInstall");
        hooks.addAll(expected(false, "onReDeploy", "install", "activateScenario"));
        // The jar kept in the archive is redeployed, while the removed one, JarFile.4, is
        // undeployed.
        assertTrue(log.contains("ArchiveService: onReDeployScenarioElement {Sample}JarFile.3"));
        assertTrue(log.contains("ArchiveService: onUnDeployScenarioElement {Sample}JarFile.4"));
        assertEquals(hooks, takeServiceHooks());
        assertEquals("1.1", deployment.getScenarioInfo(new ScenarioIdentifier(SampleScenario.ID)).getVersionTag());
        assertEquals("sample.psc", deployment.getScenarioFile(new ScenarioIdentifier(SampleScenario.ID), "1.1", false).getName());

        deployment.unDeploy(SampleScenario.ID);
        // Undeploy runs the tear-down hooks plus onUnDeploy, in reverse order. It must leave no
        // scenario, archive or life cycle behind.
        assertEquals(expected(true, "deActivateScenario", "unInstall", "onUnDeploy"), takeServiceHooks());
        assertNull(persistence().getProcessScenario(SampleScenario.ID));
        assertNull(storedArchive());
        assertNull(TestServer.get().getScenarioLifeCycle(SampleScenario.ID));
    }

    private void assertRefused(File archive, String reason) throws Exception {
        // Deploy must throw EpiBaseException. A normal return fails the test with the archive's
        // path.
        try {
            SampleScenario.deploymentService().deploy(archive);
            fail("deployed " + archive);
        } catch (EpiBaseException e) {
            String messages = "";
            // Joins every cause's toString(), because the expected reason may sit in a nested
            // cause rather than in the top exception.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                messages += cause + "\n";
            }
            assertTrue(messages, messages.contains(reason));
        }
        // A refusal must leave nothing behind: no scenario, no stored archive, no life cycle and
        // no scenario class loader.
        assertNull(persistence().getProcessScenario(SampleScenario.ID));
        assertNull(storedArchive());
        assertNull(TestServer.get().getScenarioLifeCycle(SampleScenario.ID));
        assertNull(ServiceRegistry.getServiceInstance("ArchiveService", emds.epi.decl.server.baseservices.ArchiveService.class)
                .getScenarioClassLoader(SampleScenario.ID));
    }

    @Test
    public void brokenArchivesAreRefusedAndLeaveNothingBehind() throws Exception {
        File notZip = new File(TestServer.DEPLOY_FOLDER, "notzip.psc");
        // Plain text, not a zip, so no scenario.xml can be found in it.
        Files.write(notZip.toPath(), "no archive".getBytes());
        assertRefused(notZip, "scenario archive notzip.psc is refused: it has no scenario.xml");
        // Points the jar entry at a file the archive lacks.
        assertRefused(SampleScenario.write("broken.psc", "lib/sample.jar", "lib/missing.jar"), "lib/missing.jar");
        // Renumbers element 4 to 3, so two elements share id 3.
        assertRefused(SampleScenario.write("twice.psc", "id=\"4\"", "id=\"3\""), "element id 3 is used twice");
        // The three refusals above logged no service hook for the scenario.
        assertTrue(takeServiceHooks().isEmpty());
        // refused by the archive service while installing: the database work is rolled back
        assertRefused(SampleScenario.write("newer.psc", "javaVersion=\"17\"", "javaVersion=\"99\""), "java version");
        // Renaming the attribute leaves the scenario element without an id.
        assertRefused(SampleScenario.write("noid.psc", "<scenario id", "<scenario ident"), "no id or no name");
    }

    @Test
    public void theFolderIsDeployedAtStart() throws Exception {
        File file = SampleScenario.write("sample.psc");
        // A second archive for scenario "Other" with an unsupported java version. It must fail at
        // start without stopping "Sample" from being activated.
        File failing = SampleScenario.write("zz.psc", "id=\"Sample\"", "id=\"Other\"", "javaVersion=\"17\"", "javaVersion=\"99\"");
        TestServer.restart();
        assertTrue(TestServer.get().getScenarioLifeCycle(SampleScenario.ID).isActivated());
        assertNull(persistence().getProcessScenario("Other"));
        // With the failing archive removed, a restart must still activate Sample and report its
        // info.
        assertTrue(failing.delete());
        TestServer.restart();
        assertTrue(TestServer.get().getScenarioLifeCycle(SampleScenario.ID).isActivated());
        assertEquals("Sample scenario", ServiceRegistry.getServiceInstance("ScenarioInfoService", ScenarioInfoService.class)
                .getScenarioInfo(new ScenarioIdentifier(SampleScenario.ID)).getName());
        assertTrue(file.delete());
        // Once its file is gone from the folder, a restart leaves Sample neither persisted nor
        // known to ScenarioInfoService.
        TestServer.restart();
        assertNull(persistence().getProcessScenario(SampleScenario.ID));
        assertNull(ServiceRegistry.getServiceInstance("ScenarioInfoService", ScenarioInfoService.class)
                .getScenarioInfo(new ScenarioIdentifier(SampleScenario.ID)));
    }

    /**
     * A job that waits for its release; a holding one holds back every deployment while it waits.
     */
    private static class Job implements LifeCycleJob {

        /**
         * Counted down when the job begins to run, so the test can wait until the manager has
         * started it.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * executeJob blocks on this until the test counts it down.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final boolean holding;
        String id;

        Job(boolean holding) {
            this.holding = holding;
        }

        public String getTargetNode() {
            return null;
        }

        public String getJobIdentifier() {
            return id;
        }

        public void setJobIdentifier(String id) {
            this.id = id;
        }

        public boolean isPersistent() {
            return false;
        }

        public boolean executeJob() throws EpiBaseException {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the manager's thread can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            return false;
        }

        public JobDetail getJobDetails() {
            return null;
        }

        public void intintializeByJobDetail(JobDetail details) {
        }

        public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons) {
            // A holding job refuses every scenario and gives "busy with <id>" as its reason.
            if (holding) {
                resultReasons.add("busy with " + scenarioIdentifier);
            }
            return !holding;
        }
    }

    @Test
    public void aWaitingLifeCycleJobHoldsTheDeploymentBack() throws Exception {
        ScenarioLifeCycleManager manager = SampleScenario.deploymentService().getScenarioLifeCycleManager();
        // Asynchronous mode runs registered jobs on another thread, so the test can wait on
        // started while the job blocks.
        manager.setOperationMode(ScenarioLifeCycleManager.MODE_ASYNCHRONOUS);
        Job holding = new Job(true);
        manager.registerLifeCycleJob(holding);
        holding.started.await();
        try {
            // Must be refused while the holding job waits. The message carries the job's reason.
            SampleScenario.deploy();
            fail();
        } catch (EpiBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("busy with Sample"));
        }
        assertNull(persistence().getProcessScenario(SampleScenario.ID));
        // Lets the holding job's executeJob return.
        holding.release.countDown();
        Job next = new Job(false);
        // Released before registration, so this job finishes as soon as it runs.
        next.release.countDown();
        manager.registerLifeCycleJob(next);
        // Waits until the manager has taken up the second, non-holding job before deploying again.
        next.started.await();
        SampleScenario.deploy();
        assertTrue(TestServer.get().getScenarioLifeCycle(SampleScenario.ID).isActivated());
    }
}
