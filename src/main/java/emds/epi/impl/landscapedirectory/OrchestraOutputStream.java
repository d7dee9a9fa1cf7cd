package emds.epi.impl.landscapedirectory;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream appending to a file: closed, it keeps what was written; reset and closed, it leaves
 * the file as it was.
 */
public abstract class OrchestraOutputStream extends FilterOutputStream {

    public OrchestraOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }

    /**
     * Takes back what was written and closes the stream.
     */
    public abstract void resetAndClose() throws IOException;
}
