/*
 * Keeps health-check definitions and their results in the "monitor" database. Each check is an XML
 * element stored as bytes in ORC_HEALTHCHECK, and each result is a serialized CheckData row in
 * ORC_HC_RESULTLIST tagged with an execution id. Loading reads all definition rows into memory and
 * hands them to a CheckListFactory; if the table is empty, the bundled config/checkList.xml is
 * stored first and then read back. storeCheckList replaces all definitions and all results, while
 * storeCheck, deleteCheck and saveResult change single rows. The factory field is set by
 * loadCheckList and reused by storeCheck and generateCheckForTest, and new ids come from
 * per-instance counters seeded once from the table maximum.
 */
package emds.epi.impl.health_check;

import de.soffico.health_check.exceptions.ConnectionException;
import de.soffico.health_check.exceptions.EmptyResultException;
import de.soffico.health_check.factory.CheckListFactory;
import de.soffico.health_check.interfaces.Check;
import de.soffico.health_check.interfaces.ConfigFactory;
import de.soffico.health_check.interfaces.HCView;
import de.soffico.health_check.model.CheckList;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.DatabaseCheckData;
import emds.epi.decl.server.health_check.data.FileCheckData;
import emds.epi.decl.server.health_check.data.Result;
import emds.epi.decl.server.health_check.data.ResultType;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * implementation of @link{CheckListStorage}for storing system health checks in
 * a database
 * 
 */
public class DatabaseStorage implements CheckListStorage {

	/**
	 * Created by the first loadConfigs call and kept afterwards; null until then, and passed as-is
	 * to every CheckListFactory built in loadCheckList.
	 */
	private ConfigFactory configFactory;
	/**
	 * Replaced on every loadCheckList call; storeCheck and generateCheckForTest build checks with
	 * the latest one, so a list must have been loaded before they are called.
	 */
	private CheckListFactory factory;
    /**
     * Looked up once when the instance is built; every method takes a "monitor" connection from it
     * and hands it back in a finally block.
     */
    private RuntimeDatabaseService dbService = ServiceRegistry.getServiceInstance("DatabaseService",RuntimeDatabaseService.class);
    /**
     * Last execution id handed out by getNextID; 0 means it has not yet been seeded from
     * ORC_HC_RESULTLIST.
     */
    private int ex_ID=0;
    /**
     * Last check row id handed out by getNextHcId; 0 means not yet seeded. It is not reset when
     * getTidyConnection empties the table, so ids keep rising across reloads.
     */
    private int hc_ID=0;

	/**
	 * fills a @link{Checklist} with @link{Check} implementations. backend for
	 * parsing xml documents
	 */
	public CheckList loadCheckList(HCView view) throws EpiBaseException {
		// true allows a single fallback to the bundled default list when the table holds no rows.
		return loadCheckList(view, true);
	}

	/**
	 * @param tryDefault false once the default list has been stored, so that an empty table then
	 *            gives an empty list
	 */
	private CheckList loadCheckList(HCView view, boolean tryDefault) throws EpiBaseException {

        ResultSet set = null;
        Connection conn = null;
		try {

            // The factory is built around the given view only.
            List<HCView> list = new ArrayList<HCView>();
            list.add(view);
			factory = new CheckListFactory(configFactory, list);
            conn=dbService.getConnection("monitor");
            // Reads every definition row, enabled or not; disabled rows are reported separately
            // through isDisabled.
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM ORC_HEALTHCHECK");
            set = stmt.executeQuery();

			HashMap<Integer, InputStream> streams = new HashMap<Integer, InputStream>();
			List<Integer> isDisabled = new ArrayList<Integer>();

			while (set.next()) {
				// Each CONTENT value is copied fully into memory so the streams stay readable
				// after the result set and connection are released in the finally block.
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();

				StreamHelper.copyToStream(set.getBinaryStream("CONTENT"), bOut);

				bOut.close();
				// Keyed by the row id, the same ids that isDisabled collects.
				streams.put(set.getInt("hc_ID"), new ByteArrayInputStream(bOut.toByteArray()));
				if (!set.getBoolean("enabled")) {
					isDisabled.add(set.getInt("hc_ID"));
				}

			}
			// try default
			if (streams.size() == 0 && tryDefault) {
				return loadDefaultXML(view);
			} else return factory.createCheckList(streams, isDisabled);
		} catch (Exception e) {
            // Any failure here, SQL, stream copy or factory, reaches the caller as a
            // ConfigurationException.
            throw new ConfigurationException(e);
		} finally {
            ResourceHelper.close(set);
            dbService.releaseConnection(conn);
        }
	}

