/*
 * Declares the administration operations on the landscape entries of deployed scenarios: reading
 * entry information and values, listing entry types, storing changed values, and testing an entry
 * either as stored or with values not yet stored.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.landscape.data.EntryTypes;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.landscape.data.LandscapeInfo;

import java.util.List;

/**
 * Views, changes and tests the landscape entries of the deployed scenarios (permissions
 * LandscapeView and LandscapeUpdate). A reference is the text form {scenario}EnvironmentEntry.n.
 */
public interface LandscapeAdministration extends Service {

    LandscapeInfo getLandcapeInfoForEntry(String reference) throws EpiBaseException;

    List<LandscapeInfo> getLandcapeInfo(ScenarioIdentifier scenarioID) throws EpiBaseException;

    List<LandscapeEntryValue> getLandscapeData(ScenarioIdentifier scenarioID, String reference) throws EpiBaseException;

    List<EntryTypes> getEnvEntryTypes() throws EpiBaseException;

    void storeLandscapeData(ScenarioIdentifier scenarioID, String reference, List<LandscapeEntryValue> data)
            throws EpiBaseException;

    void testEntry(ScenarioIdentifier scenarioID, String reference) throws EpiBaseException;

    /**
     * Takes the same arguments as storeLandscapeData, so a value list can be tested before it is
     * stored.
     */
    void testLandscapeData(ScenarioIdentifier scenarioID, String reference, List<LandscapeEntryValue> data)
            throws EpiBaseException;
}
