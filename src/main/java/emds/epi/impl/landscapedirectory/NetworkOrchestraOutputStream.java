/*
 * Buffers appends to a remote OrchestraFile in a local temporary file and sends them as one piece
 * on close, so a reset can discard them before they reach the server. The remote append stream is
 * opened when the instance is created. localTempFile becomes null once the stream is closed or
 * reset, and after that any further close or resetAndClose call does nothing.
 */
package emds.epi.impl.landscapedirectory;

import emds.util.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NetworkOrchestraOutputStream extends OrchestraOutputStream {
    private File localTempFile;
    private OutputStream remoteStream;

    public static NetworkOrchestraOutputStream createInstance(OrchestraFile remoteFile) throws IOException {
        OutputStream appendable = remoteFile.getOutputStreamForAppend();
        File localTempFile = File.createTempFile("orchestra_", "tmp");
        FileOutputStream tempStream = new FileOutputStream(localTempFile);
        return new NetworkOrchestraOutputStream(appendable, localTempFile, tempStream);
    }
    
    private NetworkOrchestraOutputStream(OutputStream remoteStream, File localTempFile, FileOutputStream tempStream) {
        super(tempStream);
        this.localTempFile = localTempFile;
        this.remoteStream = remoteStream;
    }

    @Override
    public void close() throws IOException {
        if (this.localTempFile == null) { return; }
        this.remoteStream.flush();
        try {
            // The temporary stream is closed before the file is read back, so all buffered bytes
            // are on disk when the copy starts.
            this.out.close();
            FileInputStream input = new FileInputStream(this.localTempFile);
            try {
                StreamHelper.copyToStream(input, this.remoteStream);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // The temp file is removed and the remote stream closed whether or not the copy succeeded.
            this.localTempFile.delete();
            this.localTempFile = null;
            this.remoteStream.close();
        }
    }
    
    public void resetAndClose() throws IOException {
        if (this.localTempFile == null) { return; }
        // The remote stream is closed without anything written to it, so none of the buffered
        // bytes reach the remote file.
        this.remoteStream.close();
        super.close();
        this.localTempFile.delete();
        this.localTempFile = null;
    }
}
