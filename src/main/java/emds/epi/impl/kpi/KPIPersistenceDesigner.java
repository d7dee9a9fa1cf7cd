/*
 * Keeps snapshot lists in memory, one per KPI identifier, with no database, and loadAll returns an
 * empty list. Only time-line sources get a list when their record is created, and saves or
 * releases for any other identifier are ignored. Each list is kept in descending time-index order:
 * saveKpiSnapshot maintains that order and releaseSnapshot relies on it to cut off the older tail.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.kpi.KpiSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EPInap implementation of {@link KPIPersistence} for the designer, keeping the snapshots in memory only.
 */
public class KPIPersistenceDesigner implements KPIPersistence
{

    /**
     * Maps each identifier to its snapshots, newest time index first; a missing key means the KPI
     * is not a time line or has been removed.
     */
    private Map<String, List<KpiSnapshot>> kpiValueMap = new HashMap<String, List<KpiSnapshot>>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(KpiServiceImpl owner)
    {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<KpiSourceAbsolute> loadAll() throws EpiBaseException
    {
        return new ArrayList<KpiSourceAbsolute>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<KpiSnapshot> loadSnapshotList(KpiSourceAbsolute kpiInstance) throws EpiBaseException
    {
        // Returns the stored list itself, so changes the caller makes show up in later calls.
        if (kpiValueMap.containsKey(kpiInstance.getIdentifier()))
        {
            return kpiValueMap.get(kpiInstance.getIdentifier());
        }
        return new ArrayList<KpiSnapshot>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createKpiRecord(KpiSourceAbsolute kpiInstance) throws EpiBaseException
    {
        if (kpiInstance instanceof KpiSourceTimeLine)
        {
            kpiValueMap.put(kpiInstance.getIdentifier(), new ArrayList<KpiSnapshot>());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveKpiSnapshot(KpiSourceAbsolute owner, KpiSnapshot snapshot)
    {
        List<KpiSnapshot> data = kpiValueMap.get(owner.getIdentifier());
        if (data == null)
        {
            return;
        }
        if (data.size() == 0)
        {
            data.add(snapshot);
        }
        else
        {
            // Replaces the entry with the same time index, or inserts before the first smaller one
            // to keep the descending order: in [7, 5, 3], saving 6 lands at index 1 and gives [7,
            // 6, 5, 3], while saving 2 falls through to the end.
            for (int i = 0; i < data.size(); i++)
            {
                if (data.get(i).getTimeIndex() == snapshot.getTimeIndex())
                {
                    data.set(i, snapshot);
                    return;
                }
                else if (data.get(i).getTimeIndex() < snapshot.getTimeIndex())
                {
                    data.add(i, snapshot);
                    return;
                }
            }
            data.add(snapshot);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseSnapshot(KpiSourceAbsolute owner, long timeIndex)
    {
        List<KpiSnapshot> data = kpiValueMap.get(owner.getIdentifier());
        if (data == null)
        {
            return;
        }
        // Finds the first entry below timeIndex; since the list is descending, that entry and
        // everything after it are removed, working backwards from the end. With [7, 6, 5, 3] and
        // timeIndex 5, only the 3 is removed and the entry equal to timeIndex stays.
        int idxToDelete = -1;
        for (int i = 0; i < data.size(); i++)
        {
            if (data.get(i).getTimeIndex() < timeIndex)
            {
                idxToDelete = i;
                break;
            }
        }
        if (idxToDelete >= 0)
        {
            for (int lastIdxToDel = data.size() - 1; lastIdxToDel >= idxToDelete; lastIdxToDel--)
            {
                data.remove(lastIdxToDel);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(KpiSourceAbsolute owner)
    {
        kpiValueMap.remove(owner.getIdentifier());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAbsolutValue(KpiSourceAbsolute owner)
    {
        // do nothing
    }

}
