/*
 * Deploys the sample scenario and checks, through the archive service, that its classes, the
 * classes and resources of its inner jar, and its function library all load from the scenario's
 * class loaders. It then checks that undeploying drops the scenario loader. The @After hook
 * undeploys again, so a failed assertion does not leave the scenario deployed for the next test.
 */
package emds.epi.impl.archivestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.SampleScenario;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class ArchiveServiceTest {

    @After
    public void cleanUp() throws Exception {
        SampleScenario.undeploy();
    }

    private static String read(URL url) throws Exception {
        URLConnection connection = url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] content = in.readAllBytes();
            // The byte count read must equal the length the connection reports, so the scenario's
            // resource URLs must report a length that agrees with what they serve; trim then drops
            // surrounding whitespace before the text is compared.
            assertEquals(content.length, connection.getContentLength());
            return new String(content, StandardCharsets.UTF_8).trim();
        }
    }

    @Test
    public void theDeployedArchivesAreLoaded() throws Exception {
        SampleScenario.deploy();
        ArchiveServiceImpl archives = ServiceRegistry.getServiceInstance("ArchiveService", ArchiveServiceImpl.class);
        ClassLoader scenario = archives.getScenarioClassLoader(SampleScenario.ID);

        // a class of sample.jar that uses a class of its inner jar lib/util.jar and reads its resource
        assertEquals("HELLO FROM THE SAMPLE SCENARIO!", scenario.loadClass("sample.Greeting").getMethod("text").invoke(null));
        // the class of the Java file
        assertEquals(5, scenario.loadClass("sample.Calc").getMethod("add", int.class, int.class).invoke(null, 2, 3));
        // the resource by its URL, and by the URL's text
        URL resource = scenario.getResource("sample/greeting.properties");
        assertEquals("greeting=hello from the sample scenario", read(resource));
        // The resource must also be readable from a new URL parsed from its external form, not
        // only from the URL object the loader returned.
        assertEquals("greeting=hello from the sample scenario", read(new URL(resource.toExternalForm())));
        assertTrue(archives.getFunctionArchiveClassLoader(SampleScenario.ID)
                .getResources("sample/functions/Functions.class").hasMoreElements());

        // the function library
        assertEquals("cba", archives.getFunctionLoader(SampleScenario.ID).getClassLoader()
                .loadClass("sample.functions.Functions").getMethod("reverse", String.class).invoke(null, "abc"));
        // Takes the first function-library jar of the scenario; the test expects it to be
        // functions.jar.
        JarFile functions = archives.getJar(archives.getJarFiles(SampleScenario.ID, JarFile.ArchiveType.FUNCTION_LIBRARY).get(0));
        assertEquals("functions.jar", functions.getName());
        // The first jar of any usage must map to the very same class loader instance as the
        // scenario loader.
        assertSame(scenario, archives.getClassLoaderFromJar(SampleScenario.ID,
                archives.getJarFiles(SampleScenario.ID, JarFile.ArchiveType.ANY_USAGE).get(0)));

        // Undeploying here lets the test see the loader is gone; cleanUp then undeploys a second
        // time, so that second undeploy must not fail.
        SampleScenario.undeploy();
        assertNull(archives.getScenarioClassLoader(SampleScenario.ID));
    }
}
