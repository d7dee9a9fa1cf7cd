/*
 * Tests the documentation service that runs alongside scenario deployment. Deploying the sample
 * scenario produces an XML page per element, a scenario dictionary and an overall index.
 * Documentation attached to the archive replaces the generated pages, and undeploy removes it.
 * Resources are read inside a runtime context, as real callers do, and zip downloads are checked
 * against the caller's roles. The tests also cover snapshot files, a page rewritten after a
 * landscape change, export into a caller's zip stream and rendering of process model images.
 */
package emds.epi.impl.documentation;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.documentation.ResourceData;
import emds.epi.decl.server.landscape.LandscapeAdministration;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.SampleScenario;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.swing.EmptyProgressIndicator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class DocumentationTest {

    /**
     * Releases the user before undeploying, so no login carries over into the next test.
     */
    @After
    public void undeploy() throws Exception {
        SecurityContext.release();
        SampleScenario.undeploy();
    }

    /**
     * Starts the test server if needed before the service is looked up.
     */
    private static DocumentationServiceImpl documentation() throws Exception {
        TestServer.get();
        return ServiceRegistry.getServiceInstance("DocumentationService", DocumentationServiceImpl.class);
    }

    /**
     * @return the resource, read as the callers of the service do: in a runtime context
     */
    private static ResourceData resource(String resource) throws Exception {
        // The context is only closed, never committed, since reading changes nothing.
        RuntimeContextHandle context = RuntimeContext.createContext(false);
        try {
            return documentation().getResource(resource);
        } finally {
            context.close();
        }
    }

    private static String page(String resource) throws Exception {
        return new String(resource(resource).getData(), StandardCharsets.UTF_8);
    }

    /**
     * Collects entry names in the order they appear in the zip, so two lists compare equal only
     * when both content and order match.
     */
    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void deployingWritesThePagesOfEveryElementAndTheIndex() throws Exception {
        SampleScenario.deploy();
        loginAdmin();
        assertTrue(page("Sample/scenario_dictonary.xml").contains("<name>OrderOut</name>"));
        String credentials = page("Sample/EnvironmentEntry.12.xml");
        // The environment entry's secret value must be masked and must not appear anywhere on the
        // page.
        assertTrue(credentials, credentials.contains("<value>*******</value>") && !credentials.contains("Orders#2026"));
        assertTrue(page("Sample/MessageType.16.xml").contains("<localName>@orderId</localName>"));
        assertTrue(page("Sample/Channel.2.xml").contains("<parameter><name>order</name><type>Order</type></parameter>"));
        // The process model page references the media element attached as its documentation.
        assertTrue(page("Sample/ProcessModell.11.xml").contains("<documentation><reference><id>MediaElement.14</id>"));
        assertTrue(page("Sample/ServiceDeclaration.17.xml").contains("service_delcaration_17.wsdl"));
        // The WSDL named by the service declaration page is served as a resource of its own.
        assertTrue(page("Sample/service_delcaration_17.wsdl").contains("location=\"http://localhost:8099/Orchestra/OrderService\""));
        // The bare scenario path is served as an HTML page.
        assertEquals("text/html", resource("Sample").getContentType());
        assertTrue(page("overall_dictonary.xml").contains("identifier=\"Sample\""));
    }

    @Test
    public void attachedDocumentationIsUsedAndUndeployRemovesIt() throws Exception {
        File attached = SampleScenario.write("attached.psc");
        // Opens the written archive as a zip file system; leaving the try block writes the added
        // page back before the archive is deployed.
        try (FileSystem archive = FileSystems.newFileSystem(attached.toPath())) {
            Files.createDirectory(archive.getPath("DocumentationService"));
            Files.write(archive.getPath("DocumentationService/index.html"), "<html>made by hand</html>".getBytes(StandardCharsets.UTF_8));
        }
        SampleScenario.deploymentService().deploy(attached);
        loginAdmin();
        assertEquals("<html>made by hand</html>", page("Sample/index.html"));
        // When documentation is attached, generated pages such as the dictionary are not produced.
        try {
            page("Sample/scenario_dictonary.xml");
            fail("generated as well");
        } catch (TechnicalException e) {
            // only the attached documentation
        }

        SampleScenario.undeploy();
        // The overall index is rewritten without the scenario, and its attached page is no longer
        // served.
        assertFalse(page("overall_dictonary.xml").contains("identifier=\"Sample\""));
        try {
            page("Sample/index.html");
            fail("kept after undeploy");
        } catch (TechnicalException e) {
            // removed
        }
    }

    @Test
    public void zipsNeedTheirPermissionsAndEachChangeWritesASnapshot() throws Exception {
        File snapshots = new File("data/documentation");
        // Counts existing snapshots first, because the folder may hold files from earlier runs.
        int before = snapshots.exists() ? snapshots.list().length : 0;
        SampleScenario.deploy();
        assertEquals(before + 1, snapshots.list().length);
        // A user restricted to the Sample scenario with only the Documentation.Scenario role can
        // fetch that scenario's zip but not the full export.
        SecurityContext.assignUserPrincipal(security().authenticateUser(createUser("docreader", "Docreader#1",
                Arrays.asList("Sample"), "Documentation.Scenario"), AuthenticationType.PASSWORD, "Docreader#1", false));
        ResourceData scenario = resource("Sample/scenario.zip");
        assertEquals("application/zip", scenario.getContentType());
        assertTrue(entries(scenario.getData()).contains("Sample/Channel.12.xml"));
        try {
            resource("all.zip");
            fail("all.zip without Documentation.Server");
        } catch (OrchestraSecurityException e) {
            // refused
        }
        loginAdmin();
        List<String> all = entries(resource("all.zip").getData());
        assertTrue(all.toString(), all.contains("index.html") && all.contains("Sample/scenario_dictonary.xml"));
        RuntimeContextHandle context = RuntimeContext.createContext(false);
        try {
            // The export API must produce the same entries, in the same order, as the all.zip
            // resource.
            assertEquals(all, entries(documentation().exportAllScenarios().getData()));
        } finally {
            context.close();
        }
    }

    @Test
    public void aChangedEnvironmentEntryRewritesItsPage() throws Exception {
        SampleScenario.deploy();
        loginAdmin();
        ServiceRegistry.getServiceInstance("LandscapeAdministration", LandscapeAdministration.class).storeLandscapeData(
                new ScenarioIdentifier("Sample"), "{Sample}EnvironmentEntry.1",
                Arrays.asList(new LandscapeEntryValue("url", "jdbc:h2:mem:changed", null)));
        // The page is rewritten in the background, so the loop polls up to 100 times at 100 ms
        // intervals, about 10 seconds, and stops as soon as the new URL shows up.
        for (int i = 0; i < 100 && !page("Sample/EnvironmentEntry.1.xml").contains("jdbc:h2:mem:changed"); i++) {
            Thread.sleep(100);
        }
        // Checks the URL as the value of the entry, not just somewhere on the page.
        assertTrue(page("Sample/EnvironmentEntry.1.xml").contains("<value>jdbc:h2:mem:changed</value>"));
    }

    @Test
    public void aScenarioIsWrittenIntoTheCallersZipAndOnlyGraphEmittersRender() throws Exception {
        SampleScenario.deploy();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive before its bytes are read.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            documentation().exportDocumentationAsZip(out, ServiceRegistry.getServiceInstance("PersistenceService",
                    PersistenceService.class).getProcessScenario("Sample"), new EmptyProgressIndicator());
        }
        List<String> written = entries(zip.toByteArray());
        // Pages exported into the caller's zip are placed under DocumentationService/.
        assertTrue(written.toString(), written.contains("DocumentationService/scenario_dictonary.xml")
                && written.contains("DocumentationService/JavaFile.5.xml"));
        // A channel has no graph, so rendering returns null instead of an image.
        assertNull(documentation().renderImageOfScenarioElement(new Reference<>("Sample", "Channel", 12), "png"));
    }

    /**
     * Renders process model 11 as PNG and decodes it, so callers can compare its dimensions.
     */
    private static BufferedImage orderPicture() throws Exception {
        return ImageIO.read(new ByteArrayInputStream(documentation().renderImageOfScenarioElement(
                new Reference<>("Sample", "ProcessModell", 11), "png")));
    }

    @Test
    public void aProcessModelIsDrawnAsItsFlowObjectsOneAfterTheOther() throws Exception {
        SampleScenario.deploy();
        int oneFlowObject = orderPicture().getWidth();
        // Redeploys with a second flow object added after the first one.
        SampleScenario.deploymentService().deploy(SampleScenario.write("sample.psc", "<flowObject id=\"A1\" name=\"Check order\"/>",
                "<flowObject id=\"A1\" name=\"Check order\"/><flowObject id=\"A2\" name=\"Ship order\"/>"));
        // The wider image shows that the flow objects are drawn side by side.
        assertTrue(orderPicture().getWidth() > oneFlowObject);
        loginAdmin();
        assertTrue(page("Sample/ProcessModell.11.xml").contains("<graph>ProcessModell.11.png</graph>"));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(resource("Sample/ProcessModell.11.png").getData())));
    }
}
