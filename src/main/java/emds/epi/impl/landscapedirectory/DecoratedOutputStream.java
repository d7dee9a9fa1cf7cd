/*
 * Adapts a RandomAccessFile to the OutputStream interface, so every write lands at the file's
 * current pointer; closing the stream truncates the file at that pointer and then closes it.
 */
package emds.epi.impl.landscapedirectory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class DecoratedOutputStream extends OutputStream {

    private RandomAccessFile randomAccess;

    public DecoratedOutputStream(RandomAccessFile randomAccess) throws IOException {
        this.randomAccess = randomAccess;
    }

    public void write(int b) throws IOException {
        randomAccess.write(b);
    }

    public void write(byte[] b) throws IOException {
        randomAccess.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        randomAccess.write(b, off, len);
    }

    /**
     * Truncates at the current pointer, so writing 100 bytes from offset 0 over a 300-byte file
     * leaves it 100 bytes long.
     */
    public void close() throws IOException {
        randomAccess.setLength(randomAccess.getFilePointer());
        randomAccess.close();
    }
}
