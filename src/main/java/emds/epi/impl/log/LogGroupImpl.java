/*
 * Serves one configured group of log directories. loadConfiguration reads the group name and its
 * directory children, and keeps each directory by id when it is an existing absolute directory.
 * getLogFiles lists the regular files in every directory that pass that directory's name filter.
 * getLogFileContent reads one of them back as text. The file is located by the directory id and
 * file name carried in a LogFile, and it is read only when it sits directly inside that directory
 * and passes the same filter used for listing.
 */
package emds.epi.impl.log;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogFileData;
import emds.epi.decl.server.log.data.LogGroup;
import emds.util.LocalizedStringRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * LogGroup instance
 */
public class LogGroupImpl implements ConfigurableObject {

    private static Logger logger = Logger.getLogger("emds.runtime");

    final static String ELEMENT_DIRECTORY = "directory";

    final static String ATTRIBUTE_PATH = "path";

    final static String ATTRIBUTE_NAME = "name";

    final static String ATTRIBUTE_ID = "id";

    final static String ATTRIBUTE_FILTER = "filter";

    private String name;

    /**
     * to avoid Path traversal security check directory instances will hold log files.
     */
    private Map<String, LogDirectory> directories = new HashMap<String, LogDirectory>();

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;

    }

    /**
     * @return name
     */
    public String getName() {
        return this.name;

    }

    /**
     * Log directory with an optional file name filter
     *
     */
    private class LogDirectory implements FileFilter {

        String id;

        File directory;

        /**
         * Null when no filter was configured, in which case accept lets every name through.
         */
        Pattern filter;

        public LogDirectory(String id, File directory, String regfilter) {
            this.id = id;
            this.directory = directory;
            // A null or empty filter string leaves filter null, rather than compiling a pattern
            // that would match only an empty name.
            if ((regfilter != null) && (regfilter.length() > 0)) {
                this.filter = Pattern.compile(regfilter);
            }
        }

        public String getId() {
            return this.id;
        }

        public File getDirectory() {
            return this.directory;
        }

        private boolean isChildFile(File entry) {
            // A name containing ".." is refused outright. Otherwise the joined file must have
            // exactly this directory as its parent, so a name such as "sub/x.log" resolves to
            // parent "sub" and is refused.
            if (entry.getName().contains("..")) {
                return false;
            }
            return this.directory.equals(entry.getParentFile());
        }

        @Override
        public boolean accept(File pathname) {
            if (this.filter == null) {
                return true;
            }
            // matches() requires the whole name to fit: with filter ".*\.log", "app.log" passes
            // and "app.log.1" does not.
            return this.filter.matcher(pathname.getName()).matches();
        }
    }

    public void loadConfiguration(ConfigurationElement element) throws Exception {
        this.name = element.getAttribute(ATTRIBUTE_NAME);

        // load directories
        for (ConfigurationElement elemDirectory : element.getChildElements(ELEMENT_DIRECTORY)) {
            // The path attribute is used as given; addLogDirectory drops it if it is relative.
            File directory = new File(elemDirectory.getAttribute(ATTRIBUTE_PATH));
            this.addLogDirectory(elemDirectory.getAttribute(ATTRIBUTE_ID), directory,
                    elemDirectory.getAttribute(ATTRIBUTE_FILTER));
        }
        logger.info(this.directories.toString() );
    }

    /**
     * @param id
     * @param directory
     * @param filter
     */
    public void addLogDirectory(String id, File directory, String filter) {
        // Directories that are relative, missing or not directories at load time are skipped
        // silently, so the group just lacks them.
        if (directory.isAbsolute() && (directory.exists()) && (directory.isDirectory())) {
            // A later entry with the same id replaces the earlier one.
            this.directories.put(id, new LogDirectory(id, directory, filter));
        }
    }


    /**
     * @return <code>LogGroup</code> data object
     */
    public LogGroup getGroupObject(String nodeID) {
        LogGroup group = new LogGroup();
        group.setGroupName(this.name);
        group.setNodeID(nodeID);
        return group;
    }

    /**
     * Returns all file entry from directories.
     *
     * @return list of <code>LogFile</code> data objects
     */
    public List<LogFile> getLogFiles(String nodeID) {

        List<LogFile> arLogFileData = new ArrayList<LogFile>();
        for (LogDirectory logDirectory : this.directories.values()) {

            File[] arFiles = logDirectory.getDirectory().listFiles(logDirectory);
            DecimalFormat myDoubleFormat = new DecimalFormat("####0.00");
            DateFormat format = new SimpleDateFormat("HH:mm:ss ' 'dd.MM.yyyy");

            for (int i = 0; i < arFiles.length; i++) {
                // Subdirectories that match the filter are left out; only regular files are
                // listed.
                if (arFiles[i].isFile()) {
                    LogFile theFile = new LogFile();
                    theFile.setDirectory(logDirectory.getId());
                    theFile.setName(arFiles[i].getName());
                    // Size is the byte count divided by 1000 and shown with two decimals in the
                    // default locale, e.g. 1500 bytes gives "1.50 KB".
                    theFile.setSize(myDoubleFormat.format((float) arFiles[i].length() / 1000) + " KB");
                    // Shows the time first, then day.month.year, with the quoted space between
                    // them.
                    theFile.setModified(format.format(arFiles[i].lastModified()));
                    theFile.setGroup(getName());
                    theFile.setNodeID(nodeID);
                    arLogFileData.add(theFile);
                }
            }
        }

        return arLogFileData;
    }

    /**
     * Reads the content of a log file inside one of the configured directories.
     *
     * @param logFile
     * @return the file content
     * @throws TechnicalException
     */
    public LogFileData getLogFileContent(LogFile logFile) throws TechnicalException {
        try {
            // An unknown directory id is rejected before any path is built from the request.
            if (!this.directories.containsKey(logFile.getDirectory())) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_file_data"),
                        false);
            }

            LogDirectory directory = this.directories.get(logFile.getDirectory());
            File inputFile = new File(directory.getDirectory(), logFile.getName());
            // Both checks run on the joined path, so a name that the filter hides from getLogFiles
            // cannot be read here either.
            if (!directory.isChildFile(inputFile) || !directory.accept(inputFile)) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.couldn't_load_logfile"), false);
            }
            // Checked after the containment checks, so a refused name gets the same message
            // whether or not it exists.
            if (!inputFile.exists()) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.couldn't_load_logfile"), false);
            }

            // read
            FileInputStream dataIn = new FileInputStream(inputFile);
            try {
            // The reader decodes with the platform default charset.
            InputStreamReader reader = new InputStreamReader(dataIn);
            StringWriter stringOut = new StringWriter();
            int length;
            char[] arData = new char[1024];
            // Reads in 1024-char chunks until end of stream, so the whole file ends up in memory
            // as one string.
            while ((length = reader.read(arData)) != -1) {
                stringOut.write(arData, 0, length);
            }

            LogFileData logFileData = new LogFileData();

            stringOut.close();
            dataIn.close();
            logFileData.setData(stringOut.toString());

            return logFileData;
            } finally {
                // The finally block closes the stream on every path, including when reading
                // throws.
                dataIn.close();
            }
        } catch (Exception e) {
            // Any failure in the steps above is rethrown as a TechnicalException that wraps the
            // caught exception.
            throw new TechnicalException(e, false);
        }
    }
}
