package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Collection;

/**
 * Interface for the persistence of event records
 */
public interface EventPersistence
{
    
    /**
     * Saves the event record
     * 
     * @param eventRecord
     * @param requiresInline
     */
    public void saveEventRecord(EventInfoRecord eventRecord, boolean requiresInline);
    
    /**
     * Deletes the specified event record
     * 
     * @param eventRecord
     * @throws EpiBaseException 
     */
    public void deleteEventRecord(EventInfoRecord eventRecord) throws EpiBaseException;
    
    /**
     * Loads all events from the external storage into the given collection
     * 
     * @param set
     * @throws EpiBaseException
     */
    void loadAll(Collection<EventInfoRecord> set) throws EpiBaseException;
    
}
