/*
 * Stores each EventInfoRecord as a Java-serialized file named by its identifier in a configured
 * directory. saveEventRecord writes a .tmp file and renames it to .evt, either at once for
 * enforced records or when the current RuntimeContext commits; a rollback deletes both files.
 * deleteEventRecord removes the .evt file, and loadAll deserializes every .evt file into a
 * collection. loadConfiguration must run first, because every other method uses the directory it
 * sets.
 */
package emds.epi.impl.event;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

public class FileEventPersistence implements EventPersistence, ConfigurableObject
{

    static final String ATTRIBUTE_PATH = "path";

    static final String FILE_ENDING_TMP = ".tmp";

    static final String FILE_ENDING_OK = ".evt";

    private File eventDirectory;

    @Override
    public void saveEventRecord(EventInfoRecord eventInfoRecord, boolean isEnforced)
    {
        // The identifier is the file name, so it must be set before saving; a later save of the
        // same record overwrites both files.
        final File output = new File(eventDirectory, eventInfoRecord.getIdentifier() + FILE_ENDING_TMP);
        final File rename = new File(eventDirectory, eventInfoRecord.getIdentifier() + FILE_ENDING_OK);
        FileOutputStream fOut = null;
        ObjectOutputStream oOut = null;
        try
        {
            fOut = new FileOutputStream(output);
            oOut = new ObjectOutputStream(fOut);
            oOut.writeObject(eventInfoRecord);
            oOut.close();
        }
        catch (IOException e)
        {
            // The error is logged and the partial file is removed; no rename takes place.
            LogHelper.logError("Failed to persist event record. Currently event persistence is disabled", e);
            // On a write failure the error is logged and the partial .tmp file removed; the caller
            // gets no exception.
            ResourceHelper.close(fOut);
            if (output.exists()) output.delete();
            return;
        }
        finally
        {
            ResourceHelper.close(fOut);
        }
        if (isEnforced)
        {
            // File.renameTo may not replace an existing file, so the older .evt is deleted first.
            if (rename.exists()) rename.delete();
            output.renameTo(rename);
        }
        else
        {
            // The rename waits for the caller's transaction, so a .evt file exists only for
            // committed publishes.
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                @Override
                public void commit() throws EpiBaseException
                {
                    if (rename.exists()) rename.delete();
                    output.renameTo(rename);
                }

                @Override
                public void rollback()
                {
                    // Rollback removes the .tmp file and any .evt file with the same identifier.
                    if (rename.exists()) rename.delete();
                    if (output.exists()) output.delete();
                }
            });
        }
    }

    @Override
    public void deleteEventRecord(EventInfoRecord eventInfoRecord)
    {
        // Only the .evt file is removed; a .tmp file from an uncommitted save is left alone.
        File rename = new File(eventDirectory, eventInfoRecord.getIdentifier() + FILE_ENDING_OK);
        if (rename.exists()) rename.delete();
    }

    private EventInfoRecord loadEventRecord(File eventFile) throws EpiBaseException
    {
        FileInputStream fIn = null;
        ObjectInputStream oIn = null;
        try
        {
            fIn = new FileInputStream(eventFile);
            oIn = new ObjectInputStream(fIn);
            return (EventInfoRecord) oIn.readObject();
        }
        catch (Exception e)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Failed to load event record from file.\n");
            builder.append("File: ");
            builder.append(eventFile.getAbsolutePath());
            builder.append("\n");
            builder.append("Exception: " + e.getMessage());
            builder.append("\n");
            LogHelper.logError(builder.toString(), e);
            // The exception propagates out of loadAll, so the files after an unreadable one are
            // not loaded.
            throw new TechnicalException(builder.toString(), e, false);
        }
        finally
        {
            ResourceHelper.close(oIn);
            ResourceHelper.close(fIn);
        }
    }

    @Override
    public void loadAll(Collection<EventInfoRecord> initData) throws EpiBaseException
    {
        // listFiles gives no guaranteed order, so reloaded records are not ordered by time.
        File[] content = this.eventDirectory.listFiles();

        for (File entry : content)
        {
            // Leftover .tmp files are skipped.
            if (!entry.getName().endsWith(FILE_ENDING_OK))
                continue;

            initData.add(this.loadEventRecord(entry));
        }
    }

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        if (!configurationElement.hasAttribute(ATTRIBUTE_PATH))
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.no_filepath_set_for_event_persistence"));

        this.eventDirectory = new File(configurationElement.getAttribute(ATTRIBUTE_PATH));

        // Missing directories are created; an existing path that is not a directory is rejected.
        if (!this.eventDirectory.exists())
            this.eventDirectory.mkdirs();

        else if (!this.eventDirectory.isDirectory())
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.path_for_event_persistence_is_not_a_directory"));
    }
}
