/*
 * Append stream for a local file that can undo its writes: resetAndClose closes the stream and
 * then truncates the file back to the length recorded when the stream was opened.
 */
package emds.epi.impl.landscapedirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LocalOrchestraOutputStream extends OrchestraOutputStream {
    private long initialLength;
    private File file;

    public LocalOrchestraOutputStream(FileOutputStream appendable, long initialLength, File file) {
        super(appendable);
        this.initialLength = initialLength;
        this.file = file;
    }

    public void resetAndClose() throws IOException {
        super.close();
        
        long currentLength = this.file.length();
        // The file is truncated only when it has grown; a file at or below the recorded length is
        // left alone.
        if (currentLength > this.initialLength) {
            RandomAccessFile rafile = new RandomAccessFile(this.file, "rw");
            rafile.setLength(this.initialLength);
            rafile.close();
        }
    }
}
