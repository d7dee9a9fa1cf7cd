/*
 * Builds and caches the class loaders of each process scenario from JarFile elements loaded
 * through the PersistenceService. install and invalidateScenario create a scenario loader over the
 * lib-ext loader, a child JarInJarClassLoader with every function-library jar attached, and a
 * FunctionLoader wrapping it, all stored under the scenario ID. getClassLoaderFromJar returns the
 * scenario loader for no reference or ANY_USAGE jars; for any other jar it builds a
 * JarInJarClassLoader whose parent is the scenario loader and caches it by jar reference. The
 * scenario loaders should therefore be prepared before per-jar loaders are requested. unInstall,
 * onUnInstall and invalidateScenario drop the matching entries from these caches.
 */
package emds.epi.impl.archivestore;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.CompiledJavaClass;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.JavaFile;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ArchiveEntry;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.StatefulServiceImpl;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.LocalizedStringRepository;
import emds.util.collection.ConcurrentHashMapEmptyKey;
import emds.util.programming.JDKCompiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sofxt.framework.api.ComponentDirectoryFactory;

public class ArchiveServiceImpl extends StatefulServiceImpl implements ArchiveService {
    protected static final Logger logger = Logger.getLogger("emds.epi");

    final static String PERSISTENCE_STORE_NAME = "JARFILESTORE";
    
    /**
     * Element classes handed to the StatefulServiceImpl constructor.
     */
    static Class<? extends ScenarioElement>[] helper = new Class[]{JarFile.class,JavaFile.class};
    
