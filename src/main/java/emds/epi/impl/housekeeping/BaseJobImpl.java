package emds.epi.impl.housekeeping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.housekeeping.HouseKeepingJob;
import emds.epi.decl.server.housekeeping.JobExecutionStrategy;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.Duration;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class to facilitate creation of HouseKeepingJob subclasses.
 *
 */
public abstract class BaseJobImpl implements HouseKeepingJob {
	/** reference to the logging system */
	protected static Logger logger = Logger.getLogger("emds.runtime.housekeeping");
	
    /** unique name of the job */
    private String name;
    /** time to live of entities to keep */
    protected Duration cleanUpDuration;
    /** delay between invocations of the job */
    protected Duration pollingDuration;
    /** start time defining a daily window for job execution */
    protected Calendar startTime;
    /** end time defining a daily window for job execution */
    protected Calendar endTime;
    /** job execution strategy */
    private JobExecutionStrategy strategy;
    /** prefix for configuration parameters to filter and interpret when loading */
    private String extParameter;
    
    /**
     * Get the start time for the execution window in a day
     */
    @Override
    public Calendar getStartTime()
    {
    	return startTime;
    }

    /**
     * Get the end time for the execution window in a day
     */
    @Override
    public Calendar getEndTime()
    {
    	return endTime;
    }

    /**
     * Convert the time value provided in the configuration file into a 
     * usable java.util.Calendar, constraint to the current day
     * @param timeValue reference to the configuration element to fetch the time from
     * @param attribute the attribute name to fetch
     * @return A Calendar object representing the interpreted time utilizing
     * 		   the current day, null when the value is missing or out of range.
     */
    private Calendar createTimingFormElement(ConfigurationElement timeValue, String attribute) throws ConfigurationException
    {
    	if (timeValue == null) {
    		return null;
    	}
    	String format = timeValue.getAttribute(attribute);
    	int idx = format.indexOf(':');
    	if (idx < 0) {
    		return null;
    	}
    	int hour = Integer.parseInt(format.substring(0, idx));
    	int minute = Integer.parseInt(format.substring(idx+1));
        if (hour >= 0 && hour < 24) {
        	if (minute >= 0 && minute < 60) {
        		Calendar calendar = new GregorianCalendar();
        		calendar.set(Calendar.HOUR_OF_DAY, hour);
        		calendar.set(Calendar.MINUTE, minute);
        		calendar.set(Calendar.SECOND, 0);
        		calendar.set(Calendar.MILLISECOND, 0);
        		return calendar;
        	}
        	logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.invalid_minute_value_for_{0}_set.", new Object[] {attribute}));
        	return null;
        }
        logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.invalid_hour_value_for_{0}_set.", new Object[] {attribute}));
        return null;
    }
    
    /**
     * @see emds.epi.decl.server.housekeeping.HouseKeepingJob#isParameterRelevantForJob(java.lang.String)
     */
    public boolean isParameterRelevantForJob(String name)
    {
    	return name.startsWith(extParameter);
    }
    
    /** 
     * special integer parsing ignoring any exception by returning -1 in case of invalid integer content
     * @return integer equivalent of the string, or -1 if unparseable
     */
    protected int safeParseInteger(String value)
    {
    	try {
    		return Integer.parseInt(value);
    	}
    	catch (Exception ex) {
    		// fall through to return -1
    	}
    	return -1;
    }
    
    /**
     * Load the job settings from the given configuration element.
     */
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
    	// fetch the instance name
        name = element.getAttribute("name");
        
        // keep the parameter prefix reference
        extParameter = element.getAttribute("paramPrefix");
        
        // load the time to live interval
        ConfigurationElement timing = element.getChild("cleanup");
        if (timing == null) {
        	throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job:_{0}._element_cleanup_is_missing", new Object[] {name}));
        }

        int delay = safeParseInteger(timing.getAttribute("after"));
        TimeUnit unit = Enums.searchValueIgnoreCase(timing.getAttribute("unit"), TimeUnit.class, null);
        if (delay > 0 && unit != null) {
            this.cleanUpDuration = new Duration(delay, unit);
        }
        else {
        	logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job:_{0}._element_cleanup_is_invalid", new Object[] {name, timing.getAttribute("after"), timing.getAttribute("unit")}));
            this.cleanUpDuration = new Duration(24, TimeUnit.HOUR);
        }
        
        // load the polling interval
        timing = element.getChild("polling");
        if (timing == null) {
        	throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job:_{0}._element_polling_is_missing", new Object[] {name}));
        }
        
        delay = safeParseInteger(timing.getAttribute("delay"));
        unit = Enums.searchValueIgnoreCase(timing.getAttribute("unit"), TimeUnit.class, null);
        if (delay > 0 && unit != null) {
            this.pollingDuration = new Duration(delay, unit);
        }
        else {
        	logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job:_{0}._element_polling_is_invalid._{1},{2}._using_standard_settings_of_10_minute", new Object[] {name, timing.getAttribute("delay"), timing.getAttribute("unit")}));
            this.pollingDuration = new Duration(10, TimeUnit.MINUTE);
        }
 
        // load the daily time windows
        startTime = createTimingFormElement(timing, "start");
        endTime = createTimingFormElement(timing, "end");
        
        if (startTime == null) {
        	logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job:_starttime_is_invalid_{0}", new Object[] {name, timing.getAttribute("start")}));
        	startTime = createDefaultTime(0, 0);
        }
        if (endTime == null) {
        	logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.failed_to_configure_house_keeping_job:_endtime_is_invalid_{0}", new Object[] {name, timing.getAttribute("end")}));
        	endTime = createDefaultTime(23, 59);
        }
  
        // load the strategy
        ConfigurationElement strategyElement = element.getChild("strategy");
        if (strategyElement == null) {
            strategy = new NullJobExecutionStrategy();
        }
        else {
            strategy = ClassLoaderHelper.loadTypedClass(strategyElement, JobExecutionStrategy.class);
        }
    }
    
    /**
     * Create a default time of any part today
     */
    private Calendar createDefaultTime(int hour, int minute)
    {
		// no specific window has been defined
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
    }

    /**
     * @see emds.epi.decl.server.housekeeping.HouseKeepingJob#getName()
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the cleanUpDuration
     */
    public Duration getCleanUpDuration()
    {
        return cleanUpDuration;
    }

    /**
     * @return the pollingDuration
     */
    public Duration getPollingDuration()
    {
        return pollingDuration;
    }

    /**
     * @return the strategy
     */
    public JobExecutionStrategy getStrategy()
    {
        return strategy;
    }
    
    /**
     * Check for Inbetween cancellation of the housekeeping activity
     */
    public static void checkForShutdown() throws TechnicalException
    {
    	ServerLifecycle serverState = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    	if (serverState.isShutdownInProgress() || serverState.isStopped())
    		throw new TechnicalException("Abort of housekeeping due to server shutdown", true);
    }
    
    /**
     * Check for Inbetween cancellation of the housekeeping activity
     */
    public static boolean shutdownRequired()
    {
    	ServerLifecycle serverState = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    	return (serverState.isShutdownInProgress() || serverState.isStopped());
    }
}
