package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.BusinessEventType;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/**
 * Abstract class for handling updates on kpis
 * 
 * 
 */
public abstract class KpiHandler {
	private KpiInstance kpiInstance;
	private KpiSourceAbsolute kpiSource;
	private KpiServiceImpl kpiService;

	/**
	 * Creates a new kpi handler
	 * 
	 * @param kpiService
	 *            The kpi infrastructure
	 * @param kpiInstance
	 *            The kpi for that events have to be handled
	 * @param kpiSource
	 *            Handle on the kpi memory
	 */
	public KpiHandler(final KpiServiceImpl kpiService,
			final KpiInstance kpiInstance, final KpiSourceAbsolute kpiSource) {
		super();
		this.kpiService = kpiService;
		this.kpiInstance = kpiInstance;
		this.kpiSource = kpiSource;
	}

	public KpiInstance getKpiInstance() {
		return kpiInstance;
	}

	/**
	 * Helper method to return the current container for this instance. May
	 * recreate an overaged container
	 * 
	 * @return KpiSourceAbsolute
	 * @throws EpiBaseException
	 */
	protected KpiSourceAbsolute getKpiContainer() throws EpiBaseException {
		// Only an overaged container is replaced; the new one is kept in kpiSource for later
		// calls.
		if (kpiSource.isOveraged()) {
			RuntimeContextHandle handle = null;
			// A context is opened only when none is active, and only that one is committed, rolled
			// back and closed; an outer context stays with the caller.
			if (!RuntimeContext.isActive()) {
				handle = RuntimeContext.createContext(false);
			}
			try {
				kpiSource = kpiService.getOrCreateKpiData(kpiInstance);
				if (handle != null)
					handle.commit();
			} catch (EpiBaseException e) {
				if (handle != null)
					handle.rollback();
				// kpiSource keeps the old container when the lookup fails.
				throw e;
			} finally {
				if (handle != null)
					handle.close();
			}
		}
		return kpiSource;
	}

	/**
	 * One event for that kpi has occurred
	 * 
	 * @param eventType
	 * @throws EpiBaseException
	 */
	public abstract void onEventOccured(BusinessEventType eventType)
			throws EpiBaseException;

	/**
	 * One event for that kpi has occurred with a dynamic value
	 * 
	 * @param eventType
	 * @param value
	 * @throws EpiBaseException
	 */
	public abstract void onEventOccured(BusinessEventType eventType, long value)
			throws EpiBaseException;

	/**
	 * One event for that kpi has occurred with a dynamic value
	 * 
	 * @param eventType
	 * @param value
	 * @throws EpiBaseException
	 */
	public abstract void onEventOccured(BusinessEventType eventType,
			double value) throws EpiBaseException;
}