	/**
	 * loads the default checklist and tries to store it in the database
	 */
	private CheckList loadDefaultXML(HCView view) throws ConnectionException, SQLException, Exception {
		// The default list comes from the class path, not from the database.
		ClassLoader loader = getClass().getClassLoader();
		InputStream stream = loader.getResourceAsStream("config/checkList.xml");
		// storeCheckList clears both tables before inserting, so this also removes any stored
		// results.
		storeCheckList(stream);
		// false prevents a second fallback if the default still yields no rows.
		return loadCheckList(view, false);
	}

	/**
	 * writes the XML definition for a checklist to the database
	 */
	public void storeCheckList(InputStream in) throws EpiBaseException {
        Connection conn = null;
        PreparedStatement stmt = null;
		try {
			// parse inputstream
			Document document = XMLHelper.getDocumentBuilder(false).parse(in);
			in.close();
			// Every "check" element, at any depth of the document, becomes one row.
			NodeList nodeList = document.getElementsByTagName("check");
			// From here on the input replaces all checks and all result history, since
			// getTidyConnection empties both tables.
			conn = getTidyConnection();
			stmt = conn.prepareStatement("INSERT INTO ORC_HEALTHCHECK (HC_ID,NAME, CONTENT, ENABLED) VALUES( ?,?, ? ,?)");

			for (int i = 0; i < nodeList.getLength(); i++) {
				// Declared outside the inner try so the log line can name the check; it stays
				// empty when the failure happens before the id is read.
				String checkId = "";
				try {
					// write nodes from List and store to the database
					Node node = nodeList.item(i);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The element alone, written as UTF-8, becomes the CONTENT bytes that
					// loadCheckList later passes to the factory.
					XMLHelper.writeNode(out, node, "UTF-8", true);
                    NamedNodeMap map =node.getAttributes();
                    // Without an id attribute idField is null and getValue below throws; the inner
                    // catch logs it and moves on, after a row id has already been taken.
                    Attr idField = (Attr)map.getNamedItem("id");
                    stmt.setInt(1, this.getNextHcId(conn));
                    checkId = idField.getValue();
					stmt.setString(2, checkId);

					stmt.setBinaryStream(3, new ByteArrayInputStream(out.toByteArray()), out.size());

					// Every check stored through this path starts enabled.
					stmt.setBoolean(4, true);
					stmt.executeUpdate();

				} catch (Exception e) {
					LogHelper.logError("failed to insert healthcheck " + checkId ,e);
				}

			}

		} catch (Exception e) {
            // Only failures outside the loop, such as parsing or clearing the tables, abort the
            // whole store.
            throw new TechnicalException("failed to store healthchecks",e,false);
        } finally {
            ResourceHelper.close(stmt);
            dbService.releaseConnection(conn);
        }
	}

	/**
	 * Deletes all results, then all checks, and returns the still-open connection; the caller owns
	 * it and must release it, as storeCheckList does in its finally block.
	 */
	private Connection getTidyConnection() throws Exception {
        Connection conn=dbService.getConnection("monitor");
        PreparedStatement prep=conn.prepareStatement("DELETE FROM ORC_HC_RESULTLIST");
        prep.executeUpdate();
        prep=conn.prepareStatement("DELETE FROM ORC_HEALTHCHECK");
        prep.executeUpdate();
		return conn;
	}

	public ConfigFactory getConfigFactory() {
		return configFactory;
	}

	public CheckListFactory getFactory() {
		return factory;
	}

