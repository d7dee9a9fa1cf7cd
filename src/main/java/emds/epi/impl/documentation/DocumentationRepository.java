package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;

import java.util.Iterator;

/**
 * repository that stores the generated documentation.
 *
 */
public interface DocumentationRepository {

  /**
   * Top container of the repository; scenario containers are created below it.
   */
  DocuContainer getRootContainer();

  /**
   * returns all doc entries found in the repository.
   */
  Iterator<DocuEntry> getAllEntries() throws EpiBaseException;

}
