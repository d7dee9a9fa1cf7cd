/*
 * Keeps a repository of generated documentation for deployed process scenarios and serves it as
 * single resources or zip archives. onDeploy and onReDeploy only store the scenario in
 * currentDeployment and register a transaction callback that clears it. install then regenerates
 * that scenario's container, rebuilds the master index and writes a timestamped snapshot zip if a
 * snapshot directory is configured. Undeploy empties the scenario container, rebuilds the index
 * and snapshots at once. getResource walks a slash-separated path through containers with
 * permission checks, and the handler-less overloads collect its output in memory through
 * BufferedResourceHandler.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.deployment.data.ScenarioImageData;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.DocumentationService;
import emds.epi.decl.server.documentation.ResourceData;
import emds.epi.decl.server.documentation.ResourceHandler;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.modell.MasterFormatVersion;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.epi.impl.modell.ZipContainer;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.StreamHelper;
import emds.util.swing.ProgressIndicator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This service makes a snapshot of all the deployed process scenarios to the file system and one zip file.
 * Furthermore it sets up and updates automatically the documentation on the server
 */
@SuppressWarnings("unchecked")
public class DocumentationServiceImpl extends ManagedServiceBase implements DocumentationService {
    /**
     * Evaluates to 4,194,304 bytes (4 MiB). It is the buffer size of the snapshot file stream and
     * the starting capacity of the in-memory zip in exportEntries.
     */
    private static final int BUFSIZE = 0x400000;
    private static Logger logger = Logger.getLogger("emds.epi");
    
    // repository
    private DocumentationRepository repository = new DatabaseRepository();
    /**
     * Stays null unless the configuration has a snapshot element, and checkAndMakeSnapshot does
     * nothing while it is null.
     */
    private File snapshotDirectory = null;
    /**
     * Instance state shared between the deployment callbacks. onDeploy or onReDeploy sets it,
     * install consumes it, and the transaction close callback resets it to null.
     */
    private ProcessScenario currentDeployment = null;
    /**
     * True only between onReDeploy and the end of its transaction. It makes intDeploy also re-emit
     * the scenario's persisted environment entries.
     */
    private boolean rebuildLandscape = false;

    // type emitter
    protected Map<String, DocuTypeEmitter> typeEmitter = new HashMap<String, DocuTypeEmitter>();
    
    /**
     * Configuration names: a snapshot child element carrying a path attribute, and any number of
     * typeEmitter child elements.
     */
    static final String ATT_SNAPSHOT_DIR = "path";
    static final String ELEMENT_SNAPSHOT = "snapshot";
    static final String ELEMENT_TYPE_EMITTER = "typeEmitter";

    public DocumentationServiceImpl() {
        super();
    }

    public void releaseService() {
    }

    /**
     * Loads the configuration for the service
     * @param configurationElement configuration element
     * @exception Exception on error
     */
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // The landscape listener is registered before the snapshot settings are checked, so it
        // stays registered even if this method then throws a ConfigurationException.
        LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        landscapeDirectory.registerChangeListener(null, new GeneralLandscapeChangeListener());

        // snapshot
        ConfigurationElement snapshot = configurationElement.getChild(ELEMENT_SNAPSHOT);
        // The snapshot element is optional; without it snapshotDirectory stays null and no
        // snapshots are written.
        if (snapshot != null) {
            String snapshotFile = snapshot.getAttribute(ATT_SNAPSHOT_DIR);
            if (snapshotFile == null || snapshotFile.length() == 0) {
                throw new ConfigurationException(LocalizedStringRepository.get("exception.the_snapshot_directory_is_not_set_correctly"));
            } else {
                snapshotDirectory = new File(snapshotFile);
                // The return value of mkdirs is not used; exists() decides, so a directory that
                // already exists passes and one that could not be created fails.
                snapshotDirectory.mkdirs();
                if(!snapshotDirectory.exists()) {
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.the_snapshot_directory_is_not_set_correctly"));    
                }
            }
        }
        
