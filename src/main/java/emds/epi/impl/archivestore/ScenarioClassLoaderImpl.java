/*
 * Loads a scenario's classes from two sources: compiled internal classes held as bytecode in
 * memory, and one child JarInJarClassLoader per archive. The constructor gets both lists from the
 * ArchiveLoader, so the loader is usable once it is built. With localFirst set, loadClass tries,
 * in order: a class already loaded, internal bytecode, local-first archives, the parent, and
 * finally the other archives. Resources are looked up in the child archives before the parent.
 */
package emds.epi.impl.archivestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.CompiledJavaClass;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveEntry;
import emds.epi.decl.server.baseservices.ArchiveLoader;
import emds.epi.decl.server.baseservices.ScenarioClassLoader;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScenarioClassLoaderImpl extends ClassLoader implements ScenarioClassLoader, ArchiveEnumerator {

	Logger logger = LoggerFactory.getLogger("emds.runtime.archive");
	
	
	
	private boolean classesLoaded = false;
	
	private final ArchiveLoader archiveLoader;
	
	/**
	 * Maps binary class name to bytecode of the scenario-internal classes. addInternalClass fills
	 * it, intLocalClass and findClass read it, and reloadScenarioOwnedClasses empties and refills
	 * it.
	 */
	private final HashMap<String, ByteBuffer> classBytecodes = new HashMap<String, ByteBuffer>(50);
	/**
	 * Searched in insertion order, so when two archives hold the same class or resource, the one
	 * added first wins.
	 */
	private final List<JarInJarClassLoader> childJars = new ArrayList<JarInJarClassLoader>();

	private String uniqueScenarioID;
	
	public ScenarioClassLoaderImpl(ClassLoader parent, String uniqueScenarioID, ArchiveLoader archiveLoader) throws EpiBaseException {
		super(parent);
		this.uniqueScenarioID = uniqueScenarioID;
		this.archiveLoader = archiveLoader;
		// An EpiBaseException from the archive loader here aborts construction, so no half-filled
		// loader is returned.
		initializeScenarioClassLoader();
	}
	
	
	public String getUniqueScenarioID() {
		return uniqueScenarioID;
	}
	
	
	public void addSourceArchive(Reference<JarFile> jarFileReference) throws EpiBaseException {
		JarFile jarFile=archiveLoader.getJar(jarFileReference);
		// Each archive gets its own child loader with this loader as parent; the child takes its
		// lookup flags from the JarFile record.
		JarInJarClassLoader classLoader = new JarInJarClassLoader(this, jarFile.isResolveJarInJar(),jarFile.isUseJarContentFirst(),  jarFile.getName(),jarFile.getContent(), jarFileReference, true, jarFile.isUseMatInfoClasspath());
		childJars.add(classLoader);
	}

	public void addChildClassLoader(JarInJarClassLoader child) {
		childJars.add(child);
	}

	/**
	 * Add a class to the class loader
	 * @param compiledClass compiled class with name and bytecode
	 */
	public void addInternalClass(CompiledJavaClass compiledClass) throws EpiBaseException  {
		// A second class with the same name replaces the earlier bytecode. The buffer wraps the
		// whole array, so its limit equals the array length used by defineClass.
		classBytecodes.put(compiledClass.getClassName(),	ByteBuffer.wrap(compiledClass.getClassContent()));
	}
	
	/**
	 * The package is everything before the last dot. A class without a dot is in the unnamed
	 * package, which is not defined here. It is defined only if getPackage finds none, because
	 * defining it again in this loader would throw.
	 */
	private void definePackage(String className) { 
		String pkgName=className;
		int index = className.lastIndexOf('.');
		if(-1 !=index)
			pkgName=className.substring(0, index);
		else
			return;
		Package pkg = getPackage(pkgName);

		if(pkg!=null)
			return;
		// The package is defined with no specification or implementation attributes and no seal
		// URL.
		definePackage(pkgName, null, null, null, null, null, null, null);
    }

 
	/**
	 * Does the same as findClass but returns null instead of throwing, so loadClass can fall
	 * through to the archives.
	 */
	protected Class<?> intLocalClass(String name) throws ClassNotFoundException {

		// This check must come first, because defining the same name twice in one loader throws
		// LinkageError.
		Class<?> classToLoad = findLoadedClass(name);
		if(classToLoad==null) {
			ByteBuffer bytecode = classBytecodes.get(name);
			if(bytecode != null)  {
				definePackage(name);
				return defineClass(name, bytecode.array(),0, bytecode.limit());
			}
			else 
				return null;
		} else 
			return classToLoad;
	}
		
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Class<?> classToLoad = findLoadedClass(name);
		if(classToLoad == null)
		{
			ByteBuffer bytecode = classBytecodes.get(name);
			if(bytecode != null)  {
				definePackage(name);
				return defineClass(name, bytecode.array(),0, bytecode.limit());
			}
			else 
				throw new ClassNotFoundException(name);
		} else 
			return classToLoad;
	}
	

	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException{
		return loadClass(name, false);
	}
	
	/**
	 * Returns the first non-excluded child whose local-first flag equals the argument and that
	 * finds the class. A child that returns null or throws ClassNotFoundException is skipped, so
	 * the result is null when none matches.
	 */
	private Class<?> serachArchives(boolean localFirst, String name) {
		
		Class<?> classToLoad = null;
		for (JarInJarClassLoader child : childJars) {
			try {
				if(child.isExcluded())
					continue;
				if(child.isLocalFirst() != localFirst)
					continue;
				classToLoad = child.findClass(name);
				if(classToLoad==null)
					continue;
				return classToLoad;
			} catch (ClassNotFoundException e) {
				// do nothing
			}
		}
		
		return classToLoad;
	}
	
	/**
	 * When false, loadClass uses the standard parent-first delegation of ClassLoader instead of
	 * the order below.
	 */
	boolean localFirst=true;
		
	/**
	 * Synchronized so that, within this loader, the check for a loaded class and the defineClass
	 * that follows cannot interleave between threads.
	 */
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

		Class<?> classToLoad = null;
		
		if(localFirst) 
		{

			logger.debug("Loading class: " + name);
			// check if the class this ClassLoader has already been resolved
	
			classToLoad = findLoadedClass(name);
			if(classToLoad == null)		
			{
				classToLoad = intLocalClass(name);
				if(classToLoad!=null) {
					return classToLoad;
				}
			}
	    
			if(classToLoad== null) {
				
				// The local-first archives are searched twice before the parent is asked.
				classToLoad = serachArchives(true, name);
				if(classToLoad== null) {				
					classToLoad = serachArchives(true, name); // do retry 
					if(classToLoad== null) {				
						try {
							logger.debug("Loading class " + name+ " from parent");
							classToLoad = getParent().loadClass(name); // first parents
						} catch (ClassNotFoundException e) {
							// Non-local-first archives are only reached when the parent fails. For
							// example, a class present in both the parent and such an archive
							// comes from the parent.
							classToLoad = serachArchives(false, name);
						}
					}
				}
			}
	
			// Thrown without the class name as its message.
			if(classToLoad== null) 
				throw new ClassNotFoundException();
			
			
			if (resolve) 
				resolveClass(classToLoad);
	        		
			return classToLoad;
		}
		else
		{
			logger.debug("Loading class "+ name+ " from parent");
			classToLoad = super.loadClass(name, resolve);
			return classToLoad;
		}
	}

	/**
	 * Initialize class loader with the scenario's archives and internal classes
	 */
	private void initializeScenarioClassLoader() throws EpiBaseException  {
		if(classesLoaded)
			return;	
		
		List<Reference<JarFile>> jarFiles = archiveLoader.getJarFiles(uniqueScenarioID, JarFile.ArchiveType.ANY_USAGE);
		for (Reference<JarFile> refJarFile : jarFiles) {
			addSourceArchive(refJarFile);
		}

		List<CompiledJavaClass> classes  = archiveLoader.getInternalClasses(uniqueScenarioID);

		for (CompiledJavaClass compClass : classes) {
			addInternalClass(compClass);
		}
	}
	
	@Override
	public Enumeration<URL> getResources(String resourceName) throws IOException {
		Enumeration[] enums = new Enumeration[2];
		// Child archive resources come before the parent's. A null prefix means the wrapper
		// removes no duplicates.
		enums[0] = findResources(resourceName);
		enums[1] = getParent().getResources(resourceName);
		return new URLFilteredEnumeration(enums, null);
	}

	
	@Override
	protected Enumeration<URL> findResources(String filename)
			throws IOException {
		Vector<URL> urls = new Vector<URL>();
		
		for (JarInJarClassLoader loader : childJars) {
			urls.addAll(loader.findResourcesInternal(filename));
		}

		
		return urls.elements();
	}


	@Override
	public URL getResource(String name) {
		// Logs every lookup at info level.
		logger.info("--> " + name);		
		URL url = findResource(name);
		if (url == null) {
			url = getParent().getResource(name);
		}
		return url;
	}


	@Override
	protected URL findResource(String filename) {
		logger.info("-->>> " + filename);		
		// The first child in list order that has the file decides the URL.
		for (JarInJarClassLoader child : childJars) {
			URL url = child.findResource(filename);
			if (url != null)
				return url;
		}
		return null;
	}	
	
	@Override
	public Collection<ArchiveEntry> getAllClasses() throws EpiBaseException {

		List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		
		for (Map.Entry<String, ByteBuffer> entry : classBytecodes.entrySet()) {
			// Only internal classes are listed; classes inside the archives are not included.
			entries.add(new ArchiveEntry(null, entry.getKey(), "Java-Class"));
		}
		
		return entries;
	}


	public void reloadScenarioOwnedClasses() throws EpiBaseException {		
		// Classes that are already defined keep their Class object, because lookups check
		// findLoadedClass first. New bytecode only takes effect for names not loaded yet.
		classBytecodes.clear();
		for (CompiledJavaClass compClass : archiveLoader.getInternalClasses(uniqueScenarioID)) 
			addInternalClass(compClass);
	}


	public String inferScenarioIdentifier() {
		return uniqueScenarioID;
	}
	
}
