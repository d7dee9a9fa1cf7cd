/*
 * Maps documentation containers onto rows of the ORC_SCENARIO_DOC table, where a container is only
 * the SDO_SCENARIO value its entries share. The root container is named "." and has no parent.
 * getContainer on it makes one child per scenario, whose full name is "./" plus the scenario ID,
 * and children cannot nest further. Every query uses the connection held in the runtime context
 * under DATABASECONTEXT and closes only its own statements and result sets.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.ConfigurationException;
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
import java.util.Iterator;
import java.util.List;

public class DatabaseDocuContainer implements DocuContainer {

  private String scenarioIdentifier;
  private DatabaseDocuContainer parent;

  public DatabaseDocuContainer(DatabaseDocuContainer parent, String scenId) {
    this.scenarioIdentifier = scenId;
    this.parent = parent;

  }

  public DatabaseDocuContainer() {

    // The root is named "." so that child full names take the form "./<scenario>".
    this.scenarioIdentifier = ".";
    parent = null;

  }

  @Override
  public String getFullName() {
    if (parent != null) {
      // E.g. a child named "orders" below the root gets the full name "./orders", which is the
      // SDO_SCENARIO key of its rows.
      return (parent.getFullName() + "/" + getName());
    }
    return getName();
  }

  @Override
  public DocuContainer getContainer(String name) throws EpiBaseException {

    if (parent != null) {
      // Limits the tree to two levels, the same shape DatabaseRepository.getAllEntries rebuilds
      // when it splits stored names at the first slash.
      throw new ConfigurationException("Nested containers are not supported !!");
    }
    return new DatabaseDocuContainer(this, name);
  }

  @Override
  public String getName() {

    return scenarioIdentifier;
  }

  @Override
  public DocuContainer getParent() {

    return parent;
  }

  @Override
  public DocuEntry createDocuEntry(String name) {
    // No database access here; the row is written only when the entry's output stream is closed.
    return new DatabaseDocuEntry(this, name);
  }

  @Override
  public DocuEntry getEntry(String fileName) throws EpiBaseException {
    DatabaseDocuEntry entry = new DatabaseDocuEntry(this, fileName);
    try {
    // Loads the data at once, so a missing row fails here with the TechnicalException from
    // initEntry rather than on the first read.
    entry.initEntry();
      return entry;
    } catch (SQLException e) {
      throw new TechnicalException("failed to init docu entry", e, false);
  }
  }

  @Override
  public void removeAll() throws EpiBaseException {
    PreparedStatement stmt = null;
    Connection connection = null;
    try {
      connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
      stmt = connection.prepareStatement("delete from ORC_SCENARIO_DOC where SDO_SCENARIO = ?");
      // Deletes only rows whose key equals this container's full name; for the root that is ".",
      // so rows of child containers stay untouched.
      stmt.setString(1, getFullName());
      stmt.execute();
    } catch (SQLException e) {
      throw new TechnicalException("failed to remove doc entries from " + getFullName(), e, false);
    } finally {

      ResourceHelper.close(stmt);

    }

  }

  @Override
  public Iterator<DocuEntry> getEntries() throws EpiBaseException {
    PreparedStatement stmt = null;
    ResultSet resSet = null;
    Connection connection = null;
    List<DocuEntry> result = new ArrayList<DocuEntry>();
    try {
      connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
      stmt = connection.prepareStatement("select SDO_NAME from ORC_SCENARIO_DOC where SDO_SCENARIO = ?");
      stmt.setString(1, getFullName());
      resSet = stmt.executeQuery();
      while (resSet.next()) {
        // Entries are created without their data, which each entry loads on its first length or
        // stream request.
        result.add(new DatabaseDocuEntry(this, resSet.getString(1)));

      }
    } catch (SQLException e) {
      throw new TechnicalException("failed to get doc entries from " + getFullName(), e, false);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(stmt);

    }
    return result.iterator();
  }
}
