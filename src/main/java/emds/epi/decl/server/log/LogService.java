/*
 * Service that lists log groups, the files of a group, and the content of a file.
 */
package emds.epi.decl.server.log;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogFileData;
import emds.epi.decl.server.log.data.LogGroup;

import java.util.List;

/**
 * Read access to the configured log directories (service "LogService").
 */
public interface LogService extends Service {

    /**
     * The groups are the starting point for getLogFiles.
     */
    List<LogGroup> getLogGroups() throws EpiBaseException;

    List<LogFile> getLogFiles(LogGroup group) throws EpiBaseException;

    /**
     * Returns the file's content as one string.
     */
    LogFileData getLogFileData(LogFile logFile) throws EpiBaseException;
}
