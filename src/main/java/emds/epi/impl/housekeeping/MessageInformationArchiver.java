package emds.epi.impl.housekeeping;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.FileHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.SofficoXMLEncodingWriter;
import emds.util.StreamHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class allows to export message related information from the
 * database to the filesystem.
 */
public class MessageInformationArchiver {

	private String SQL_SELECT_MSG_META_DATA = "select " +
			"MES_MESSAGE_ID,MES_MESSAGE_TYPE,MES_CREATED_AT,MES_TYPE,MES_REF_COUNT " +
			"from ORC_MESSAGE " +
			"where MES_MESSAGE_ID = ?";
	
	private String SQL_SELECT_MSG_PROPERTIES  = "select " +
			"MESSAGEIDENTIFIER,MPR_VALUE,MPR_KEY from ORC_MESSAGE_PROPERTIES " +
			"where MESSAGEIDENTIFIER = ?";
	
	private String SQL_SELECT_MSG_DATA = "select MSD_MSG_ID, MSG_MSG_DATA from ORC_MESSAGE_DATA " +
			"where " +
			"MSD_MSG_ID = ?";
	
	private String SQL_SELECT_MSG_PAGE_DATA = "select " +
			"DPA_MESSAGE_ID,DPA_ID,DEL_DATA,DPA_PAGE_TYPE from ORC_DBS_PAGE " +
			"where DPA_MESSAGE_ID = ?";
	
	private File exportDirectory;
	/**
	 * Bucket numbers are zero-padded to three digits so all 250 directory names have the same
	 * width, for example 7 becomes "007".
	 */
	private DecimalFormat highValue = new DecimalFormat("000");
	private XMLOutputFactory factory = null;
	private static String [ ] ELEMENT_NAMES_MESSAGE = { "messageIdentifier","messageType",
													  "createdAt","type",
													  "referenceCount"};	
	private static String [ ] ELEMENT_NAMES_PROPERTIES = { "messageIdentifier","value",
		  												   "key"};
	
	/**
	 * Setup the archiver
	 * @param configurationElement the xml representation of the configuration
	 * @throws Exception if during initialisation and exception has occurred
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// archiveMessage uses this factory, so loadConfiguration must run before any export.
		factory = OrchestraFactoryLoader.newXMLOutputFactory();
		
		exportDirectory = new File(configurationElement.getAttribute("folder"));
		exportDirectory.mkdirs();
	};
	
	/**
	 * Generates a hash for the given name
	 * @param processIdentifier the name to hash
	 * @return hash for the given name
	 */
	private int obtainOrchestraHash(String processIdentifier) {
		int			len = processIdentifier.length();
		char		val [ ] = processIdentifier.toCharArray();
		int			h = 0;
		
		for ( int i = 0; i < len; i ++ ) {
			// This is the same 31-based polynomial as String.hashCode, and int overflow wraps
			// silently, so the result may be negative. Example: "ab" gives 97 * 31 + 98 = 3105.
			h = 31 * h + val[i];
		}
		return h;	
	}
	/**
	 * Generate the output file
	 * @param filename name to be base for the file name
	 * @param ending the file ending to be used
	 * @return the generated file object
	 */
	private File makeOutputFile(String filename, String ending) {
		// The bucket is the name's hash modulo 250, and the remainder lies in -249..249, so the
		// absolute value gives 0..249. Taking the absolute value after the modulo avoids the
		// negative result Math.abs returns for Integer.MIN_VALUE. Example: hash -1003 gives -1003
		// % 250 = -3, so the file goes to MessageArchive_003.
		int				dirID = Math.abs( obtainOrchestraHash(filename) % 250 );
		File			subDir = new File(exportDirectory,"MessageArchive_" + highValue.format(dirID));
		
		// mkdir creates only this one level, so exportDirectory must already exist for files to be
		// written.
		if ( subDir.exists() == false )	{
			subDir.mkdir();
		}
		return new File(subDir,FileHelper.normalizeName(filename) + ending);
	}
	
	/**
	 * Export the data and format this to a xml file.
	 * @param writer store all xml elements into a xml structure
	 * @param table name of the xml table to generate
	 * @param resSet contains the data to export
	 * @param colNames help to know which name to use for generate a column of the given
	 * result set
	 * @throws Exception if during the processing a problem has occurred
	 */
	private void archiveResultSet(XMLStreamWriter writer,String table, ResultSet resSet, String [ ] colNames) throws Exception {
		ResultSetMetaData metaData = resSet.getMetaData();
		
		writer.writeStartElement(table);
		// An empty result set still writes the table element, with no entry children.
		while ( resSet.next() == true ) {
			writer.writeStartElement("entry");
			// colNames is indexed by column position, so it needs at least as many names as the
			// query returns, in the same order as the select list.
			for ( int i = 0; i < metaData.getColumnCount(); i++ ) {
				// result set columns are 1-based
				String value = resSet.getString(i + 1);
				// A SQL NULL produces no element at all rather than an empty one.
				if ( value != null ) {
					writer.writeStartElement(colNames[i]);
					writer.writeCharacters(value);
					writer.writeEndElement();
				}
			}
			writer.writeEndElement();
		}
		writer.writeEndElement(); 
	}

