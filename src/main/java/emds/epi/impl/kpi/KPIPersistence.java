/*
 * Storage contract for KPI sources and their snapshots. The log events call saveKpiSnapshot,
 * releaseSnapshot, remove and updateAbsolutValue when they are processed.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.KpiSnapshot;

import java.sql.SQLException;
import java.util.List;

/**
 * API to the underlying persistence of the Kpiservice.
 */
public interface KPIPersistence {
	
	void initialize(KpiServiceImpl kpiService);

	/**
	 * Loads the stored snapshots of one source and may throw SQLException as well as
	 * EpiBaseException.
	 */
	List<KpiSnapshot> loadSnapshotList(KpiSourceAbsolute source) throws SQLException, EpiBaseException;

	List<KpiSourceAbsolute> loadAll() throws EpiBaseException;

	/**
	 * Creates the stored record for a source.
	 */
	void createKpiRecord(KpiSourceAbsolute source) throws EpiBaseException;
	void saveKpiSnapshot(KpiSourceAbsolute source, KpiSnapshot next) throws EpiBaseException;
	void releaseSnapshot(KpiSourceAbsolute source, long timeIndex) throws EpiBaseException;
	void remove(KpiSourceAbsolute source) throws EpiBaseException;
	void updateAbsolutValue(KpiSourceAbsolute source) throws EpiBaseException;
}
