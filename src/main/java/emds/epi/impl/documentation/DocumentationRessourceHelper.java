/*
 * Static helpers for writing documentation. One copies a bundled classpath file from
 * /config/scenariodocu/ into a documentation container. The other creates a UTF-8 XML stream
 * writer bound to the documentation namespace.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.server.documentation.DocuContainer;
import emds.util.OrchestraFactoryLoader;
import emds.util.StreamHelper;
import emds.util.documentation.DocumentationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class DocumentationRessourceHelper {
  /** namespace that is used for the XML document root. */
  protected static String XML_NAMESPACE_DOC = "urn:emds:docu";

  /**
   * copies a file from the resource folder.
   */
  public static void copyResource(String filename, DocuContainer workingDirectory) throws IOException {
    // Keeps the resource's file name as the entry name.
    copyResource(filename, workingDirectory, filename);

  }

  public static void copyResource(String filename, DocuContainer workingDirectory, String targetName)
      throws IOException {
    // Looked up through the DocumentationHelper class, so the path is absolute on that class's
    // class path.
    InputStream in = DocumentationHelper.class.getResourceAsStream("/config/scenariodocu/" + filename);
    if (in == null) {
      throw new IOException("Resource not found: /config/scenariodocu/" + filename);
    }
    OutputStream out = workingDirectory.createDocuEntry(targetName).getOutputStream();
    StreamHelper.copyToStream(in, out);
    in.close();
    // For a database-backed entry, closing out is what stores the copied bytes, since that stream
    // writes only on close.
    out.close();
  }

  /**
   * creates an XML stream writer for the passed stream.
   */
  public static XMLStreamWriter createStreamWriter(OutputStream outStream) throws Exception {
    XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();
    XMLStreamWriter streamWriter = xof.createXMLStreamWriter(outStream, "UTF-8");
    // These calls only bind the namespace and the docu prefix; StAX writes no xmlns declaration
    // until one is emitted explicitly.
    streamWriter.setDefaultNamespace(XML_NAMESPACE_DOC);
    streamWriter.setPrefix("docu", XML_NAMESPACE_DOC);
    return streamWriter;
  }

}
