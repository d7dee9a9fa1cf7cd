/*
 * Parses one jar held in memory into lookup tables: class bytes keyed by dotted class name, and
 * every entry and implied directory kept in an ArchiveURLStreamHandler keyed by path. The
 * Class-Path and Rsrc-Class-Path manifest values are collected so nested jars can be ordered.
 * Entry URLs carry this loader's ident, the owner's qualified name plus the name. The constructor
 * can register the loader under that ident with URLJarLoaderResolver, so the connection factory
 * can map such a URL back to this instance.
 */
package emds.epi.impl.archivestore;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class JarLoader implements ArchiveEnumerator {

	/**
	 * Sorted class names, so getAllClasses lists them alphabetically.
	 */
	private final SortedSet<String> classnames = new TreeSet<String>();
	/**
	 * Bytecode per dotted class name; the same ByteBuffer is also stored in resources under the
	 * entry path.
	 */
	private final HashMap<String, ByteBuffer> classBytecodes = new HashMap<String, ByteBuffer>(
			50);
	private String name = null;
	private Reference<JarFile> owner = null;
	/**
	 * Entry path to content; directories are stored with a trailing slash and a null value.
	 */
	private ArchiveURLStreamHandler resources = new ArchiveURLStreamHandler();
	private String ident;
	private Manifest manifest;
	/**
	 * Raw jar bytes, served whole when a URL has no entry part.
	 */
	private byte[] content;

	public JarLoader(String name, byte[] content, Reference<JarFile> owner,
			boolean needRegistrtion) throws EpiBaseException {
		this.name = name;
		this.owner = owner;
		// owner must be non-null; an owner named Q and name lib/x.jar give the ident Q/lib/x.jar.
		this.ident = owner.getQualifiedName().toString() + "/" + name;
		this.content = content;

		try {
			if (content != null && content.length > 0) {
				loadArchiveContent(content);
			}
		} catch (IOException e) {
			throw new TechnicalException("Failed to load archive", e, false);
		}
		// Registration follows parsing, so a registered loader already holds all entries.
		if (needRegistrtion)
			URLJarLoaderResolver.registerJarLoader(this.ident, this);
	}

	public byte[] getJarContent() {
		return content;
	}

	public String getName() {
		return name;
	}

	public String getIdent() {
		return ident;
	}

	boolean hasClass(String name) {
		return classBytecodes.containsKey(name);
	}

	public ByteBuffer getByteBufferForClass(String name) {
		return classBytecodes.get(name);
	}

	public ByteBuffer getByteBufferForResource(String name) {
		return resources.get(name);
	}

	/**
	 * Splits on single spaces and drops empty pieces, so "a.jar  b.jar" yields a.jar and b.jar.
	 */
	private void addValueToClasspath(String attributeValue) {
		if (attributeValue == null)
			return;

		String[] classes = attributeValue.split(" ");

		for (int i = 0; i < classes.length; i++) {
			String cp = classes[i].trim();
			if (cp.length() != 0) {
				classPathValues.add(cp);
			}
		}
	}

	public List<String> getClassPathValues() {
		return classPathValues;
	}

	private void prepareManifest(Manifest manifest) {
		if (manifest == null)
			return;
		addValueToClasspath(manifest.getMainAttributes().getValue("Class-Path"));
		addValueToClasspath(	manifest.getMainAttributes().getValue("Rsrc-Class-Path"));

	}
	
	public boolean isReferencedInManifest(String resourceName) {
		return classPathValues.contains(resourceName);
	}

	/**
	 * Filled during construction in attribute order, Class-Path values before Rsrc-Class-Path
	 * values.
	 */
	private List<String> classPathValues = new ArrayList<String>();

	@SuppressWarnings("resource")
	private void loadArchiveContent(byte[] content) throws IOException,
			EpiBaseException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(content);
		JarInputStream jarStream = new JarInputStream(byteStream);
		this.manifest = jarStream.getManifest();
		prepareManifest(manifest);
		JarEntry entry = jarStream.getNextJarEntry();
		while (entry != null) {

			if (entry.isDirectory()) {
				// Directory names are normalized to end in '/' with a null value, which
				// isDirectory relies on.
				if (entry.getName().endsWith("/")) {
					resources.put(entry.getName(), null);
				} else {
					resources.put(entry.getName() + "/", null);
				}

			} else {
				String entryName = entry.getName();
				String className = null;
				// Registers only the immediate parent directory of a nested file: a/b/C.class adds
				// a/b/ but not a/.
				if (entryName.lastIndexOf("/") > 0) {
					String directory = entryName.substring(0,entryName.lastIndexOf("/"))+"/";
					resources.put(directory, null);
				}
				if (entryName.endsWith(".class")) {

					// Create a transformed name.
					int namelen = entryName.length();
					// Strips ".class" (6 characters) and turns slashes into dots, so a/b/C.class
					// becomes a.b.C.
					className = entryName.substring(0, namelen - 6);
					className = className.replace('/', '.');

				}

				// getSize returns -1 when the size is not yet known from the stream, so such
				// entries are read into a growing buffer.
				int codeLength = (int) entry.getSize();
				ByteBuffer byteBuffer = null;
				if (codeLength < 1) {
					// Starts at 256 bytes and doubles when full; 600 bytes grow the buffer to 512
					// and then 1024, and after flip the limit is 600 with position 0.
					byteBuffer = ByteBuffer.allocate(256);

		
					byte[] code = byteBuffer.array();
					int cnt = jarStream.read(code, byteBuffer.position(),
							byteBuffer.remaining());
					if (cnt > 0) {
						byteBuffer.position(byteBuffer.position() + cnt);
					}
					while (cnt > 0) {
						if (!byteBuffer.hasRemaining()) {
							ByteBuffer oldbuffer = byteBuffer;
							byteBuffer = ByteBuffer.allocate(oldbuffer
									.capacity() * 2);
							// flip limits the old buffer to the bytes written so far before they
							// are copied over.
							oldbuffer.flip();
							byteBuffer.put(oldbuffer);
							code = byteBuffer.array();
						}
						cnt = jarStream.read(code, byteBuffer.position(),
								byteBuffer.remaining());
						if (cnt > 0) {
							byteBuffer.position(byteBuffer.position() + cnt);
						}
					}
					byteBuffer.flip();
				} else {					
					byteBuffer = ByteBuffer.allocate(codeLength);
					byte[] code = byteBuffer.array();

					int offset = 0;
					int restLen = codeLength;

					int cnt = jarStream.read(code, offset, restLen);

					// Keeps reading until the declared size is filled; an end of stream before
					// that raises IOException.
					while (cnt < restLen) {
						if (cnt < 0) {
							throw new IOException(
									"expected more bytes in jar file");
						}
						offset = offset + cnt;
						restLen = restLen - cnt;
						cnt = jarStream.read(code, offset, restLen);
					}
					if (cnt > 0) {
						offset = offset + cnt;
					}
					// The limit equals the bytes actually read, which matches the declared size on
					// success.
					byteBuffer.limit(offset);

				}
				if (className != null) {
					classBytecodes.put(className, byteBuffer);
					classnames.add(className);
					resources.put(entryName, byteBuffer);
				} else {
					resources.put(entryName, byteBuffer);

					// A manifest that appears as a plain entry is also parsed, so its class-path
					// values are collected.
					if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
						Manifest mf = new Manifest();
						mf.read(new ByteArrayInputStream(byteBuffer.array(), 0,
								byteBuffer.limit()));
						prepareManifest(mf);
					}

				}
			}
			entry = jarStream.getNextJarEntry();

		}

		jarStream.close();
	}

	/**
	 * Returns every resource path ending in .jar, in any directory, each paired with its scenario
	 * URL string.
	 */
	public List<ArchiveEntry> getInnerJars() throws EpiBaseException {
		List<ArchiveEntry> result = new ArrayList<ArchiveEntry>();
		for (String entry : resources.getElements()) {
			if (entry.endsWith(".jar")) {
				try {
					result.add(new ArchiveEntry(owner, entry, makeUrlForEntry(
							entry).toExternalForm()));
				} catch (MalformedURLException e) {
					throw new ConfigurationException("Bad Jar URL for " + entry, e);
				}
			}
		}
		return result;
	}

	/**
	 * Builds a URL with host "scenario", no port and path /<ident>!/<entry>; the factory splits at
	 * "!/" to find the loader and the entry.
	 */
	private URL makeUrlForEntry(String filename) throws MalformedURLException {
		return JarScenarioLoaderConnectionFactory.makeURL("scenario", -1, "/"
				+ ident + "!/" + filename, resources);
	}

	/**
	 * A directory is a name present with a null value under its slash-terminated form, so "a/b"
	 * checks "a/b/".
	 */
	private boolean isDirectory(String fileName) {
		if (!fileName.endsWith("/")) {
			fileName +="/";
		}
		if (resources.contains(fileName) && resources.getPlain(fileName) == null)
			return true;
		else
			return false;

	}

	/**
	 * Exact entry names and directory names, with or without a trailing slash, give a URL; any
	 * other name gives null.
	 */
	protected URL obtainResource(String filename) {
		try {
			if (!resources.contains(filename)) {
				if (isDirectory(filename)) {
					return makeUrlForEntry(filename);
				} else
					return null;
			} else
				return makeUrlForEntry(filename);

		} catch (MalformedURLException e) {

		}
		return null;

	}

	@Override
	public Collection<ArchiveEntry> getAllClasses() {
		List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		for (String className : classnames) {
			entries.add(new ArchiveEntry(owner, className, "Java-Class"));
		}
		return entries;
	}

	public List<ArchiveEntry> getAllResources() {
		List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		for (String entry : resources.getElements()) {
			entries.add(new ArchiveEntry(owner, entry, "Resource"));
		}
		return entries;
	}
	public Manifest getManifest() {
		return this.manifest;
	}

	public static void main(String[] args) throws Exception, IOException {
	}
}
