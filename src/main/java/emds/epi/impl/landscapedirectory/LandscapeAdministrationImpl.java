/*
 * Serves landscape administration requests: listing the environment entries of a process scenario,
 * reading and replacing an entry's property values, and testing an entry or proposed values. The
 * methods that act follow one pattern: check a user permission, open a "monitor" runtime context,
 * get a ProcessScenarioReader for the scenario from the PersistenceService in the ServiceRegistry,
 * parse reference strings with QName.valueOf into a Reference, and load the entry. The read and
 * store methods commit on success. An EpiBaseException rolls the context back and is rethrown, and
 * a finally block closes the context on every path. Storing also passes the changed entry to the
 * LandscapeDirectory service.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeAdministration;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.LandscapeUtil;
import emds.epi.decl.server.landscape.data.EntryTypes;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.landscape.data.LandscapeInfo;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Holds no fields; each call looks its services up again in the ServiceRegistry.
 */
public class LandscapeAdministrationImpl implements LandscapeAdministration {

    /**
     * Loads the node configuration for this service. Nothing needs to be
     * configured here.
     * @param element	  The node set-up information.
     * @throws Exception
     */
    public void loadConfiguration(ConfigurationElement element) throws Exception {

    }

    public void releaseService() {
        // nothing here - yet
    }

    /**
     * Builds the info for a single entry from the reference alone, which must be in QName string
     * form such as "{namespace}local"; the scenario id is taken from the parsed reference.
     */
    public LandscapeInfo getLandcapeInfoForEntry(String reference)
            throws EpiBaseException {
        // Runs before the context is opened, so a refused permission leaves nothing to roll back
        // or close.
        SecurityContext.checkUserPermission("LandscapeView");
        
        RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor",true);
        LandscapeInfo result=null;
        try {
           Reference<EnvironmentEntry> referenceEntry =  ReferenceFactory.createReferenceFromQName(QName.valueOf(reference),
                EnvironmentEntry.class);
           PersistenceService persistenceService =
                  ServiceRegistry.getServiceInstance("PersistenceService",
                                                                         PersistenceService.class);
           // The reader is picked by the scenario id that the reference itself carries.
           ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(referenceEntry.getProcessScenarioID());
           
          EnvironmentEntry environmentEntry = scenarioReader.load(referenceEntry);
          // A missing entry raises TechnicalException instead of yielding a null result.
          if (environmentEntry == null) {
              throw new TechnicalException("The required entry " + reference +
                                           " is not available", false);
          }
          // The original flag passed last turns false once storeLandscapeData has saved the entry.
          result = new LandscapeInfo(BaseNodeData.getNodeId(), 
                                         new ScenarioIdentifier(referenceEntry.getProcessScenarioID()),
                                         referenceEntry.getQualifiedName().toString(), 
                                         environmentEntry.getName(),
                                         environmentEntry.getDescription(), 
                                         environmentEntry.getEntryTypeName(),
                                         environmentEntry.isOriginal());
          
           // Commit comes before return; the finally block still closes the context afterwards.
           contextHandler.commit();
           return result;
        }catch (EpiBaseException e) {
            // Only EpiBaseException leads to rollback; a runtime exception goes straight to close
            // in the finally block without it.
            contextHandler.rollback();
            throw e;
        }finally {
            contextHandler.close();
        }
    }

