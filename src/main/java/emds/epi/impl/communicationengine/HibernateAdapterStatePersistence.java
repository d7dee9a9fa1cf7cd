/*
 * Stores, loads and deletes adapter runtime states through the Hibernate session held by the
 * current runtime context. Stored and loaded rows are keyed "nodeID/adapterName", and the node id
 * is read once from the runtime.nodeid master-data parameter. Each operation flushes and then
 * evicts the entity, so the session keeps no managed copy. Any failure is wrapped in a
 * TechnicalException. A runtime context holding a HIBERNATE session must be active when a method
 * is called.
 */
package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterRuntimeState;
import emds.epi.decl.server.communicationengine.AdapterStatePersistence;
import emds.epi.impl.context.RuntimeContext;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class HibernateAdapterStatePersistence implements
		AdapterStatePersistence {
	/**
	 * Node prefix for every stored and loaded id, fixed for the lifetime of the object.
	 */
	private String nodeID;

	public HibernateAdapterStatePersistence()
	{
		MasterdataService masterdataService = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
		nodeID = masterdataService.getParameterValue("runtime.nodeid");
	}

	/**
	 * Deletes every row whose ADS_ADAPTER_NAME equals the given name, matched without the node
	 * prefix; a null name returns at once.
	 */
	public void deleteAdapterState(String adapter)
			throws TechnicalException {
		Session session = null;
		Query query = null;
		if (adapter == null) {
			return;
		}
		try {
			session = RuntimeContext.obtainContext().getContextObject(
			"HIBERNATE", Session.class);
			// HQL over AdapterRuntimeState with one positional parameter, bound at index 0 below.
			query = session
					.createQuery("from "
							+ AdapterRuntimeState.class.getCanonicalName()+ " where ADS_ADAPTER_NAME = ?");
			query.setString(0, adapter);
			
			List<AdapterRuntimeState> adapters =  query.list();
			for (AdapterRuntimeState nodeAdapter : adapters)
			{
				// Each row is deleted, flushed and evicted on its own.
				session.delete(nodeAdapter);
				session.flush();
				session.evict(nodeAdapter);				
			}
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

	public AdapterRuntimeState loadAdapterState(String adapter)
			throws TechnicalException
	{

		Session session = null;
		AdapterRuntimeState adapterState = null;
		try {
			// Example: node "n1" and adapter "a" give the id "n1/a"; when no row has that id, get
			// returns null.
			adapter = nodeID + "/" + adapter;
			session = RuntimeContext.obtainContext().getContextObject(
			"HIBERNATE", Session.class);
			adapterState = (AdapterRuntimeState) session.get(AdapterRuntimeState.class, adapter);
			session.flush();
			session.evict(adapterState);
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
		return adapterState;
	}

	public void storeAdapterState(AdapterRuntimeState adapterState)
			throws TechnicalException {
		try {
			// The timestamp, id and node id are set here, overwriting whatever the caller put in
			// them.
			adapterState.setChangedAt(new Date());
			adapterState.setID(nodeID + "/" + adapterState.getAdapterName());
			adapterState.setNodeID(nodeID);
			Session session = RuntimeContext.obtainContext()
					.getContextObject("HIBERNATE", Session.class);
			// saveOrUpdate inserts or updates according to the entity's state; the flush writes
			// the change before the eviction.
			session.saveOrUpdate(adapterState);
			session.flush();
			session.evict(adapterState);
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}

}