	/**
	 * This method exports all data from the given database table into the filesystem.
	 * @param writer the xml structure is stored into
	 * @param connection the database connection used to load the data from the database
	 * @param messageIdentifier the identifier of the message to export
	 * @param table the name of the sql table to be exported
	 * @param sqlStatement the sql query to get the data
	 * @param columns the names of the columns to generate inside the xml structure
	 * @throws Exception if during the processing an error occurs
	 */
	private void archiveTable(XMLStreamWriter writer, Connection connection, String messageIdentifier, String table
			,String sqlStatement,String [ ] columns) throws Exception {
		PreparedStatement statement = null;
		ResultSet resSet = null;
		
		try {
			statement = connection.prepareStatement(sqlStatement);
			statement.setString(1,messageIdentifier);
			resSet = statement.executeQuery();
			
			archiveResultSet(writer,table,resSet,columns);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}
	
	/**
	 * Export the binary data of the message to the filesystem
	 * @param connection the database connection
	 * @param messageIdentifier the message to export
	 * @throws Exception if during the processing an error occurs
	 */
	private void archiveMessageData(Connection connection, String messageIdentifier) throws Exception {
		PreparedStatement		statement = null;
		ResultSet				resSet = null;
		InputStream 			in = null;
		OutputStream   			out = null;
		
		try {
			statement = connection.prepareStatement(SQL_SELECT_MSG_DATA);
			statement.setString(1,messageIdentifier);
			resSet = statement.executeQuery();
			// Only the first row is exported, and no file is created when the message has no data
			// row.
			if ( resSet.next() == true ) {
				out = createOuputEntry(messageIdentifier, ".bin");
				
				in = resSet.getBinaryStream(2);
				StreamHelper.copyToStream(in, out);
				ResourceHelper.close(in);
				ResourceHelper.close(out);
				in = null; out = null;
			}	
		} finally {
			ResourceHelper.close(in);
			ResourceHelper.close(out);
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}
	
	/**
	 * Export the page data of the message to the file system.
	 * @param connection the database connection
	 * @param messageIdentifier the message to export
	 * @throws Exception if during the processing a problem has occurred.
	 */
	private void archiveMessagePageData(Connection connection, String messageIdentifier) throws Exception {
		PreparedStatement		statement = null;
		ResultSet				resSet = null;
		InputStream 			in = null;
		OutputStream   			out = null;
		
		try {
			statement = connection.prepareStatement(SQL_SELECT_MSG_PAGE_DATA);
			statement.setString(1,messageIdentifier);
			resSet = statement.executeQuery();
			while ( resSet.next() == true ) {
				// Each page row gets its own file, named from the message id, the page id and the
				// page type.
				out = createOuputEntry(messageIdentifier + "_" + resSet.getString(2) + "_" + resSet.getString(4), ".bin");
				
				in = resSet.getBinaryStream(3);
				StreamHelper.copyToStream(in, out);
				// Each page's streams are closed and cleared before the next row, so the finally
				// block closes only what a failing iteration left open.
				ResourceHelper.close(in);
				ResourceHelper.close(out);
				in = null; out = null;
			}	
		} finally {
			ResourceHelper.close(in);
			ResourceHelper.close(out);
			ResourceHelper.close(resSet);
			ResourceHelper.close(statement);
		}
	}

	/**
	 * Creates the output file and return the outputstream of this.
	 * @param name the name used for the file.
	 * @param ending the file extension to use.
	 * @return the outputstream for the new file.
	 * @throws Exception if during the creation of the outputstream a problem has occurred.
	 */
	OutputStream createOuputEntry(String name, String ending) throws Exception {
		File			outFile = makeOutputFile(name,ending);
		
		return new FileOutputStream(outFile);
	}
	

	/**
	 * Move all information about the message from the database runtime schema to the file system.
	 * This method moves the following data to the filesystem.
	 * <ul>
	 * 	<li>metadata of the message</li>
	 * 	<li>binary data of the message</li>
	 * 	<li>page data of the message =  user data</li>
	 * 	<li>all message properties</li>
	 * </ul>
	 * @param messageIdentifier the message identifier to archive.
	 * @throws Exception if the export fails; the files already written stay on disk
	 */
	public void archiveMessage(String messageIdentifier) throws Exception {
		RuntimeContext			runtimeContext = RuntimeContext.obtainContext();
		Connection				connection = null;
			
		// Binary data, then pages, then the XML summary are written in that order.
		connection = runtimeContext.getContextObject("DATABASECONTEXT",Connection.class);
		archiveMessageData(connection,messageIdentifier);

		archiveMessagePageData(connection,messageIdentifier);
		
		OutputStream			fOut = createOuputEntry(messageIdentifier,".xml");
		try {
		
		SofficoXMLEncodingWriter writer = new SofficoXMLEncodingWriter(new OutputStreamWriter(fOut,"UTF-8"));
		XMLStreamWriter			streamWriter = factory.createXMLStreamWriter(writer);
		// The declared encoding must match the UTF-8 charset of the OutputStreamWriter above.
		streamWriter.writeStartDocument("UTF-8","1.0");
		streamWriter.writeStartElement("message");
		archiveTable(streamWriter,connection,messageIdentifier,"messageMetaData",SQL_SELECT_MSG_META_DATA,ELEMENT_NAMES_MESSAGE);
		archiveTable(streamWriter,connection,messageIdentifier,"messageProperties",SQL_SELECT_MSG_PROPERTIES,ELEMENT_NAMES_PROPERTIES);
		streamWriter.writeEndElement();
		streamWriter.writeEndDocument();
		// XMLStreamWriter.close does not close the underlying output, so fOut is flushed and
		// closed separately.
		streamWriter.close();
		
		fOut.flush();
		fOut.close();
		} finally {
			ResourceHelper.close(fOut);
		}
	}
}
