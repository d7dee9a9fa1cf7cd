package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.archivestore.ScenarioClassLoaderImpl;

/**
 * Finds the classes its parent has not in the archives of the deployed scenarios, through each
 * scenario's class loader; a scenario that is not installed yet gets a loader of its own.
 */
class DeployedScenariosClassLoader extends ClassLoader {

    DeployedScenariosClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        ArchiveService archives = ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
        EpiBaseException refused = null;
        // the scenario being undeployed too: its channels' undeploy hooks run after it left the list
        for (ScenarioInfo scenario : ServiceRegistry.getServiceInstance("PersistenceService", PersistenceServiceImpl.class)
                .getScenariosWithRemoved()) {
            try {
                ClassLoader loader = archives.getScenarioClassLoader(scenario.getScenarioIdentifier());
                if (loader == null) {
                    loader = new ScenarioClassLoaderImpl(archives.getLibExtClassLoader(), scenario.getScenarioIdentifier(), archives);
                }
                return loader.loadClass(name);
            } catch (ClassNotFoundException e) {
                // not in this scenario
            } catch (EpiBaseException e) {
                // the scenario's classes cannot be loaded: the reason is handed on when no other has it
                refused = e;
            }
        }
        throw new ClassNotFoundException(name, refused);
    }
}
