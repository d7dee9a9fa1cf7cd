/*
 * Class loader over an archive held in memory: the constructor parses the bytes into a JarLoader
 * and, when jar-in-jar resolution is on, adds JarLoaders for nested jars, all kept in the ordered
 * child list. Class and resource lookups walk that list in order, and single lookups return the
 * first hit. localFirst decides whether this loader's own jars or the parent are asked first. A
 * thread-local marker holds this loader while loadClass delegates to the parent, and isExcluded
 * reports it on that thread.
 */
package emds.epi.impl.archivestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveEntry;
import emds.util.StreamHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarInJarClassLoader extends ClassLoader implements ArchiveEnumerator {

	Logger logger = Logger.getLogger("emds.runtime.archive");
	private String name = null;
	/**
	 * When true, nested .jar entries of the main archive become extra JarLoaders; read only during
	 * construction.
	 */
	private boolean resolveJarInJar = false;
	private boolean localFirst = false;

	/**
	 * Search order for classes and resources: the main archive first when content was given, then
	 * nested jars, then any jars added by attachChildJar.
	 */
	private List<JarLoader> child = new ArrayList<JarLoader>();
	private Reference<JarFile> owner;
	/**
	 * When true, only nested jars named in the manifest Class-Path or Rsrc-Class-Path values are
	 * loaded.
	 */
	private boolean useClassPath;
	/**
	 * Per-thread marker set to this loader before parent delegation in loadClass and cleared in
	 * its finally block.
	 */
	private ThreadLocal<JarInJarClassLoader> excludeInSearch = new ThreadLocal<JarInJarClassLoader>();

	public JarInJarClassLoader(ClassLoader parent, boolean resolveJarInJar, boolean localFirst, String name,
			byte[] content, Reference<JarFile> owner, boolean needRegistration, boolean useClassPath)
			throws EpiBaseException {
		super(parent);
		this.name = name;
		this.resolveJarInJar = resolveJarInJar;
		this.localFirst = localFirst;
		this.owner = owner;
		this.useClassPath = useClassPath;
		try {
			// Null or empty content leaves the child list empty, so local lookups find nothing
			// until attachChildJar adds a jar.
			if (content != null && content.length > 0) {
				loadArchiveContent(content, needRegistration);
			}
		} catch (IOException e) {
			throw new TechnicalException("Failed to load archive", e, false);
		}
	}

	public String getName() {
		return name;
	}
	
	public boolean isLocalFirst() {
		return localFirst;
	}

	protected Enumeration<URL> findResources(String filename)
			throws IOException {
		return findResourcesInternal(filename).elements();
	}

	/**
	 * Gives one URL per child jar that holds the entry, in child order, so a name present in the
	 * main jar and in two nested jars yields three URLs.
	 */
	public Vector<URL> findResourcesInternal(String filename)
			throws IOException {
		Vector<URL> urls = new Vector<URL>();
		logger.log(Level.FINE, "findResources " + filename);
		for (JarLoader loader : child) {
			URL url = loader.obtainResource(filename);
			if (url != null) {
				logger.log(Level.FINE, url.toString());
				urls.add(url);
			}
		}
		return urls;
	}

	/**
	 * With localFirst, only this loader's own jars are searched before the parent; otherwise the
	 * standard ClassLoader order applies, parent first and then findResource.
	 */
	@Override
	public URL getResource(String resourceName) {
		URL url = null;
		if (localFirst) {
			url = findResource(resourceName);
			if (url == null) {
				url = getParent().getResource(resourceName);
			}
		} else {
			url = super.getResource(resourceName);
		}

		return url;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<URL> getResources(String resourceName)
			throws IOException {
		// Two enumerations chained in priority order, with localFirst deciding which one comes
		// first.
		Enumeration[] enums = new Enumeration[2];
		if (localFirst) {
			enums[0] = findResources(resourceName);
			enums[1] = getParent().getResources(resourceName);
		} else {
			enums[0] = getParent().getResources(resourceName);
			enums[1] = findResources(resourceName);

		}
		// owner must be non-null here, or this throws NullPointerException.
		return new URLFilteredEnumeration(enums, owner.getQualifiedName()
				.toString());
	}
	
	/**
	 * True only on a thread inside this loader's loadClass after the marker was set and before the
	 * finally block cleared it.
	 */
	boolean isExcluded() {
		return  excludeInSearch.get() == this;
	}

	/**
	 * Returns the first child's URL, so the main archive shadows a nested jar that carries the
	 * same entry name.
	 */
	@Override
	protected URL findResource(String filename) {
	    
	    logger.log(Level.FINE, "findResource "+filename);
		for (JarLoader loader : child) {
			URL url = loader.obtainResource(filename);
			if (url != null) {
				logger.log(Level.FINE, url.toString());
				return url;
			}
		}

		return null;
	}
	

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return loadClass(name, false);
	}

	protected Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		try	{

			// Holds the parent loader's monitor for the whole lookup, so two JarInJarClassLoaders
			// that share a parent run their loadClass calls one at a time.
			synchronized (getParent()) {
				Class<?> classToLoad = null;
				if (localFirst) {
					logger.log(Level.FINE,"loadclass(" + name + ")");
					try {
						// findLoadedClass comes first so a class already defined here is not
						// defined again, which defineClass would reject with a LinkageError.
						classToLoad = findLoadedClass(name);
						if (classToLoad == null) {
							classToLoad = findClass(name);
						}
					} catch (ClassNotFoundException e) {
						excludeInSearch.set(this);
						logger.log(Level.FINE, "loading class from parent "+name);
						// Delegation uses loadClass(name) without resolve; resolution below covers
						// both the local and the parent case.
						classToLoad = getParent().loadClass(name);
					}
					if (resolve) {
						resolveClass(classToLoad);
					}
					return classToLoad;
				}
				else {
					excludeInSearch.set(this);
					logger.log(Level.FINE,"loadClass from parent" + name);
					// Parent-first: the standard ClassLoader.loadClass asks the parent and falls
					// back to this class's findClass.
					return super.loadClass(name, resolve);
				}
			}
		}
		finally {
			// Clears the marker on every exit, normal or by exception.
			excludeInSearch.set(null);
		}
	}
	
	/**
	 * Takes the bytes from the first child jar that has the class and defines the package with
	 * that jar's manifest; for example, com.x.A found in a nested jar uses the nested jar's
	 * manifest for com.x.
	 */
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		logger.log(Level.FINE, "findClass: " + name);
		ByteBuffer byteCode = null;
		Class<?> classToLoad = findLoadedClass(name);
		if (classToLoad != null)
			return classToLoad;
		Manifest owningManifest = null;
		for (JarLoader loader : child) {
			if (loader.hasClass(name)) {
				byteCode = loader.getByteBufferForClass(name);
				owningManifest = loader.getManifest();
				logger.log(Level.FINE, "Class: "+name+" found in "+loader.getIdent());
				break;
			}
		}
		
		if (byteCode != null) {
			definePackage(name, owningManifest);
			// Only the first limit() bytes are class data, because the backing array of a grown
			// buffer can be larger.
			return defineClass(name, byteCode.array(), 0, byteCode.limit());
		} else {
			throw new ClassNotFoundException(name);
		}
	}
	
	/**
	 * The package is the text before the last dot, so a.b.C gives a.b; a class in the default
	 * package gets no package definition. The first class defined from a package fixes its
	 * manifest attributes for every later class in it.
	 */
	private void definePackage(String className, Manifest manifest) {
		String pkgName = className;
		
		int index = className.lastIndexOf('.');
		String specTitle = null;
		String specVersion = null;
		String specVendor = null;
		String implTitle = null;
		String implVersion = null;
		String implVendor = null;		
		if (-1 != index) {
			pkgName = className.substring(0, index);
		} else {
			return;
		}

		// Package already defined
		if (getPackage(pkgName) != null)
			return;
		
		if (manifest != null) {
			Attributes attr = manifest.getMainAttributes();
			if (null != attr) {
				specTitle = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
				specVersion = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
				specVendor = attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
				implTitle = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
				implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				implVendor = attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
			}

		}
		definePackage(pkgName, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, null);

	}

	/**
	 * The main jar is added first, and nested jars follow in two groups: first those named in the
	 * manifest class path, in declared order, then the rest in resource listing order. For
	 * example, Class-Path "b.jar a.jar" with inner jars a.jar, b.jar and c.jar gives main, b.jar,
	 * a.jar, c.jar. Class-path values must match entry names exactly, including any directory
	 * prefix.
	 */
	private void loadArchiveContent(byte[] content, boolean needRegistration)
			throws IOException, EpiBaseException {
		JarLoader jarLoader = new JarLoader(name, content, owner,
				needRegistration);
		child.add(jarLoader);

		if (resolveJarInJar) {
			/*
			 * when there are inner jars, load them and attach them after
			 * jarLoader. Jars listed in the manifest Class-Path come first,
			 * in the same order as they are declared there
			 */
			List<JarLoader> containerJar = new ArrayList<JarLoader>();
			Map<String, JarLoader> nameMap = new HashMap<String, JarLoader>();
			for (ArchiveEntry entry : jarLoader.getInnerJars()) {
				if (!useClassPath || jarLoader.isReferencedInManifest(entry.getClassName())) {
					ByteBuffer innerJar = jarLoader.getByteBufferForResource(
							entry.getClassName());
					// Copies exactly limit() bytes of the nested jar, leaving out unused buffer
					// capacity.
					JarLoader loader = new JarLoader(entry.getClassName(),
							Arrays.copyOf(innerJar.array(), innerJar.limit()), owner,
							needRegistration);
					containerJar.add(loader);
					nameMap.put(entry.getClassName(), loader);
				}
			}
			for (String cpEntry : jarLoader.getClassPathValues()) {
				if (nameMap.containsKey(cpEntry)) {
					JarLoader	theLoader = nameMap.get(cpEntry);
					// A jar named twice in the class path is added only once and is taken out of
					// the remaining group.
					if (!child.contains(theLoader)) {
						child.add(nameMap.get(cpEntry));
						containerJar.remove(nameMap.get(cpEntry));
					}
				}
			}
			child.addAll(containerJar);

		}
	}

	/**
	 * Appends after all existing jars, so its entries have the lowest lookup priority; the new
	 * JarLoader is always registered.
	 */
	public void attachChildJar(String entryName, byte[] content,
			Reference<JarFile> owner) throws EpiBaseException {
		child.add(new JarLoader(entryName, content, owner, true));
	}

	/**
	 * Lists classes from every child jar in child order, so a class present in two jars appears
	 * twice.
	 */
	@Override
	public Collection<ArchiveEntry> getAllClasses() {
		List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		for (JarLoader loader : child) {
			entries.addAll(loader.getAllClasses());
		}
		return entries;
	}

	/**
	 * Reads an archive from disk and builds a parent-first loader with jar-in-jar resolution. It
	 * loads one class through that loader, sets the loader as the thread context loader and
	 * invokes that class's static main with the same arguments.
	 */
	public static void main(String[] args) throws Exception, IOException {
		byte[] data = StreamHelper.readContent(new FileInputStream(
				"c:/temp/testbdp/test_bdp.zip"));

		Reference<JarFile> ref = new Reference<JarFile>("GLOBAL", "JarFile", 0L);
		JarInJarClassLoader loader = new JarInJarClassLoader(
				JarInJarClassLoader.class.getClassLoader(), true, false,
				"c:/temp/testbdp/test_bdp.zip", data, ref, true, false);
		Class<?> classTest = loader
				.loadClass("at.ac.meduniwien.cemsiis.mib.mbm.orchestra.TestRetrieveURL");
		System.out.println(classTest.getClassLoader().toString());
		Thread.currentThread().setContextClassLoader(loader);
		Method m = classTest.getMethod("main", args.getClass());
		m.invoke(null, new Object[] { args });
	}

}
