/*
 * Deletes long-time-archive data older than the inherited cleanUpDuration, passing the configured
 * limit to the archive service. It holds a global lock during the cleanup, so only one node cleans
 * at a time. The limit falls back to 2500 when it is zero or negative.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.processengine.LongtimeArchive;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingService;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.util.logging.Level;

public class LongtimeArchiveCleanup extends BaseJobImpl {
	
	private int limit;
	
	@Override
	public void loadConfiguration(ConfigurationElement element) throws Exception {
		super.loadConfiguration(element);
		
		ConfigurationElement elementLimit = element.getChild("limit"); 
		
		this.limit = safeParseInteger(elementLimit.getAttribute("value"));
		
		// The fallback covers a zero or negative parse result; what safeParseInteger yields for
		// unreadable text is decided in the base class.
		if (this.limit <= 0) {
			
			logger.log(Level.SEVERE,
					LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job: {0}, _limit_is_invalid_{1}", 
							new Object[] {super.getName(), elementLimit.getAttribute("value")}));

			this.limit = 2500;
		}
	}

	@Override
	public String executeHouseKeeping(HouseKeepingStatistic mainStatisticsRecord) throws EpiBaseException {
		
		LockingService lockService =
			ServiceRegistry.getServiceInstance("LockingService", LockingService.class);

		LongtimeArchive longtimeArchive = 
			ServiceRegistry.getServiceInstance("LongtimeArchive", LongtimeArchive.class);

		Lock lock = null;
		
		try {
			// Takes the lock on "GLOBAL"/"LTA" for 20 seconds. If acquiring it throws, the run
			// ends early with a message, which the strategy publishes as an info event rather than
			// an error.
			lock = lockService.aquireLock("GLOBAL", "LTA", new Duration(20, TimeUnit.SECOND), true, true);
		}catch (EpiBaseException e) {
			logger.info("Failed to aquire lock for lta house keeping. Currently another node is working");
			return "LTA-Housekeeping has been stopped. Currenlty another node is working"; 
		}
		
		
		try {
		
			logger.fine("delete data from long time archive older than " + this.cleanUpDuration);
			
			// The archive service does the deleting and fills the statistics; the finally releases
			// the lock even when this throws.
			longtimeArchive.cleanupArchive(mainStatisticsRecord, this.cleanUpDuration, this.limit);
			
		}finally {
			
			if (lock != null) {
				lockService.releaseLock(lock);
			}
		}
			

		// Null means nothing to report, so a successful run publishes no info event.
		return null;
	}

	public boolean reExecuteOnError() {
		
		
		
		return false;
	}
	
	

}
