/*
 * Serves the documentation stored in ORC_SCENARIO_DOC: a new root container on each request, and a
 * listing of every row as a DatabaseDocuEntry whose data loads later on demand. Each row's
 * SDO_SCENARIO value is turned back into the two-level container structure that
 * DatabaseDocuContainer writes.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseRepository implements DocumentationRepository {

  @Override
  public DocuContainer getRootContainer() {
    return new DatabaseDocuContainer();

  }

  @Override
  public Iterator<DocuEntry> getAllEntries() throws EpiBaseException {
    PreparedStatement stmt = null;
    ResultSet resSet = null;
    Connection connection = null;
    List<DocuEntry> result = new ArrayList<DocuEntry>();
    // Caches one container per scenario name so that entries of the same scenario share one parent
    // object.
    Map<String, DatabaseDocuContainer> contMap = new HashMap<String, DatabaseDocuContainer>();
    DatabaseDocuContainer parent = (DatabaseDocuContainer) getRootContainer();
    try {
      connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
      stmt = connection.prepareStatement("select SDO_SCENARIO, SDO_NAME from ORC_SCENARIO_DOC");
      resSet = stmt.executeQuery();

      while (resSet.next()) {
        String folder = resSet.getString(1);
        // entries of sub containers are stored below the root, e.g. "./<scenario>"
        if (folder.indexOf('/') > 0) {
          // E.g. "./orders" becomes "orders", and the container made from it again has the full
          // name "./orders"; a value without a slash, such as ".", stays whole.
          folder = folder.substring(folder.indexOf('/') + 1);
          if (!contMap.containsKey(folder)) {
            contMap.put(folder, new DatabaseDocuContainer(parent, folder));
          }
        }
        // Rows whose name has no cached container, such as root rows keyed ".", go to the root
        // container.
        result.add(new DatabaseDocuEntry(contMap.containsKey(folder) ? contMap.get(folder) : parent, resSet
                                                                                                        .getString(2)));

      }

    } catch (SQLException e) {
      throw new TechnicalException("failed to get documentation entries", e, false);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(stmt);

    }
    return result.iterator();
  }

}