        // Each typeEmitter element yields one instance keyed by its supported type; if two
        // emitters report the same type, the later one replaces the earlier.
        for (ConfigurationElement element : configurationElement.getChildElements(ELEMENT_TYPE_EMITTER)) {
            DocuTypeEmitter emitter = ClassLoaderHelper.loadTypedClassFromConfiguration(element, DocuTypeEmitter.class);
            typeEmitter.put(emitter.getSupportedType(), emitter);
        }
    }

    /**
     * Writes the whole repository as a zip into the snapshot directory, named
     * Snapshot_<timestamp>_<id>.zip, where id is the next long identifier of the SEQUENCE strategy
     * for DOCUVERSION.
     */
    private void checkAndMakeSnapshot() throws EpiBaseException {
        if (snapshotDirectory == null) {
            return;
        }

        // This pattern gives millisecond resolution, and its underscores keep the name free of
        // characters such as colons.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
        String timeStamp = dateFormat.format(new Date());
        IdentityService identity = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
        IdentifierStrategy strategy = identity.getStrategy("SEQUENCE");

        String fileName = "Snapshot_" + timeStamp + "_" + strategy.getLongIdentifier("DOCUVERSION") + ".zip";
        File snapshot = new File(snapshotDirectory, fileName);

        BufferedOutputStream bos = null;
        try {
            FileOutputStream fOut = new FileOutputStream(snapshot);
            bos = new BufferedOutputStream(fOut, BUFSIZE);
            // exportToZip closes its zip stream, which also closes bos. An EpiBaseException from
            // it is rethrown unchanged, and an IOException from opening the file is wrapped.
            exportToZip(repository.getAllEntries(), bos);

        } catch (EpiBaseException e) {
            throw e;
        } catch (IOException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_scenario_snapshot"), e, true);
        } finally {
            ResourceHelper.close(bos);
        }

    }

    /**
     * Writes each entry as one zip entry and closes out when done. An entry whose container is not
     * the root is prefixed with that container's name only, so "index.html" in container S1
     * becomes "S1/index.html", while root entries keep their bare name.
     */
    private void exportToZip(Iterator<DocuEntry> entries, OutputStream out) throws EpiBaseException {
        ZipOutputStream zOut = new ZipOutputStream(out);
        try {
            while (entries.hasNext()) {
                DocuEntry docuEntry = entries.next();
                DocuContainer parent = docuEntry.getParent();
                ZipEntry zipEntry = null;
                // The check is on the parent's parent, so every entry must have a parent
                // container; the root is the container whose own parent is null.
                if (docuEntry.getParent().getParent() != null) {
                    zipEntry = new ZipEntry(parent.getName() + "/" + docuEntry.getName());
                } else {
                    zipEntry = new ZipEntry(docuEntry.getName());
                }
                zOut.putNextEntry(zipEntry);
                InputStream is = docuEntry.getInputStream();
                // An entry with no input stream still gets an empty zip entry.
                if (is != null) {
                    try {
                        StreamHelper.copyToStream(is, zOut);
                    } finally {
                        is.close();
                    }
                }
                zOut.closeEntry();
            }
        } catch (Exception e) {
            // Any failure, checked or not, is wrapped. The finally block closes the zip stream,
            // which closes the caller's stream as well.
            throw new TechnicalException("failed to export documentation", e, false);
        } finally {
            ResourceHelper.close(zOut);
        }
    }

    /**
     * Builds the complete zip in memory first so that its length is known before the content type
     * and length are set on the handler. With a null handler the zip is built and then discarded.
     */
    private void exportEntries(Iterator<DocuEntry> entries, ResourceHandler resourceHandler) throws EpiBaseException {
        // BUFSIZE is only the starting capacity; the byte array grows beyond it if needed.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(BUFSIZE);
        exportToZip(entries, bOut);
        byte[] data = bOut.toByteArray();
        if (resourceHandler != null) {
            resourceHandler.setContentType("application/zip");
            resourceHandler.setContentLength(data.length);
            OutputStream out = null;
            try {
                out = resourceHandler.getOutputStream();
                out.write(data);
            } catch (IOException e) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_export_all_scenario"), e, true);
            } finally {
                ResourceHelper.close(out);
            }
        }
    }

    /**
     * Exports all scenarios as a consolidated zip file
     * @param resourceHandler rsourceHandler for output
     * @exception EpiBaseException on error
     */
    public void exportAllScenarios(ResourceHandler resourceHandler) throws EpiBaseException {
        exportEntries(repository.getAllEntries(), resourceHandler);
    }

    /**
     * Update repository after new element has been deployed
     * @param scenario Process scenario to be deployed
     * @param deploymentManager Manager of the deployement process
     * @exception EpiBaseException on error
     */
    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        // save the scenario for later use
        // do stuff only after successfull deploy!
        currentDeployment = scenario;
        
        // schedule cleanup
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            // Runs when the runtime context's transaction closes, so install must be called inside
            // the same transaction after onDeploy to see the scenario.
            public void close() {
                currentDeployment = null;
            }
        });
    }
    
    /**
     * After deployment image of the repository is created
     * @param scenario Scenario to be deployed
     * @param deploymentManager Manager of the deployement process
     * @exception EpiBaseException on error
     */
    public void install(String scenario,DeploymentManager deploymentManager) throws EpiBaseException {
        
        // The scenario name parameter is not used; work happens only if onDeploy or onReDeploy
        // stored a scenario in this transaction. Documentation is regenerated before the snapshot
        // so that the snapshot includes it.
        if(currentDeployment != null) {
            intDeploy(currentDeployment,deploymentManager);
            checkAndMakeSnapshot();
        }
    }

    /**
     * Get the attached documentation from deployed process scenario
     * @param scenario Loaded process scenario
     * @return Map with resource names and resource data
     */
    public Map<String, byte[]> getAttachedDocumentation(ProcessScenario scenario) {
        // Unchecked cast of the transient object stored under "DocumentationService"; the result
        // is null when the scenario carries none.
        return (Map<String, byte[]>) scenario.getTransientObject("DocumentationService");
    }

    /**
     * Returns true only when attached documentation exists and was copied into the scenario's
     * container. An import failure is recorded as an ERROR deployment entry and returns false, so
     * the caller generates documentation instead.
     */
    private boolean useAndImportAttachedScenarioDocumentation(ProcessScenario scenario, DeploymentManager deploymentManager) {

        DocuContainer masterContainer = repository.getRootContainer();
        Map<String, byte[]> scenarioDocu = getAttachedDocumentation(scenario);

        ZipDocuContainer zipContainer = null;
        if (scenarioDocu == null || scenarioDocu.size() == 0) {
            return false;
        } else {
            try {
                // A temporary container with an empty name and no parent or stream is filled from
                // the name-to-bytes map and then copied into the scenario's container.
                zipContainer = new ZipDocuContainer("", null, null);
                zipContainer.initFromContainer(scenarioDocu);
                zipContainer.exportTo(masterContainer.getContainer(scenario.getUnqiueID()));
                return true;
            } catch (Exception e) {
                deploymentManager.addEntry(DeploymentInfo.ERROR, "Documentation service", "Failed to use attached documentation du to error: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Internal implementation of the deploy process 
     * @param scenario Process scenario to be deployed
     * @param deploymentManager Manager of the deployement process
     * @exception EpiBaseException on error
     */
    public void intDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        // Regenerates one scenario's documentation and then the master index. Failures are logged,
        // and anything other than an EpiBaseException is wrapped into a TechnicalException.
        DocuContainer masterContainer = repository.getRootContainer();
        DocuContainer container = masterContainer.getContainer(scenario.getUnqiueID());
        
        // Clears the old documentation first, so that pages of elements removed from the scenario
        // do not survive a redeploy.
        container.removeAll();
        try {
            if (useAndImportAttachedScenarioDocumentation(scenario, deploymentManager)) {
                MasterIndexDocumentationEmitter masterIndex = new MasterIndexDocumentationEmitter(masterContainer);
                masterContainer.removeAll();
                masterIndex.emitIndex();
                deploymentManager.addEntry(DeploymentInfo.INFO, "Documentation service", "Skip generation of documentation. Using attached documentation contained in psc");
            } else {
                MultiFileScenarioDocumentationEmitter emitter = new MultiFileScenarioDocumentationEmitter(masterContainer.getContainer(scenario.getUnqiueID()), scenario);
                emitter.emitProcessScenario();
            }
            
            // Set only during a redeploy. Environment entries are emitted after the scenario
            // documentation, so their pages overwrite the generated ones.
            if(rebuildLandscape) {
                rebuildLandscape(scenario);
            }
            
            // The index emitter takes the root container before removeAll empties it. It then
            // regenerates the index on both paths, once the scenario's documentation is in place.
            MasterIndexDocumentationEmitter masterIndex = new MasterIndexDocumentationEmitter(masterContainer);
            masterContainer.removeAll();
            masterIndex.emitIndex();

        } catch (EpiBaseException e) {
            LogHelper.logError(LocalizedStringRepository.get("exception.failed_to_create_documentation_from_repository_"), e);
            throw e;
        }catch (Exception e) {
            LogHelper.logError(LocalizedStringRepository.get("exception.failed_to_create_documentation_from_repository_"), e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_documentation_from_repository_"), e,true);
        }
    }
    
    
    /**
     * Remove old documentation and store new deployed element to repository
     *
     * @param scenario Process scenario to be re deployed
     * @param deploymentManager Manager or the deployment process
     * @exception EpiBaseException on error
     */
    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException {
        // The old documentation is removed without rebuilding the index (false), because install
        // regenerates both later in the same transaction.
        intUnDeploy(scenario.getUnqiueID(), deploymentManager, false);
        currentDeployment = scenario;
        rebuildLandscape = true;
        // schedule cleanup
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            // Resets both fields when the transaction closes, so a later plain deploy does not
            // rebuild the landscape.
            public void close() {
                currentDeployment = null;
                rebuildLandscape = false;
            }
        });
    }

    /**
     * Remove documentation of undeployed process scenario from repository
     * @param scenarioID ID of the process scenario to be un deployed
     * @param deploymentManager Manager of the deployment process
     * @exception EpiBaseException on error
     */
    public void onUnDeploy(String scenarioID, DeploymentManager deploymentManager) throws EpiBaseException {
        // Unlike deploy, undeploy is not deferred to install: the index is rebuilt and a snapshot
        // written at once.
        intUnDeploy(scenarioID, deploymentManager,true);
        checkAndMakeSnapshot();
    }
    
    /**
     * rebuildIndex false leaves the master index untouched and only empties the scenario's
     * container. Errors are logged, and non-EpiBaseException errors are wrapped with their message
     * appended.
     */
    public void intUnDeploy(String scenarioID, DeploymentManager deploymentManager,boolean rebuildIndex) throws EpiBaseException {
        DocuContainer masterContainer = repository.getRootContainer();
        DocuContainer container;
        try {
            container = masterContainer.getContainer(scenarioID);
            container.removeAll();
            
            if(rebuildIndex) {
                MasterIndexDocumentationEmitter masterIndex = new MasterIndexDocumentationEmitter(masterContainer);
                masterContainer.removeAll();
                masterIndex.emitIndex();
            }
            
        } catch (EpiBaseException e) {
            LogHelper.logError(LocalizedStringRepository.get("exception.failed_to_remove_documentation_from_repository_"), e);
            throw e;
        } catch (Exception e) {
            LogHelper.logError(LocalizedStringRepository.get("exception.failed_to_remove_documentation_from_repository_"), e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_remove_documentation_from_repository_") + e.getMessage(),e,true);
        }
    }

    /**
     * Writes the resource at the given documentation path, or a ZIP file of the documentation, to the resource handler
     * @param uriLocator path to the resource
     * @param resourceHandler the resource handler to be used
     * @exception EpiBaseException on error
     */
    public void getResource(String uriLocator, ResourceHandler resourceHandler) throws EpiBaseException {
        
        // The base documentation permission is required for every path, before any further checks.
        SecurityContext.checkUserPermission("Documentation.Scenario");
        
        // A bare name without slash or dot is taken as a container: "S1" becomes "S1/" and later
        // resolves to S1's index.html. A name with a dot, such as "all.zip", stays a root file.
        if(!uriLocator.contains("/") && uriLocator.indexOf(".") < 0) {
            uriLocator = uriLocator + "/";
        }
        // Only one leading slash is removed, so "/S1/a.html" and "S1/a.html" resolve alike.
        if(uriLocator.startsWith("/")) {
            uriLocator = uriLocator.substring(1);
        }
        
        DocuContainer container = repository.getRootContainer();

        try {
            int startIdx = 0;
            // Descends one container per slash-terminated segment; "S1/sub/page.html" visits S1
            // and then sub, leaving startIdx at the start of "page.html".
            for (int index = uriLocator.indexOf('/', startIdx); index > 0; index = uriLocator.indexOf('/', startIdx)) {
                String entry = uriLocator.substring(startIdx, index);
                container = container.getContainer(entry);
                startIdx = index + 1;
            }

            String childResource = uriLocator.substring(startIdx);
            // substring never returns null, so only the empty case matters: a path ending in a
            // slash serves that container's index.html.
            if (childResource == null || childResource.length() == 0) {
                childResource = "index.html";
            }

            // all.zip is served only at the root and additionally requires the server permission.
            if (container.getParent() == null && childResource.equals("all.zip")) {
                SecurityContext.checkUserPermission("Documentation.Server");
                resourceHandler.setFilename("all.zip");
                exportEntries(repository.getAllEntries(), resourceHandler);
            } else if (container.getParent() != null && childResource.equals("scenario.zip")) {
                SecurityContext.checkScenarioPermission(container.getName());
                DeploymentService service = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
                ScenarioInfoData infoData = service.getScenarioInfo(new ScenarioIdentifier(container.getName()));
                if (infoData == null) {
                    throw new TechnicalException(LocalizedStringRepository.get("exception.The_required_scenario_is_not_available"),false);
                }
                resourceHandler.setFilename("scenario.zip");
                exportEntries(container.getEntries(), resourceHandler);
            } else {
                // Files in the root need only the base permission; files in any other container
                // also need the scenario permission for that container's name.
                if(container.getParent() != null) {
                    SecurityContext.checkScenarioPermission(container.getName());
                }
                loadResource(container.getEntry(childResource), resourceHandler);
            }

            return;
        } catch (EpiBaseException e) {
            throw e;
        } catch (IOException e) {
            throw new TechnicalException("Failed to getResource", e, true);
        }
    }

    /**
     * Infers the content type based on resource name
     * @param name Resource name
     * @return Inferred content type
     */
    private String inferContentType(String name) {

        // Plain suffix matches without a dot, checked in order, so "a.xml" gives text/xml,
        // "style.xslt" gives text/xslt, and "notes.txt" falls through to text/plain.
        if (name.endsWith("xml")) {
            return "text/xml";
        }

        if (name.endsWith("xslt")) {
            return "text/xslt";
        }

        if (name.endsWith("html")) {
            return "text/html";
        }

        return "text/plain";
    }

    private void loadResource(DocuEntry target, ResourceHandler resourceHandler) throws IOException, EpiBaseException {
        // The entry length is narrowed to int for the handler.
        resourceHandler.setContentLength((int) target.getLength());
        resourceHandler.setContentType(inferContentType(target.getName()));
        InputStream in = target.getInputStream();
        try {
            // Only the input stream is closed here. The handler's output stream is left open for
            // its owner; for BufferedResourceHandler, getResult closes it.
            StreamHelper.copyToStream(in, resourceHandler.getOutputStream());
        } finally {
            in.close();
        }
    }

    /**
	 * Update repository after element has been changed
     * @param element Scenario element which has been changed
     */
    public void onElementChanged(ScenarioElement element) {
        // Regenerates the documentation of a single changed element from the deployed scenario
        // image and then writes a snapshot. Every failure is logged rather than thrown.
        DocuContainer masterContainer = repository.getRootContainer();

        try {
            DeploymentService deploymentService = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
            // With no DeploymentService registered the change is ignored.
            if (deploymentService == null) {
                return;
            }

            ScenarioInfoData info = deploymentService.getScenarioInfo(new ScenarioIdentifier(element.getProcessScenarioID()));
            // An unknown scenario yields null info, which is handled below the same way as a
            // missing image.
            ScenarioImageData scenarioData = info == null ? null : deploymentService.getScenarioFile(new ScenarioIdentifier(element.getProcessScenarioID()), info.getVersionTag(), false);

            // A missing image is reported as a WARNING system event rather than an exception, and
            // nothing is regenerated.
            if (scenarioData == null) {
                EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
                EventClient eventClient = eventService.getEventClient();
                SystemEvent tokenEvent = new SystemEvent(EventType.WARNING, EventSource.DOCUMENTATION_ENGINE, EventAction.UNDEFINED, LocalizedStringRepository.get("exception.no_image_for_scenario_", new Object[]{element.getReference().getProcessScenarioID()}), null, null);
                eventClient.publishEventEnforced(tokenEvent);
                return;
            }

            ZipContainer zipContainer = new ZipContainer();
            // The stored image bytes are read as a zip, and a scenario model is built from its
            // contents under the image's name.
            zipContainer.initialize(new ByteArrayInputStream(scenarioData.getImage()));

            StreamBasedFileSystemScenario original = new StreamBasedFileSystemScenario(scenarioData.getName());
            original.initFromContainer(zipContainer);

            // A scenario stored in an older format is first transformed to the currently required
            // format, so the emitter always works on the current format.
            if (MasterFormatVersion.getRequiredScenarioFormat() > original.getFormatVersion()) {
                original.transformFormat(MasterFormatVersion.getRequiredScenarioFormat());
            }

            // The association set is read when the image has one and built otherwise, before
            // emitting.
            if (original.associationSetExists()) {
                original.readAssociationSet();
            } else {
                original.createAssociationSet();
            }

            DocuContainer container = masterContainer.getContainer(element.getReference().getProcessScenarioID());
            MultiFileScenarioDocumentationEmitter emitter = new MultiFileScenarioDocumentationEmitter(container, original);
            emitter.emitScenarioElement(element);

            // A snapshot is written after every single element change, not only after deployments.
            checkAndMakeSnapshot();

        } catch (Exception e) {
            // Failures of the regeneration and of the snapshot alike end here: they are logged at
            // SEVERE and swallowed, so callers never see them.
            logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.failed_to_write_scenario_snapshot"), e);
        }
    }
    
    /**
     * Collects what a ResourceHandler receives in memory so that getResource and
     * exportAllScenarios can return a ResourceData. The reported length is the value set by the
     * caller, not the count of bytes written.
     */
    private static class BufferedResourceHandler implements ResourceHandler {

        private String contentType;
        private int contentLength;
        private String fileName;
        private ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setContentLength(int contentLength) {
            this.contentLength = contentLength;
        }

        public void setFilename(String filename) {
            this.fileName = filename;
        }

        public OutputStream getOutputStream() throws IOException {
            return bOut;
        }

        public ResourceData getResult() {
            // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
            // returns everything written.
            ResourceHelper.close(bOut);
            return new ResourceData(contentType, fileName, contentLength, bOut.toByteArray());
        }
    }

    /**
     * Exports all the scenarios as a consolidated zip file
     * @return zip file in memory
     * @exception EpiBaseException on error
     */
    public ResourceData exportAllScenarios() throws EpiBaseException {
        // Same zip as the handler variant, returned as bytes with content type application/zip and
        // the length set by exportEntries.
        BufferedResourceHandler resultHandler = new BufferedResourceHandler();
        exportAllScenarios(resultHandler);
        return resultHandler.getResult();
    }

    /**
     * Loads the resource from a specific resource path
     * @param resource Resource path to load 
     * @return loaded resource
     * @exception EpiBaseException on error
     */
    public ResourceData getResource(String resource) throws EpiBaseException {
        // In-memory form of getResource: the same permission checks and path rules apply, and the
        // result carries the content type, file name and length set while serving.
        BufferedResourceHandler resultHandler = new BufferedResourceHandler();
        getResource(resource, resultHandler);
        return resultHandler.getResult();
    }
    
    /**
     * If the Landscape directory has changed, generate the scenario folder for the changed elements,
     * as the are placed in the landscape directory
     * 
     * @param scenario actually deployed process scenario
     * @exception Exception on error
     */
    public void rebuildLandscape(ProcessScenario scenario) throws Exception {
        
        // Re-emits every persisted environment entry of the scenario into its container, using the
        // scenario being deployed as context.
        DocuContainer masterContainer = repository.getRootContainer();
        DocuContainer container = masterContainer.getContainer(scenario.getUnqiueID());
        
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        PersistenceProvider<EnvironmentEntry> provider = persistenceService.getPersistenceProvider(EnvironmentEntry.class);

        MultiFileScenarioDocumentationEmitter emitter = new MultiFileScenarioDocumentationEmitter(container,scenario);
        
        // A null list means there is nothing to re-emit; otherwise each entry is emitted in list
        // order.
        List<EnvironmentEntry> entries = provider.loadScenarioElements(scenario.getUnqiueID());
        if(entries == null) {
            return;
        } else {
            for(EnvironmentEntry entry:entries) {
                emitter.emitScenarioElement(entry);
            }
        }
        
    }

    /**
     * Generates a scenario's documentation straight into the caller's zip stream through a
     * ZipDocuContainer, without touching the repository; the caller owns and closes the stream.
     */
    public void exportDocumentationAsZip(ZipOutputStream outputStream, ProcessScenario scenario, ProgressIndicator progressIndicator) throws EpiBaseException {
        ZipDocuContainer masterContainer = new ZipDocuContainer("", null,outputStream);
        try {
            MultiFileScenarioDocumentationEmitter emitter = new MultiFileScenarioDocumentationEmitter(masterContainer, scenario);
            // The progress indicator is handed to the emitter, which reports progress during
            // emitProcessScenario.
            emitter.setProgressIndicator(progressIndicator);
            emitter.emitProcessScenario();
        } catch (EpiBaseException e) {
            LogHelper.logError(LocalizedStringRepository.get("exception.failed_to_create_documentation_from_repository_"), e);
            throw e;
        }catch (Exception e) {
            LogHelper.logError(LocalizedStringRepository.get("exception.failed_to_create_documentation_from_repository_"), e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_documentation_from_repository_"), e,true);
        }
    }
    
    /**
     * Returns the live map rather than a copy, so changes made by callers affect
     * renderImageOfScenarioElement.
     */
    public Map<String, DocuTypeEmitter> getTypeEmitterMap() {
        return typeEmitter;
    }
    
    /**
     * Returns image bytes only when the emitter registered for the reference's type name is a
     * DocuTypeEmitterGraph; otherwise, including when no emitter is registered, it returns null.
     * The element is loaded through the persistence service and drawn into memory in targetFormat.
     */
    public byte[] renderImageOfScenarioElement(Reference<?> scenarioElement, String targetFormat) throws EpiBaseException {
        DocuTypeEmitter emitter = typeEmitter.get(scenarioElement.getTypeName());
        if(emitter instanceof DocuTypeEmitterGraph) {
            PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            ProcessScenario persistenceReader = persistenceService.getProcessScenario(scenarioElement.getProcessScenarioID());
            DocuTypeEmitterGraph graphEmitter = (DocuTypeEmitterGraph)emitter;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                graphEmitter.saveImage(persistenceReader, persistenceReader.load(scenarioElement) , outputStream, targetFormat);
                return outputStream.toByteArray();
            } catch (Exception e) {
                throw new TechnicalException("Failed to generate image",e,true);
            }
        }
        
        return null;
    }

}
