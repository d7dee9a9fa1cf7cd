package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;

/**
 * Configured under the landscape directory ({@code <support class="..">}): told of each entry
 * installed, changed and released.
 */
public interface LandscapeSupportProvider {

    void initialize() throws Exception;

    void onNewEntry(EnvironmentEntry entry) throws EpiBaseException;

    void onChangeEntry(EnvironmentEntry entry) throws EpiBaseException;

    void onDeleteEntry(EnvironmentEntry entry);

    void release();
}