	@Override
	public Check storeCheck(CheckData check) throws Exception {
		Element elem = this.generateXMLElement(check);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLHelper.writeNode(out, elem);
		ResultSet result;
        Connection conn = null;
		Check c;

        try {
            conn = dbService.getConnection("monitor");
            // A sqlID of 0 marks a check that has no database row yet.
            if (check.getSqlID() != 0) {
                // The factory is called before any SQL, so an element it rejects leaves the table
                // unchanged.
                c = factory.callFactory(elem, false);
                // Carries the existing row id over onto the newly built check's data.
                c.getCheckData().setSqlID(check.getSqlID());

                PreparedStatement stmt = conn.prepareStatement("UPDATE ORC_HEALTHCHECK SET CONTENT = ?, NAME = ? ,ENABLED = ? WHERE HC_ID= ?");
                stmt.setBinaryStream(1, new ByteArrayInputStream(out.toByteArray()), out.size());
                stmt.setString(2, check.getID());
                // An update stores the check's own enabled flag, whereas the insert branch always
                // stores true.
                stmt.setBoolean(3, check.isEnable());
                stmt.setInt(4, check.getSqlID());
                stmt.executeUpdate();

            } else {
                c = factory.callFactory(elem, true);

                PreparedStatement stmt = conn.prepareStatement("INSERT INTO ORC_HEALTHCHECK (HC_ID,NAME, CONTENT,ENABLED) VALUES(?,?,?,? )");

                ByteArrayInputStream input = new ByteArrayInputStream(out.toByteArray());

                stmt.setInt(1, this.getNextHcId(conn));
                stmt.setString(2, check.getID());
                stmt.setBinaryStream(3, input, out.size());
                stmt.setBoolean(4, true);

                stmt.executeUpdate();
                // The new id is found by NAME; if several rows share that name, the first row
                // returned is used.
                stmt = conn.prepareStatement("SELECT HC_ID FROM ORC_HEALTHCHECK WHERE NAME = ?");
                stmt.setString(1, check.getID());
                result = stmt.executeQuery();
                if (result.next()) {

                int id = result.getInt("hc_id");
                c.getCheckData().setSqlID(id);

                } else {
                    // Reached when no row with this name is found after the insert.
                    throw new EmptyResultException(LocalizedStringRepository.get("exception.Coudnt_get_a_result_of_count_statement") + " " + check.getID());
                }

            }

            return c;

        } finally {
            dbService.releaseConnection(conn);
        }
    }

    @Override
    public void deleteCheck(CheckData data) throws Exception {
        Connection conn = null;
        try {
            this.deleteHistory(data.getSqlID());
            conn = dbService.getConnection("monitor");
            PreparedStatement stmt;
            stmt = conn.prepareStatement("DELETE FROM ORC_HEALTHCHECK WHERE NAME = ?");
            stmt.setString(1, data.getID());
            stmt.executeUpdate();
        }  finally {
            dbService.releaseConnection(conn);
        }
    }

    /**
     * Deletes every result row of one check id on a separate connection; nothing is returned.
     */
    private void deleteHistory(int id) throws EpiBaseException, SQLException {
        Connection conn = null;
        try {
            conn = dbService.getConnection("monitor");
            PreparedStatement stmt = conn.prepareStatement("DELETE FROM ORC_HC_RESULTLIST WHERE HC_ID = ?");
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } finally {
            dbService.releaseConnection(conn);
        }

    }

    @Override
    public void saveResult(List<CheckData> dataList) throws Exception {
        Connection conn = null;
        try {
            conn = dbService.getConnection("monitor");

            // One id per call, not per check.
            int ex_id = getNextID(conn);

            PreparedStatement stmt = conn.prepareStatement("INSERT INTO ORC_HC_RESULTLIST(HC_ID, EX_ID, STARTTIME, ENDTIME ,RESULT ) VALUES(?,?,?,?,?)");
            for (CheckData data : dataList) {
                Result result = data.getResult();
                result.setEx_id(ex_id);
                stmt.setInt(1, data.getSqlID());
                stmt.setInt(2, ex_id);
                if (data.getResult().getResultType().equals(ResultType.failure)) {

                }
                // Start and end times must be set on every result, since both are read here.
                stmt.setTimestamp(3, new Timestamp(result.getStart().getTime()));
                stmt.setTimestamp(4, new Timestamp(result.getEnd().getTime()));

                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                ObjectOutputStream oOut = null;

                oOut = new ObjectOutputStream(bOut);
                // The whole CheckData, including its Result, goes into RESULT via Java
                // serialization; both history methods deserialize it back into CheckData.
                oOut.writeObject(data);
                oOut.close();

                stmt.setBytes(5, bOut.toByteArray());
                stmt.executeUpdate();

                }
        } finally {
            dbService.releaseConnection(conn);

        }

    }