    /**
     * Builds one info per environment entry in the scenario, loading each entry in turn; if the
     * reader reports no elements, an empty list is returned.
     */
    public List<LandscapeInfo> getLandcapeInfo(ScenarioIdentifier scenarioID)
        throws EpiBaseException {
        SecurityContext.checkUserPermission("LandscapeView");
        
        RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor",true);
        
        try {
           PersistenceService persistenceService =
                  ServiceRegistry.getServiceInstance("PersistenceService",
                                                                         PersistenceService.class);
           ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioID.getScenario());
           List<LandscapeInfo> landscapeInfos = new ArrayList<LandscapeInfo>();
           List<Reference<EnvironmentEntry>> environmentEntries = scenarioReader.getElements(EnvironmentEntry.class);
           EnvironmentEntry environmentEntry;
           for (Reference<EnvironmentEntry> referenceEntry:environmentEntries) {
               environmentEntry = scenarioReader.load(referenceEntry);
               // Uses the scenarioID passed in, whereas the single-entry lookup takes the id from
               // the reference.
               landscapeInfos.add(new LandscapeInfo(BaseNodeData.getNodeId(), 
                                                 scenarioID,
                                                 referenceEntry.getQualifiedName().toString(), 
                                                 environmentEntry.getName(),
                                                 environmentEntry.getDescription(), 
                                                environmentEntry.getEntryTypeName(),
                                               environmentEntry.isOriginal()));
           }
           contextHandler.commit();
           return landscapeInfos;
        }catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        }finally {
            contextHandler.close();
        }
    }

    /**
     * Returns one entry's property values; the reader comes from scenarioID and the entry from
     * reference, and the entry must exist or a TechnicalException is thrown.
     */
    public List<LandscapeEntryValue> getLandscapeData(ScenarioIdentifier scenarioID,
                                                      String reference) throws EpiBaseException {
        SecurityContext.checkUserPermission("LandscapeView");
        
        RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor",true);
        try {
           PersistenceService persistenceService =
                  ServiceRegistry.getServiceInstance("PersistenceService",
                                                                         PersistenceService.class);
           ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioID.getScenario());
           Reference<EnvironmentEntry> refEntry =  ReferenceFactory.createReferenceFromQName(QName.valueOf(reference),
                   EnvironmentEntry.class);
           List<LandscapeEntryValue> result=null;
           EnvironmentEntry environmentEntry = scenarioReader.load(refEntry);
           if (environmentEntry == null) {
               throw new TechnicalException("The required entry " + reference +
                                            " is not available", false);
           }
           // Both flags must be set; only then is the entry handed to
           // LandscapeDirectoryImpl.onOverwriteWithSource before its properties are read.
           if (environmentEntry.isUseRuntimeLink() && environmentEntry.isImported()) {
               LandscapeDirectoryImpl.onOverwriteWithSource(environmentEntry);
           }
           result = environmentEntry.getProperties();
           contextHandler.commit();
           return result;
        }catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }

    /**
     * Returns null rather than a list and, unlike the other queries, checks no permission and
     * opens no context.
     */
    @Override
    public List<EntryTypes> getEnvEntryTypes() throws EpiBaseException {
        // TODO - get this information from somewhere
        return null;
    }

    /**
     * Replaces the properties of one entry, stores it, hands it to the LandscapeDirectory service
     * and commits; an EpiBaseException at any of these steps rolls the context back.
     */
    @Override
    public void storeLandscapeData(ScenarioIdentifier scenarioID,
                                   String reference,
                                   List<LandscapeEntryValue> data) throws EpiBaseException {
        // Needs LandscapeUpdate, while the read and test methods need LandscapeView.
        SecurityContext.checkUserPermission("LandscapeUpdate");
        RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor",true);
        try {
            PersistenceService persistenceService =
                ServiceRegistry.getServiceInstance("PersistenceService",
                                                                       PersistenceService.class);
            LandscapeDirectory landscapeDirectory =
                ServiceRegistry.getServiceInstance("LandscapeDirectory",
                                                                       LandscapeDirectory.class);

            ProcessScenarioReader scenarioReader =persistenceService.getProcessScenarioReader(scenarioID.getScenario());
            //we only want to overwrite the latest version...
            Reference<EnvironmentEntry> refEntry =  ReferenceFactory.createReferenceFromQName(QName.valueOf(reference),
                    EnvironmentEntry.class);
            // Must stay ahead of load, so the entry being overwritten is read only after its
            // reference has been invalidated.
            scenarioReader.invalidate(refEntry);
            EnvironmentEntry environmentEntry = scenarioReader.load(refEntry);
            // Here a missing entry raises ConfigurationException, not the TechnicalException used
            // by the read methods.
            if (environmentEntry == null) {
                throw new ConfigurationException("Environment entry " + reference +
                                                 " not found");
            }
            environmentEntry.setProperties(data);
            // Clears the original flag that the info methods report for this entry.
            environmentEntry.setOriginal(false);
            
            PersistenceProvider<EnvironmentEntry> persistenceProvider =
                persistenceService.getPersistenceProvider(EnvironmentEntry.class);
            // Stored under the entry's own scenario id rather than scenarioID, with null for the
            // last argument.
            persistenceProvider.storeScenarioElement(environmentEntry.getProcessScenarioID(),
                                                     environmentEntry, null);
            // Runs after the store, so the directory receives the entry with its new properties
            // and the original flag already cleared.
            landscapeDirectory.overwriteEnvironmentEntry(environmentEntry);
            contextHandler.commit();
        } catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }

    /**
     * Loads one entry and runs LandscapeUtil.testEntry on it; the context is never committed, and
     * only an EpiBaseException triggers rollback before close.
     */
    @Override
    public void testEntry(ScenarioIdentifier scenarioID,
                          String reference) throws EpiBaseException {
        SecurityContext.checkUserPermission("LandscapeView");
        
        RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor",true);
        try {
           PersistenceService persistenceService =
                  ServiceRegistry.getServiceInstance("PersistenceService",
                                                                         PersistenceService.class);
           ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioID.getScenario());
           Reference<EnvironmentEntry> refEntry =  ReferenceFactory.createReferenceFromQName(QName.valueOf(reference),
                    EnvironmentEntry.class);
           EnvironmentEntry environmentEntry = scenarioReader.load(refEntry);
           // and now we test the entry...
           LandscapeUtil.testEntry(environmentEntry);
        }catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }
    
    /**
     * Tests proposed values without storing them. A new instance of the loaded entry's class gets
     * the entry's state through copyState and then data as its properties, and only that instance
     * is tested. The context is closed without commit.
     */
    public void testLandscapeData(ScenarioIdentifier scenarioID,
                                  String origReference,
                                  List<LandscapeEntryValue> data) throws EpiBaseException {
        SecurityContext.checkUserPermission("LandscapeView");
        
        RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor",true);
        try {
           PersistenceService persistenceService =
                  ServiceRegistry.getServiceInstance("PersistenceService",
                                                                         PersistenceService.class);
           ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioID.getScenario());
           Reference<EnvironmentEntry> refEntry =  ReferenceFactory.createReferenceFromQName(QName.valueOf(origReference),
                    EnvironmentEntry.class);
           EnvironmentEntry environmentEntry = scenarioReader.load(refEntry);
           // now we can create an instance of the corresponding landscape instance.
           // we do this by using reflection on the class of the loaded entry,
           // which must offer a (String, long) constructor.
           EnvironmentEntry eeUnderTest;
           try {
               // The runtime subclass is used, so every entry type reaching this path needs a
               // public (String, long) constructor; getConstructor finds public constructors only.
               Class<? extends EnvironmentEntry> classToLoad = environmentEntry.getClass();
               Constructor<? extends EnvironmentEntry> constructor = classToLoad.getConstructor(new Class[]{String.class,
                                                                                            Long.TYPE});
            
               // An Integer is passed for the long parameter; reflection widens it to long, so the
               // call matches the constructor.
               eeUnderTest = constructor.newInstance(new Object[]{"X", new Integer(0)});
               // Runs before setProperties below, so the values from data are the last ones
               // applied to the test instance.
               environmentEntry.copyState(eeUnderTest);
            }catch(Throwable t) {
                // Any failure here, including a missing constructor or a null loaded entry whose
                // getClass call throws, is wrapped in a TechnicalException that keeps the cause.
                throw new TechnicalException("Could not intialize environment entry for testing" , t, false);
            }
           // and now we set the properties for testing...
           eeUnderTest.setProperties(data);
           // and now we test the entry...
           LandscapeUtil.testEntry(eeUnderTest);
        }catch (EpiBaseException e) {
            contextHandler.rollback();
            throw e;
        } finally {
            contextHandler.close();
        }
    }
}
