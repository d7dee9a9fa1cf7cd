package emds.epi.decl.server.event.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.event.monitor.data.ErrorContextData;
import emds.epi.decl.server.event.monitor.data.EventFilter;
import emds.epi.decl.server.event.monitor.data.LazySystemEventData;
import emds.epi.decl.server.event.monitor.data.ScenarioContextData;
import emds.epi.decl.server.event.monitor.data.SystemEventData;

import java.util.List;

/**
 * Shows and deletes the stored system events (service "SystemEventMonitor").
 */
public interface SystemEventMonitor extends Service {

    List<SystemEventData> loadSystemEvents(EventFilter eventFilter) throws EpiBaseException;

    /**
     * @param size  page length
     * @param start first row, from 0
     */
    LazySystemEventData loadSystemEventsLazy(EventFilter eventFilter, LazyDataFilter dataFilter, int size, int start)
            throws EpiBaseException;

    ScenarioContextData loadScenarioContext(long eventID) throws EpiBaseException;

    ErrorContextData loadErrorContext(long eventID) throws EpiBaseException;

    void deleteSystemEvents(List<Long> eventsToDelete) throws EpiBaseException;

    /**
     * @return 2 when an error event is stored, else 1 when a warning is, else 0
     */
    int getOverallEventState() throws EpiBaseException;
}