    /**
     * The first call seeds the counter from MAX(HC_ID) plus one; later calls only increment it
     * without querying. Example: highest stored id 7 gives 8, then 9, 10. On an empty table MAX is
     * SQL NULL, getInt returns 0, and the first id is 1.
     */
    private int getNextHcId(Connection conn) throws Exception {
            ResultSet set = null;
            try {
                if (hc_ID==0) {
                    PreparedStatement stmt = conn.prepareStatement("SELECT MAX(HC_ID) FROM ORC_HEALTHCHECK");
                    set = stmt.executeQuery();
                    int id = 0;
                    if (set.next()) {
                        id = set.getInt(1);
                        id++;
                        hc_ID = id;
                        return hc_ID;
                    } else throw new TechnicalException("Couldn´t get a value for execution id", false);
                } else return ++hc_ID;

            } finally {
                ResourceHelper.close(set);

            }
    }

    /**
     * Same scheme as getNextHcId for execution ids: MAX(EX_ID) plus one on the first call, then a
     * plain increment; an empty result table starts at 1.
     */
    private int getNextID(Connection conn) throws Exception {
            ResultSet set = null;
            try {
                if (ex_ID==0) {
                    PreparedStatement stmt = conn.prepareStatement("SELECT MAX(EX_ID) FROM ORC_HC_RESULTLIST");
                    set = stmt.executeQuery();
                    int id = 0;
                    if (set.next()) {
                        id = set.getInt(1);
                        id++;
                        ex_ID = id;
                        return ex_ID;
                    } else throw new TechnicalException("Couldn´t get a value for execution id", false);
                } else return ++ex_ID;

            } finally {
                ResourceHelper.close(set);

            }
    }

    @Override
    public List<CheckData> getHistoryForSingleCheck(CheckData check) throws TechnicalException  {
        Connection conn = null;
        ResultSet set = null;
        try {
            try {
                conn = dbService.getConnection("monitor");
                PreparedStatement stmt = conn.prepareStatement("SELECT * FROM ORC_HC_RESULTLIST WHERE HC_ID = ?");
                stmt.setInt(1, check.getSqlID());
                set = stmt.executeQuery();
                List<CheckData> resultList = new ArrayList<CheckData>();

                while (set.next()) {
                    // The RESULT blob must hold a CheckData serialized by saveResult; anything
                    // else fails and surfaces as a TechnicalException.
                    ObjectInputStream ois = new ObjectInputStream(getInputStreamFromBlobColumn(set));
                    CheckData result = (CheckData) ois.readObject();
                    resultList.add(result);
                }
                return resultList;
            } catch (Exception e) {
                throw new TechnicalException(e,false);
            }
        } finally {
            ResourceHelper.close(set);
            dbService.releaseConnection(conn);
        }
    }

    @Override
    public List<List<CheckData>> getExecutionHistory() throws TechnicalException {
        ResultSet set = null;
        Connection conn = null;
            try {
            PreparedStatement stmt =null;
            // Only getting the connection and preparing the statement happen under the instance
            // lock; running the query and reading rows happen outside it.
            synchronized (this) {
                conn = dbService.getConnection("monitor");
                stmt = conn.prepareStatement("SELECT * FROM ORC_HC_RESULTLIST");
            }
                set = stmt.executeQuery();
                List<List<CheckData>> resultList = new ArrayList<List<CheckData>>();

                List<Integer> executionIds = new ArrayList<Integer>();
                while (set.next()) {
                    int ex_id = set.getInt("ex_id");

                    ObjectInputStream ois = new ObjectInputStream(getInputStreamFromBlobColumn(set));
                    CheckData result = (CheckData) ois.readObject();

                    // executionIds stays parallel to resultList by index, so the position of an id
                    // is the position of its group.
                    if (executionIds.contains(ex_id)) {
                        int index = executionIds.indexOf(ex_id);
                        resultList.get(index).add(result);
                    } else {
                        List<CheckData> list = new ArrayList<CheckData>();

                        list.add(result);
                        resultList.add(list);
                        executionIds.add(ex_id);
                    }
                }
                return resultList;
            } catch (Exception e) {
                throw new TechnicalException(e,false);
            } finally {
                ResourceHelper.close(set);
                dbService.releaseConnection(conn);
            }

    }

    /**
     * Both history readers take the serialized CheckData from the "result" column through this
     * helper.
     */
    private InputStream getInputStreamFromBlobColumn(ResultSet set) throws SQLException {
			Blob blob = set.getBlob("result");
			return blob.getBinaryStream();
	}


