package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.util.Duration;

import javax.xml.namespace.QName;

/**
 * The long-time archive ("LongtimeArchive"): keeps messages and process data after they leave the
 * runtime database.
 */
public interface LongtimeArchive extends Service {

	boolean isLongtimeArchiveActive() throws ConfigurationException;

	void archiveMessage(String messageIdentifier) throws EpiBaseException;

	/**
	 * Archives the message list; does nothing while the archive is not active.
	 */
	void archiveAnonymousMessageList(QName messageList) throws EpiBaseException;

	void archiveProcessData(String processIdentifier) throws EpiBaseException;

	/**
	 * Completes the archive operations of this thread.
	 */
	void synchronizedPendingChanges() throws ConfigurationException;

	/**
	 * Deletes at most limit archive entries older than the duration.
	 */
	void cleanupArchive(HouseKeepingStatistic statistic, Duration duration, int limit) throws EpiBaseException;
}
