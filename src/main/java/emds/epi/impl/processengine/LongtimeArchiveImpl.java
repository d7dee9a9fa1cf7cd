/*
 * Writes archive data to disk only once a folder is configured: loadConfiguration sets both the
 * folder and a message archiver, and each archive method does nothing while the folder is unset.
 * Message lists and process instances go through archiveRows, which runs a prepared query with
 * string parameters on the runtime context's database connection and prints every row to a UTF-8
 * text file in a subfolder. cleanupArchive walks the folder tree and deletes files older than a
 * cutoff, up to a limit.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.housekeeping.MessageInformationArchiver;
import emds.util.Duration;
import emds.util.FileHelper;
import emds.util.SQLStatementRepository;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.xml.namespace.QName;

/**
 * The long-time archive: files in the folder of the attribute "folder"; without one the archive
 * is not active and archives nothing. Messages are exported by the MessageInformationArchiver,
 * message lists and process instances as text files of their rows ("column=value" lines) in the
 * subfolders "lists" and "processes".
 */
public class LongtimeArchiveImpl implements LongtimeArchive {

	/**
	 * Both query texts are looked up by key once, when the class is initialized; the list query is
	 * given two string parameters (namespace and local part), the process query one (the
	 * identifier).
	 */
	static final String SQL_SELECT_LIST_ENTRIES = SQLStatementRepository
			.get("emds.epi.impl.processengine.longtimearchiveimpl.SQL_SELECT_LIST_ENTRIES");
	static final String SQL_SELECT_PROCESS_STATE = SQLStatementRepository
			.get("emds.epi.impl.processengine.longtimearchiveimpl.SQL_SELECT_PROCESS_STATE");

	private File folder;
	private MessageInformationArchiver messageArchiver;

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// An empty folder attribute leaves folder and messageArchiver null, so
		// isLongtimeArchiveActive is false and every archive and cleanup call skips its work.
		if (configurationElement.getAttribute("folder").length() > 0) {
			folder = new File(configurationElement.getAttribute("folder"));
			messageArchiver = new MessageInformationArchiver();
			messageArchiver.loadConfiguration(configurationElement);
		}
	}

	public void releaseService() {
	}

	public boolean isLongtimeArchiveActive() {
		return folder != null;
	}

	public void archiveMessage(final String messageIdentifier) throws EpiBaseException {
		// The folder check also guards messageArchiver, since loadConfiguration sets both
		// together.
		if (folder != null) {
			RuntimeContext.executeWithStandardException(new ContextExec() {
				public void executeMethod() throws Exception {
					messageArchiver.archiveMessage(messageIdentifier);
				}
			});
		}
	}

	public void archiveAnonymousMessageList(QName messageList) throws EpiBaseException {
		if (folder != null) {
			// The file name joins namespace and local part with an underscore, e.g. namespace
			// urn:a and local part list give urn:a_list, which FileHelper.normalizeName turns into
			// the name used before ".txt".
			archiveRows("lists", messageList.getNamespaceURI() + "_" + messageList.getLocalPart(), SQL_SELECT_LIST_ENTRIES,
					messageList.getNamespaceURI(), messageList.getLocalPart());
		}
	}

	public void archiveProcessData(String processIdentifier) throws EpiBaseException {
		if (folder != null) {
			archiveRows("processes", processIdentifier, SQL_SELECT_PROCESS_STATE, processIdentifier);
		}
	}

	/**
	 * Every archive operation has written its files when it returns, so nothing is pending.
	 */
	public void synchronizedPendingChanges() {
	}

	/**
	 * Deletes the archive files last changed before now less the duration, at most limit of them.
	 */
	public void cleanupArchive(HouseKeepingStatistic statistic, Duration duration, int limit) {
		HouseKeepingStatistic step = statistic.addChild("Cleanup of longtime archive");
		int deleted = 0;
		if (folder != null) {
			// Cutoff example: at now = 1,000,000 ms with a duration of 600,000 ms, only files last
			// modified before 400,000 ms are deleted.
			deleted = cleanupFolder(folder, System.currentTimeMillis() - duration.getMillis(), limit);
		}
		// With no folder configured, the step and the statistic still record zero deleted files.
		step.end(deleted);
		statistic.setRecords(deleted);
	}

	private static int cleanupFolder(File directory, long cutoff, int limit) {
		int deleted = 0;
		File[] files = directory.listFiles();
		// The limit is checked before each entry, and a subfolder gets only the remaining budget
		// limit - deleted, so the total over the whole tree stays within limit; e.g. limit 5 with
		// 3 deleted here lets a subfolder delete at most 2. A null listing ends the loop.
		for (int i = 0; files != null && i < files.length && deleted < limit; i++) {
			if (files[i].isDirectory()) {
				deleted += cleanupFolder(files[i], cutoff, limit - deleted);
			} else if (files[i].lastModified() < cutoff && files[i].delete()) {
				deleted++;
			}
		}
		return deleted;
	}

	private void archiveRows(final String subFolder, final String name, final String sql, final String... parameters)
			throws EpiBaseException {
		RuntimeContext.executeWithStandardException(new ContextExec() {
			public void executeMethod() throws Exception {
				// The connection belongs to the runtime context and is not closed here; only the
				// statement and the writer are.
				Connection connection = RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT,
						Connection.class);
				File directory = new File(folder, subFolder);
				// The subfolder is created on first use; if that fails, a TechnicalException
				// wrapping an IOException ends the archive call.
				if (!directory.isDirectory() && !directory.mkdirs()) {
					throw new TechnicalException(new IOException("Cannot create " + directory), true);
				}
				// The writer creates or truncates the file on each call, so archiving the same
				// name again replaces the earlier file; both resources are closed even when the
				// query fails.
				try (PreparedStatement statement = connection.prepareStatement(sql);
						PrintWriter out = new PrintWriter(new File(directory, FileHelper.normalizeName(name) + ".txt"),
								StandardCharsets.UTF_8)) {
					for (int i = 0; i < parameters.length; i++) {
						// JDBC parameter indexes start at 1, hence i + 1.
						statement.setString(i + 1, parameters[i]);
					}
					try (ResultSet rows = statement.executeQuery()) {
						ResultSetMetaData metaData = rows.getMetaData();
						while (rows.next()) {
							for (int column = 1; column <= metaData.getColumnCount(); column++) {
								// Each row becomes one line per column, e.g. ID=42, and a blank
								// line separates rows; a SQL NULL prints as "null" through string
								// concatenation.
								out.println(metaData.getColumnName(column) + "=" + rows.getString(column));
							}
							out.println();
						}
					}
				}
			}
		});
	}
}
