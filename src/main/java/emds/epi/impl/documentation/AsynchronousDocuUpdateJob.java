/*
 * Runs as a non-persistent lifecycle job on the local node that reloads one changed scenario
 * element and passes it to the documentation service's onElementChanged. The element reference
 * comes from the constructor or, with the no-argument constructor, from intintializeByJobDetail.
 * It must be set before executeJob or getJobDetails run, because both dereference it. While such a
 * job exists for a scenario, isDeploymentPossible reports that scenario as blocked.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * called asynchronously to update the documentation for a changed scenario element.
 *
 */
public class AsynchronousDocuUpdateJob implements LifeCycleJob {
  private String jobIdentifier;
  /**
   * Reference to the element whose documentation is refreshed; its process scenario ID selects
   * both the scenario reader and the scenario this job blocks.
   */
  private Reference<?> changedScenarioElement;

  public AsynchronousDocuUpdateJob(Reference<?> changedElement) {
    this.changedScenarioElement = changedElement;

  }

  /**
   * default ctor.
   */
  public AsynchronousDocuUpdateJob() {

  }

  @Override
  public String getTargetNode() {

    // Targets whatever node this code runs on, so the job executes on the node where its details
    // were produced.
    return BaseNodeData.getNodeId();
  }

  @Override
  public String getJobIdentifier() {

    return jobIdentifier;
  }

  @Override
  public void setJobIdentifier(String id) {
    this.jobIdentifier = id;

  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean executeJob() throws EpiBaseException {
    // Services are looked up by registry name on each run, and the documentation service is
    // requested as the concrete DocumentationServiceImpl class.
    DocumentationServiceImpl service =
        ServiceRegistry.getServiceInstance("DocumentationService", DocumentationServiceImpl.class);
    final PersistenceService persService =
        ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    // Loads the element through the reader of its own scenario, so the documentation service
    // receives the loaded element, not the bare reference.
    ProcessScenarioReader reader = persService.getProcessScenarioReader(changedScenarioElement.getProcessScenarioID());	
    service.onElementChanged(reader.load(changedScenarioElement));
    boolean test = false;
    if (test)

      throw new TechnicalException("ABAC", true);
    return false;
  }

  @Override
  public JobDetail getJobDetails() {

    // Stores the scenario ID and the element's qualified name as a string; QName.toString yields
    // the {namespace}local form that QName.valueOf parses in intintializeByJobDetail.
    return new JobDetail(changedScenarioElement.getProcessScenarioID(), null, 0L,
        changedScenarioElement.getQualifiedName().toString(), null, getTargetNode());
  }

  @Override
  public void intintializeByJobDetail(JobDetail settigns) {
    // Only the external column is read back, and the reference is rebuilt from that qualified name
    // alone, typed as a ScenarioElement.
    changedScenarioElement =
        ReferenceFactory.createReferenceFromQName(QName.valueOf(settigns.getExtCol1()), ScenarioElement.class);

  }

  @Override
  public boolean isDeploymentPossible(String scenarioIdentifier, List<String> resultReasons) {
    // Without an element no deployment is allowed, and no reason is added to resultReasons.
    if (changedScenarioElement == null)
      return(false);
    // Blocks only the scenario the element belongs to, e.g. an element of scenario "orders" blocks
    // deploying "orders" but not "billing".
    if (this.changedScenarioElement.getProcessScenarioID().equals(scenarioIdentifier)) {
      resultReasons.add("Cleanup of scenario after last deployment operations is in progress");
      return false;
    }
    return true;
  }

}
