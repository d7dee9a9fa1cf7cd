/*
 * Holds one documentation entry as a byte array cached from the SDO_DATA column of the row
 * matching the parent container's full name and the entry name. Reads go through initEntry, which
 * queries the row only while nothing is cached. Writes go through an in-memory output stream whose
 * close replaces the row by a delete followed by an insert. Once a load or a write has filled the
 * cache, later reads use it without touching the database.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * implementation of a documentation entry backed in a database table.
 *
 */
public class DatabaseDocuEntry implements DocuEntry {

  private String name;
  /**
   * Null until loaded or written; a stored null column becomes an empty array, so a non-null value
   * means the content is known.
   */
  private byte[] data;
  private DatabaseDocuContainer parent;

  public DatabaseDocuEntry(DatabaseDocuContainer parent, String name) {

    this.name = name;
    this.parent = parent;

  }

  @Override
  public DocuContainer getParent() {

    return parent;
  }

  public void initEntry() throws EpiBaseException, SQLException {
    // Skips the query once data is set, including after a write, so reads that follow a write
    // return the written bytes.
    if (data != null) {
      return;
    }
    PreparedStatement stmt = null;
    ResultSet resSet = null;
    try {
      Connection connection =
          RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
      stmt = connection
          .prepareStatement("select SDO_DATA from ORC_SCENARIO_DOC where SDO_SCENARIO = ? and  SDO_NAME = ?");
      resSet = null;
      stmt.setString(1, parent.getFullName());
      stmt.setString(2, name);
      resSet = stmt.executeQuery();
      if (!resSet.next()) {
        // A missing row raises a TechnicalException, which getLength and getInputStream wrap.
        throw new TechnicalException("The required scenario doc entry is not available: " + name, false);

      }
      data = resSet.getBytes(1);
      // E.g. a row with a null SDO_DATA reports a length of 0.
      if (null == data)
        data = new byte[0];
    }

    finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(stmt);
      
    }

  }

  /** buffers the written data and stores it in the database on close. */
  private class CloseHookStream extends ByteArrayOutputStream {



    @Override
    public void close() throws IOException {
      super.close();
      // Nothing reaches the database before close; the whole buffer is written then, so an
      // unclosed stream stores nothing.
      writeEntryToDb(this.toByteArray());
    }


  }

  private void writeEntryToDb(byte[] bs) throws IOException {
    PreparedStatement insStmt = null;
    PreparedStatement delStmt = null;
    // The cache is set before the database write, so it holds the new bytes even if the write
    // below fails.
    data = bs;
    try {
      Connection connection =
          RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
      delStmt =
          connection.prepareStatement("delete from ORC_SCENARIO_DOC where SDO_SCENARIO = ? and SDO_NAME = ?");    
      delStmt.setString(1, parent.getFullName());
      delStmt.setString(2, name);
      // Deleting first means the insert replaces any earlier row for this scenario and name
      // instead of adding a second one.
      delStmt.execute();
      insStmt = connection.prepareStatement(
          "insert into ORC_SCENARIO_DOC(SDO_SCENARIO,SDO_NAME,SDO_DATA,SDO_DEPLOYED_AT) values(?,?,?,?)");
      insStmt.setString(1, parent.getFullName());
      insStmt.setString(2, name);
      insStmt.setBytes(3, bs);
      // SDO_DEPLOYED_AT records the time of this write.
      insStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
      insStmt.execute();
    } catch (Exception e) {
      String msg = "failed to write doc entry to DB: " + name;
      // Wrapped as an IOException because close on the stream can only throw that.
      throw new IOException(msg, e);

    }

    finally {
      ResourceHelper.close(insStmt);
      ResourceHelper.close(delStmt);
      
    }

  }

  @Override
  public OutputStream getOutputStream() throws FileNotFoundException {

    return new CloseHookStream();
  }

  @Override
  public String getName() {

    return name;
  }

  /**
   * Loads the data through initEntry if it has not been loaded or written yet.
   */
  @Override
  public long getLength() {
    try {
      initEntry();
    } catch (Exception e) {
      // getLength declares no checked exception, so load failures surface as an unchecked
      // IllegalStateException.
      throw new IllegalStateException("failed to get length of doc entry " + name, e);
    }
    return data.length;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    try {
      initEntry();
    } catch (Exception e) {
      throw new IOException("failed to get input stream from doc entry + " + name, e);

    }
    // Each call returns a new stream over the cached array.
    return new ByteArrayInputStream(data);

  }
}
