/*
 * Builds house keeping jobs from the "job" configuration children and wraps each in a
 * HouseKeepingTimerJob. The wrappers are registered with the volatile timer service on startup and
 * removed on shutdown. Running wrappers call checkAndSetJobIsRunning and onJobFinished, which
 * allow one execution per job name at a time. Strategies report results to onJobExecuted, which
 * keeps the latest statistics in a 40-slot ring. Setting changes reload only the affected jobs,
 * while reConfigureHouseKeeping rebuilds the whole list and restores the old one on failure.
 */
package emds.epi.impl.housekeeping;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingListener;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.housekeeping.HouseKeeping;
import emds.epi.decl.server.housekeeping.HouseKeepingJob;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HouseKeepingImpl extends ManagedServiceBase 
implements HouseKeeping, ManagedService, EnvironmentSettingListener {

	/**
	 * Wrappers in configuration order; startup, shutdown and the lookup methods all walk this
	 * list.
	 */
	private List<HouseKeepingTimerJob> jobList = new ArrayList<HouseKeepingTimerJob>();
	/**
	 * Configuration element per job name, kept so reloadHouseKeepingJob can build a fresh job
	 * instance; a repeated name replaces the earlier entry.
	 */
	private Map<String, ConfigurationElement> configMap =  new HashMap<String, ConfigurationElement >();
	/**
	 * Ring buffer of recent statistics; statCounter is the slot written next.
	 */
	private HouseKeepingStatistic[] statistices = new HouseKeepingStatistic [40];
	private int statCounter = 0;
	
	private ConfigurationElement parent;
	
	/**
	 * Names of the jobs currently executing, guarded by this object's monitor.
	 */
	private Set<String> runningJobs = new HashSet<String>();
	
	
	/**
	 * The test and the add happen under one lock, so two timer threads cannot both start a job
	 * with the same name. Returns false when the name is already present.
	 */
	public boolean checkAndSetJobIsRunning(HouseKeepingJob job) {
		
		synchronized (this) {
			
			if (this.runningJobs.contains(job.getName())) {
				
				return false;
			}
			
			this.runningJobs.add(job.getName());
			
			return true;
		}
		
	}
	
	public void onJobFinished(HouseKeepingJob job) {
		
		synchronized (this) {
			
			this.runningJobs.remove(job.getName());
		}
		
	}

	public List<HouseKeepingJob> getAllJobs() {


		List<HouseKeepingJob> jobs = new ArrayList<HouseKeepingJob>();

		for (HouseKeepingTimerJob job : this.jobList) {

			jobs.add(job.getHouseKeepingJob());
		}

		return jobs;
	}

	/**
	 * Every wrapper whose job name matches runs synchronously inside a runtime context; an unknown
	 * name does nothing.
	 */
	public void executeHousekeepingJobDirect(String jobName) throws EpiBaseException {

		for (HouseKeepingTimerJob job : this.jobList) {

			if (job.getHouseKeepingJob().getName().equals(jobName)) { 

				final HouseKeepingTimerJob theJob = job;
				
				RuntimeContext.executeWithStandardException(new ContextExec() {
					public void executeMethod() throws Exception { theJob.execute(); }
				});

			}
		}
	}

	
	public void releaseService() {}

	/**
	 * Jobs are built before the listener is registered, so a settings change arriving afterwards
	 * finds them already in jobList.
	 */
	public void loadConfiguration(ConfigurationElement element) throws Exception {

		this.parent = element;
		configureHouseKeeping();

		EnvironmentSettingsService environmentSettingsService = 
			ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		environmentSettingsService.registerListener(this);
	}

	/**
	 * Appends to jobList without clearing it, so a caller that rebuilds must clear the list first,
	 * as reConfigureHouseKeeping does.
	 */
	private void configureHouseKeeping() throws Exception {

		for (ConfigurationElement elemHouseKeepingJob : this.parent .getChildElements("job")) {


			HouseKeepingJob houseKeepingJob = 
				ClassLoaderHelper.loadTypedClassFromConfiguration(elemHouseKeepingJob, HouseKeepingJob.class);
			
			configMap.put(houseKeepingJob.getName(), elemHouseKeepingJob);
			

			this.jobList.add(new HouseKeepingTimerJob(houseKeepingJob, this));
		}
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {

		TimerService timerService = ServiceRegistry
				.getServiceInstance("TimerService", TimerFactory.class).lookupService(QualityOfService.VOLATILE);

		for (HouseKeepingTimerJob houseKeepingJob : this.jobList) {

			// Only identifiers the timer service still knows are unregistered; the rest are
			// skipped.
			if (timerService.checkJobExistence(houseKeepingJob.getIdentifier())) {
				timerService.unRegisterTimerEvent(houseKeepingJob.getIdentifier());
			}

		}
	}

	private PeriodicallyTimer createTimerSettings(String identifier, HouseKeepingJob job)  {
		
		// The polling duration and the start and end times come from the job; the remaining
		// arguments are the same for every house keeping timer.
		PeriodicallyTimer timer = 
			new PeriodicallyTimer(identifier, null, null, -1, job.getPollingDuration(), (short)0xFF, job.getStartTime(), job.getEndTime());
		
		return timer;
		
	}
	
	
	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {

		TimerService timerService = 
			ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class).lookupService(QualityOfService.VOLATILE);

		for (HouseKeepingTimerJob houseKeepingJob : this.jobList) {
			
			HouseKeepingJob job = houseKeepingJob.getHouseKeepingJob();
			
			timerService.registerTimerJob(houseKeepingJob,  this.createTimerSettings(houseKeepingJob.getIdentifier(), job));
		}
	}

	@Override
	public void onJobExecuted(HouseKeepingStatistic statistic) {

		// Locks on the array rather than on this, so recording a statistic does not wait on the
		// running-job set. With statCounter at 39, the statistic goes into the last slot and the
		// counter wraps to 0, so the 41st statistic overwrites the first.
		synchronized (this.statistices) {

			this.statistices[this.statCounter] = statistic;
			this.statCounter = (this.statCounter + 1) % this.statistices.length;

		}
	}
	
	public List<String> getHouseKeepingStatistic() {

		List<String> result = new ArrayList<String>();

		synchronized (this.statistices) {

			// Entries come back in slot order, so after wrapping, the newest ones precede the
			// oldest; empty slots are skipped.
			for (int i = 0; i < this.statistices.length; ++i) {


				if(  statistices[i] != null ) {
				
					result.add(statistices[i].printStatistic());

				}
			}
		}

		return result;

	}


	public void reConfigureHouseKeeping() {

		// A copy is taken first because jobList itself is cleared before reconfiguring.
		List<HouseKeepingTimerJob> oldJobList = new ArrayList<HouseKeepingTimerJob>(this.jobList);
		
		try {
			
			this.shutdown(new DeploymentManager());
			this.jobList.clear();
			this.configureHouseKeeping();
			this.startup(new DeploymentManager());
			
		}catch(Exception e) {
			
			// Recovery unregisters whatever the new list registered, then restores and restarts
			// the old wrappers; errors in either recovery step are ignored.
			LogHelper.logError("failed to reconfigure house keeping, restoring previous jobs", e);
			
			try {
				shutdown(new DeploymentManager());
			} catch (EpiBaseException e1) {
				// ignore error during emergency shutdown
			}
			
			this.jobList.clear();
			this.jobList.addAll(oldJobList);

			try {
				startup(new DeploymentManager());
			} catch (EpiBaseException e1) {
				// ignore error during emergency recovery
			}
		}
	}
	
	private boolean isHousekeepingJobAffected(HouseKeepingJob job, Map<String, String> parameters) {
		
		for (String entry : parameters.keySet()) {
			if (job.isParameterRelevantForJob(entry)) {
				return true;
			}
		}
		
		return false;
	}

	public void settingsChanged(Map<String, String> parameters) {
		// A set keeps each wrapper from being reloaded twice; a wrapper is included when at least
		// one changed key is relevant to its job.
		Set<HouseKeepingTimerJob> changedJobs = new HashSet<HouseKeepingTimerJob>();
		
		for (HouseKeepingTimerJob job : jobList) {
			if (isHousekeepingJobAffected(job.getHouseKeepingJob(), parameters)) {
				changedJobs.add(job);
			}
		}
		
		reloadHouseKeepingJobs(changedJobs);
	}
	
	/**
	 * changes to the registered timer job are done in one executeWithStandardException block
	 */
	private void reloadHouseKeepingJob(final HouseKeepingTimerJob toConfigure) 
	throws Exception {
		// The new job instance and its timer settings are built before the timer is touched, so a
		// failing load leaves the registered timer as it was.
		final TimerService timerService = 
			ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class).lookupService(QualityOfService.VOLATILE);
		
		ConfigurationElement elemHouseKeepingJob = this.configMap.get(toConfigure.getHouseKeepingJob().getName());
		final HouseKeepingJob houseKeepingJob = 
			ClassLoaderHelper.loadTypedClassFromConfiguration(elemHouseKeepingJob, HouseKeepingJob.class);
		// The identifier is taken while the wrapper still holds the old job, so it matches the
		// identifier that was registered at startup.
		final PeriodicallyTimer timer = this.createTimerSettings(toConfigure.getIdentifier(), houseKeepingJob);

		
		RuntimeContext.executeWithStandardException(new ContextExec() {
			public void executeMethod() throws Exception { 
				
				// remove and re-register
				timerService.unRegisterTimerEvent(toConfigure.getIdentifier());
				timerService.registerTimerJob(toConfigure, timer);
			
				// change job settings
				toConfigure.setHouseKeepingJob(houseKeepingJob);
			}
		});

	}
	
	private void reloadHouseKeepingJobs(Set<HouseKeepingTimerJob> changedJobs) {
		// A failure on one job is logged with its identifier, and the loop goes on with the rest.
		for (HouseKeepingTimerJob job : changedJobs) {
			try {
				reloadHouseKeepingJob(job);
			}catch (Exception e) {
				String errMsg = "failed to reload house keeping job ";
				if (job != null) errMsg += job.getIdentifier();

				LogHelper.logError(errMsg, e);
			}
		}
	}
}