    @Override
    public void loadConfigs(ConfigurationElement configurationElement) throws Exception {
        if (configFactory == null) {
            this.configFactory = new ConfigFactoryOrcIntegratedImpl(configurationElement);
            configFactory.setUpDBConnection();
        }
    }

    @Override
    public byte[] getCheckList() throws Exception {
        ResultSet set = null;
        InputStream stream;
        Document doc,checkList = null;
        Connection conn = null;
        Node node1,node2;
        Element checkListElem;

        try {
            conn = dbService.getConnection("monitor");

            set = conn.prepareStatement("SELECT * FROM ORC_HEALTHCHECK").executeQuery();
            checkList = XMLHelper.newDocument();
            checkListElem = checkList.createElement("checkList");
            checkList.appendChild(checkListElem);
            while (set.next()) {

                stream = set.getBinaryStream("CONTENT");
                doc = XMLHelper.getDocumentBuilder(false).parse(stream);

                // The first child of each parsed row is taken as its check element; importNode
                // deep-copies it, because a node cannot be appended to a document other than its
                // own.
                node1 = doc.getFirstChild();
                node2 = checkList.importNode(node1, true);
                checkListElem.appendChild(node2);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLHelper.writeNode(out, checkList);
            return out.toByteArray();
        } catch (Exception e) {
            throw new ConfigurationException(e.getMessage(),e);
        } finally {
            ResourceHelper.close(set);
            dbService.releaseConnection(conn);
        }
    }



    /**
     * Transforms the node with a default JAXP transformer into a local StringWriter; any error is
     * logged rather than thrown.
     */
    public static void xmlToString(Node node) {
		try {
			Source source = new DOMSource(node);
			StringWriter stringWriter = new StringWriter();
			StreamResult result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(source, result);

		} catch (Exception e) {
            LogHelper.logError("failed to serialize XML",e);
        }
    }

    @Override
    public Check generateCheckForTest(CheckData check) throws Exception {
        try {
            return factory.callFactory(generateXMLElement(check),false);
        } catch (Exception e) {
            throw e;
        }
    }



    /**
     * Produces the check element layout that storeCheck writes to CONTENT: id and type attributes,
     * the common children, then children specific to database or file checks; any other type gets
     * only the common children.
     */
    public Element generateXMLElement(CheckData check) throws IOException {
        Document document = XMLHelper.newDocument();
        Element elem = document.createElement("check");
        elem.setAttribute("id", check.getID());
        // Type, operator and threshold type must be non-null, as toString is called on each.
        elem.setAttribute("type", check.getType().toString());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "de_description", check.getDe_description());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "en_description", check.getEn_description());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "operator", check.getOperator().toString());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "thresholdType", check.getThreshold().toString());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "warning", check.getWarningThreshold());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "error", check.getErrorThreshold());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "en_solution", check.getEn_solution());
        XMLHelper.createChildElementAndContentNS(document, elem, "", "de_solution", check.getDe_solution());

        switch (check.getType()) {
            case DatabaseCheck: {

                // The cast assumes that a check of type DatabaseCheck is a DatabaseCheckData
                // instance; otherwise a ClassCastException is thrown.
                DatabaseCheckData dbData = (DatabaseCheckData) check;
                // causer is written only for database checks.
                XMLHelper.createChildElementAndContentNS(document, elem, "", "causer", check.getCauser());
                XMLHelper.createChildElementAndContentNS(document, elem, "", "category", dbData.getCategory());
                XMLHelper.createChildElementAndContentNS(document, elem, "", "table", dbData.getTable());
                XMLHelper.createChildElementAndContentNS(document, elem, "", "condition", dbData.getCondition());

                break;
            }
            case FileCheck: {
                FileCheckData fileData = (FileCheckData) check;
                XMLHelper.createChildElementAndContentNS(document, elem, "", "path", fileData.getPath());
                XMLHelper.createChildElementAndContentNS(document, elem, "", "checkParameter", fileData.getCheckParameter());
                // Stored as the text "true" or "false".
                XMLHelper.createChildElementAndContentNS(document, elem, "", "writeable", fileData.isWriteAble() + "");
                XMLHelper.createChildElementAndContentNS(document, elem, "", "executionType", fileData.getExecutionType());
                break;
            }
            default: {

            }
        }
        return elem;
    }
}