    /**
     * The first three maps are keyed by scenario ID and filled together in
     * prepareClassLoadersForScenario; classLoaderCache is keyed by jar reference only.
     */
    private Map<String,ScenarioClassLoaderImpl> scenarioClassLoader = new ConcurrentHashMapEmptyKey<String, ScenarioClassLoaderImpl>();
    private Map<String,ClassLoader> functionClassLoader = new ConcurrentHashMapEmptyKey<String, ClassLoader>();
    private Map<String,FunctionLoader> functionLoaderCache = new ConcurrentHashMapEmptyKey<String, FunctionLoader>();
    private Map<Reference<JarFile>,ClassLoader> classLoaderCache = new ConcurrentHashMapEmptyKey<Reference<JarFile>, ClassLoader>();
    
    
    public ArchiveServiceImpl() {
        super(helper);
    }
    
    
    
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
        // Loading the configuration registers the JarScenarioLoaderConnectionFactory.
        JarScenarioLoaderConnectionFactory.register();
    }


    @Override
    public ClassLoader getLibExtClassLoader() throws EpiBaseException {
        // Falls back to this class's own loader when no component directory exists or it has no
        // loader for the "general" package.
        if (ComponentDirectoryFactory.getInstance() == null) {
            return ArchiveServiceImpl.class.getClassLoader();
        }
        ClassLoader classLoader = ComponentDirectoryFactory.getInstance().getClassLoaderForApplicationPackage("general");
        if (classLoader == null) return ArchiveServiceImpl.class.getClassLoader();
        return classLoader;
    }
    
    @Override
    public void install(String uniqueScenarioID,
            DeploymentManager deploymentManager) throws EpiBaseException {
        prepareClassLoadersForScenario(uniqueScenarioID);
    }
    
    private void prepareClassLoadersForScenario(String uniqueScenarioID) throws EpiBaseException {
        ScenarioClassLoaderImpl scenarioLoader = new ScenarioClassLoaderImpl(this.getLibExtClassLoader(),uniqueScenarioID,this);
        // The function loader carries no content of its own and is given a reference made of the
        // scenario ID, "JarFile" and -1; each FUNCTION_LIBRARY jar of the scenario is then
        // attached to it as a child jar.
        JarInJarClassLoader functionLoader =  new JarInJarClassLoader(scenarioLoader, false, false, "functionarchive", null, new Reference<JarFile>(uniqueScenarioID, "JarFile", -1L),true,false);
        
        for(Reference<JarFile> jarFileRef : getJarFiles(uniqueScenarioID, JarFile.ArchiveType.FUNCTION_LIBRARY)) {

            JarFile file = getJar(jarFileRef);
            functionLoader.attachChildJar(file.getName(),file.getContent(),jarFileRef);
        }
        // The function loader is the scenario loader's child and also has it as parent.
        scenarioLoader.addChildClassLoader(functionLoader);
        // put overwrites any loaders a previous preparation stored for the same scenario.
        this.scenarioClassLoader.put(uniqueScenarioID, scenarioLoader);
        this.functionClassLoader.put(uniqueScenarioID, functionLoader);
        this.functionLoaderCache.put(uniqueScenarioID, new FunctionLoader(functionLoader));
    }
    
    /**
     * Yields whatever the cache holds for the scenario, so callers get no loader until install or
     * invalidateScenario has run for it.
     */
    public FunctionLoader getFunctionLoader(String scenario) throws EpiBaseException {
        return this.functionLoaderCache.get(scenario);
    }
    


    @Override
    public synchronized ClassLoader getClassLoaderFromJar(String scenarioID,Reference<JarFile> refJarFile) throws EpiBaseException {
        // A null scenario ID is looked up as the empty string.
        if (scenarioID == null) scenarioID="";
        if (refJarFile == null) {
            return this.scenarioClassLoader.get(scenarioID);
        }

        // Cached loaders are keyed only by jar reference, so a later call with a different
        // scenarioID still receives the loader built with the first scenario's parent.
        if (this.classLoaderCache.containsKey(refJarFile)) {
            return this.classLoaderCache.get(refJarFile);
        }
        JarFile jarFile = getJar(refJarFile);
        // ANY_USAGE jars are never cached; each such call loads the jar from persistence again and
        // then returns the scenario loader.
        if (jarFile.getArchiveType() == JarFile.ArchiveType.ANY_USAGE) {
            return this.scenarioClassLoader.get(scenarioID);
            
        } else {
            JarInJarClassLoader classLoader = new JarInJarClassLoader(this.scenarioClassLoader.get(scenarioID),jarFile.isResolveJarInJar(),jarFile.isUseJarContentFirst(),jarFile.getName(),jarFile.getContent(),refJarFile,true,jarFile.isUseMatInfoClasspath());  
            this.classLoaderCache.put(refJarFile,classLoader);
            return classLoader;
        }
    }
    
    
    @Override
    public synchronized JarFile getJar(Reference<JarFile> refJarFile) throws EpiBaseException {
       // The persistence service is looked up on every call and the jar is loaded by its
       // reference.
       PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
       PersistenceProvider<JarFile> persistenceProvider = persistenceService.getPersistenceProvider(JarFile.class);
       return persistenceProvider.loadElementByID(refJarFile);
    }
    
    
    @Override
    public List<Reference<JarFile>> getJarFiles(String uniqueScenarioID,JarFile.ArchiveType archiveType) throws EpiBaseException {
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        PersistenceProvider<JarFile> persistenceProvider = persistenceService.getPersistenceProvider(JarFile.class);
        List<JarFile> listOfJars= persistenceProvider.loadScenarioElements(uniqueScenarioID);
        List<Reference<JarFile>> refJars = new ArrayList<Reference<JarFile>>();
        
        // A null list from the provider yields an empty result; only jars whose archive type
        // equals the requested one are returned.
        if (listOfJars != null) {
            for (JarFile jarFile: listOfJars) {
                if (jarFile.getArchiveType() == archiveType) {
                    refJars.add(jarFile.getReference());
                }
            }
        }
        return refJars;
    }
    
	@Override
	public void unInstall(String scenario, DeploymentManager deploymentManager)
			throws EpiBaseException {
		// The superclass step runs first, then the three per-scenario maps are cleared; per-jar
		// loaders are removed separately through onUnInstall.
		super.unInstall(scenario, deploymentManager);
        this.scenarioClassLoader.remove(scenario);
        this.functionClassLoader.remove(scenario);
        this.functionLoaderCache.remove(scenario);
        // Unregisters resolver entries using "{" followed by the scenario ID.
        URLJarLoaderResolver.unregisterAll("{"+scenario);
	}

    @Override
    public void onUnInstall(Reference<? extends ScenarioElement> reference,DeploymentManager deploymentManager) throws EpiBaseException {
        this.classLoaderCache.remove(reference);
    }
    
	@Override
	public String getName() {
		return "ArchiveService";
	}
	
	@Override
	public void releaseService() {
	}



	@Override
	public List<CompiledJavaClass> getInternalClasses(String scenarioID) throws EpiBaseException {
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenario scenario = persistenceService.getProcessScenario(scenarioID);
        List<CompiledJavaClass> result = new ArrayList<CompiledJavaClass>();
        
        // The first JavaFile with an unacceptable Java version aborts the whole call, so no
        // partial list is returned.
        for(Reference<JavaFile> javaFileRef : scenario.getElements(JavaFile.class)) {
            JavaFile javaFile = scenario.load(javaFileRef);

            if (!JDKCompiler.isVersionAcceptable(javaFile.getJavaVersion())) {
                throw new ConfigurationException( LocalizedStringRepository.get("exception.java_version_for_vm_not_correct",new Object[] {javaFile.getName(),javaFile.getJavaVersion(),System.getProperty("java.version")}));
            }

            if (javaFile.getCompiledClass() != null) {
                result.addAll(javaFile.getCompiledClass());
            }
            
        }
        return result;
	}



	@Override
	public ClassLoader getFunctionArchiveClassLoader(String scenario)
			throws EpiBaseException {
		return this.functionClassLoader.get(scenario);
	}



	@Override
	public ClassLoader getScenarioClassLoader(String scenario)
			throws EpiBaseException {
		return this.scenarioClassLoader.get(scenario);
	}



	@Override
	public Collection<ArchiveEntry> getEntriesForClassLoader(
			ClassLoader classLoader) throws EpiBaseException {
		List<ArchiveEntry> result = new ArrayList<ArchiveEntry>();
		// Only loaders implementing ArchiveEnumerator are read; entries of the direct parent, if
		// it also enumerates, come first, and no higher ancestors are visited.
		if (classLoader instanceof ArchiveEnumerator) {
			if (classLoader.getParent() instanceof ArchiveEnumerator) {
				result.addAll(((ArchiveEnumerator)classLoader.getParent()).getAllClasses());
			}
			
			result.addAll(((ArchiveEnumerator) classLoader).getAllClasses());
		}
		return result;
	}



	@Override
	public synchronized void invalidateScenario(String scenario) throws EpiBaseException {
		this.scenarioClassLoader.remove(scenario);
		this.functionClassLoader.remove(scenario);
		this.functionLoaderCache.remove(scenario);
		// Matching references are collected into a separate list before removal so the key set is
		// not changed while being iterated.
		List<Reference<JarFile>> toDelete = new ArrayList<Reference<JarFile>>();
		for(Reference<JarFile> entry : this.classLoaderCache.keySet()) {
			if (entry.getProcessScenarioID().equals(scenario) ){
				toDelete.add(entry);
			}
		}
		for(Reference<JarFile> entry : toDelete) {
			this.classLoaderCache.remove(entry);
		}
		// Rebuilds the scenario loaders right away, so the maps are filled again from the current
		// jar files.
		prepareClassLoadersForScenario(scenario);
		
	}



    @Override
    public FunctionLoader createSimpleFunctionLoader(String name, byte[] content) throws EpiBaseException {
        // Builds a standalone loader over this class's own loader with an "UNKNOWN" reference; it
        // is neither cached nor tied to a scenario.
        ClassLoader classLoader = new JarInJarClassLoader(ArchiveServiceImpl.class.getClassLoader(),false,false,name,content,new Reference<JarFile>("UNKNOWN","JarFile",-1L),false,false);
        return new FunctionLoader(classLoader);
    }

	
}
