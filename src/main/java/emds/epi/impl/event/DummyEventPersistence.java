package emds.epi.impl.event;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Collection;

/**
 * Objects of this category can be used for event handling which is
 * configured to be not persistent.
 */
public class DummyEventPersistence implements EventPersistence {

   /**
    * All methods do nothing, so events are neither stored nor deleted, and loadAll leaves initData
    * unchanged.
    */
   public void saveEventRecord(EventInfoRecord eventInfoRecord,
         boolean enforced) {
   }

   public void deleteEventRecord(EventInfoRecord eventInfoRecord)
      throws EpiBaseException {
   }

   public void loadAll(Collection<EventInfoRecord> initData)
      throws EpiBaseException {
   }
}
