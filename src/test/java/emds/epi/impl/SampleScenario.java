package emds.epi.impl;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.DeploymentServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The sample scenario archive of the build (target/sample/sample.psc), copied into the test
 * server's deployment folder, as it is or with its descriptor changed.
 */
public final class SampleScenario {

    public static final String ID = "Sample";

    private SampleScenario() {
    }

    /**
     * Writes the sample archive into the deployment folder, with each {from, to} pair replaced in
     * its scenario.xml.
     */
    public static File write(String fileName, String... replacements) throws Exception {
        File target = new File(TestServer.DEPLOY_FOLDER, fileName);
        target.getParentFile().mkdirs();
        try (ZipFile sample = new ZipFile("target/sample/sample.psc");
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (ZipEntry entry : java.util.Collections.list(sample.entries())) {
                byte[] content = sample.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("scenario.xml")) {
                    String text = new String(content, StandardCharsets.UTF_8);
                    for (int i = 0; i < replacements.length; i += 2) {
                        text = text.replace(replacements[i], replacements[i + 1]);
                    }
                    content = text.getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
            }
        }
        return target;
    }

    public static DeploymentServiceImpl deploymentService() throws Exception {
        TestServer.get();
        return ServiceRegistry.getServiceInstance("DeploymentService", DeploymentServiceImpl.class);
    }

    /**
     * Deploys the sample archive as sample.psc.
     */
    public static void deploy() throws Exception {
        deploymentService().deploy(write("sample.psc"));
    }

    /**
     * Undeploys the sample and empties the deployment folder.
     */
    public static void undeploy() throws Exception {
        // a lifecycle job of a change just made (the documentation's update) holds undeploy back
        for (int i = 0;; i++) {
            try {
                deploymentService().unDeploy(ID);
                break;
            } catch (emds.epi.decl.exceptions.TechnicalException e) {
                if (i == 50 || !e.getMessage().contains("cannot be deployed now")) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        for (File file : new File(TestServer.DEPLOY_FOLDER).listFiles()) {
            file.delete();
        }
    }
}
