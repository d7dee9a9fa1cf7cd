package emds.epi.decl.modell;

import emds.epi.decl.modell.process.ProcessModell;

import java.util.List;

/**
 * A deployed process scenario.
 */
public interface ProcessScenario {

    String getUnqiueID();

    String getName();

    List<ProcessModell> getProcessModells();
}
