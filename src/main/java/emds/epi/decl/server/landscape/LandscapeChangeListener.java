package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

/**
 * Told of the changed landscape entries it is interested in.
 */
public interface LandscapeChangeListener {

    boolean isInteresting(Reference<EnvironmentEntry> entry);

    void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) throws EpiBaseException;
}
