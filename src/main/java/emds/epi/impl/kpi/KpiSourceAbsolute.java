package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiClass;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiValue;

/**
 * Running absolute value of one KPI instance. Each change goes through the strategy, notifies the
 * service with the shared update-log event and refreshes lastAccess.
 */
public class KpiSourceAbsolute {

	private String identifier;
	private KpiInstance instance;
	protected KpiStrategy strategy;
	private KpiValue absoluteValue;	
	private long lastAccess;	
	protected KpiServiceImpl kpiService;
	private EvtKpiUpdateAbsolute updateLog;
	
	
	/**
	 * set all parameters to start and overtake the kpi class instance, the strategy, and the status
	 * @param {@link KpiInstance} instance
	 * @param {@link KpiServiceImpl} kpiService instance
	 */
	public KpiSourceAbsolute(KpiInstance instance, KpiServiceImpl kpiService) {
		strategy = instance.getKpiType().getStrategy();
		this.instance = instance;
		// The starting value is whatever the strategy's createValue yields.
		absoluteValue = strategy.createValue();
		this.kpiService = kpiService;
		lastAccess = System.currentTimeMillis();
		// This single update-log object is reused for every notification this source sends.
		updateLog = new EvtKpiUpdateAbsolute(this);
	}
	
	/**
	 * replaces the actual kpi value by a fresh value of the strategy.
	 * the kpi service gets notified with the {@link #updateLog} object.
	 */
	public void resetKpiValue(){	
		absoluteValue = strategy.createValue();
		kpiService.onValueChanged(updateLog);
		setDirty();
	}
	
	/**
	 * get the flat unique identifier of this kpi source
	 * @return the identifier
	 */
	public String getIdentifier() {
		// The identifier is null until setIdentifier is called, because the constructor does not
		// set it.
		return identifier;
	}

	/**
	 * sets the flat unique identifier of this kpi source
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * @return the {@link KpiInstance} handled here
	 */
	public KpiInstance getKpiInstance(){
		return instance;
	}
	
	/**
	 * sets the {@link #lastAccess} time stamp to the current time
	 */
	public void setDirty(){
		lastAccess = System.currentTimeMillis();
	}

	/**
	 * @return the time stamp of the last access process
	 */
	public long getLastAccess() {
		return lastAccess;
	}

	/**
	 * @param sets the {@link #lastAccess} time stamp to enable overage check
	 */
	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	/**
	 * this triggers the kpi strategy to update the actual value with no parameter given
	 * and marks the source as dirty
	 */
	public void onEventOccured(){	
		// The value is updated before the service is notified, so listeners see the new value.
		strategy.onEventOccured(absoluteValue);
		kpiService.onValueChanged(updateLog);
		setDirty();
	}


	/**
	 * this triggers the kpi strategy to update the actual value with the given amount
	 * and marks the source as dirty
	 * @param a long value as additional amount input for kpi process
	 */
	public void onEventOccured(long value){
		strategy.onEventOccured(absoluteValue, value);
		kpiService.onValueChanged(updateLog);
		setDirty();
	}
	
	/**
	 * this triggers the kpi strategy to update the actual value with the given amount
	 * and marks the source as dirty
	 * @param a double value as additional amount input for kpi process
	 */
	public void onEventOccured(double value){
		strategy.onEventOccured(absoluteValue, value);
		kpiService.onValueChanged(updateLog);
		setDirty();
	}

	/**
	 * @return the {@link KpiValue} to process over {@link KpiInstance} and persistence
	 */
	public KpiValue getAbsolute(){
		return absoluteValue;
	}
	
	/**
	 * tests the actual {@link #lastAccess} time stamp on overage and returns true if outdated or false if in actual window
	 * @return boolean
	 */
	public boolean isOveraged(){
		// A lastAccess of -1 marks the source as overaged regardless of the window settings.
		if(lastAccess == -1l)
			return true;
		KpiClass kpi = instance.getKpiType();
		int oSize = kpi.getWindowSize();
		long oRate = kpi.getSampleRate();
		// Window span in milliseconds. For example, window size 10 at sample rate 60000 gives
		// 600000, so a source idle for over ten minutes is overaged.
		long averageTimeSpan = oSize * oRate;
		long greatestValidStartSpan = System.currentTimeMillis()-averageTimeSpan;
		if(lastAccess < greatestValidStartSpan)
			return true;
		return false;
	}

	@Override
	public String toString(){
		return absoluteValue + "/" +instance.toString();
	}
	
	/**
	 * just equals the hashCode the one of the contained kpi instance
	 */
	@Override
	public int hashCode(){
		// Sources over the same instance get equal hash codes. Equals is not overridden, so
		// equality is still by identity.
		return instance.hashCode();
	}
}
