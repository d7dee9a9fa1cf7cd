/*
 * Serializable holder of a log file's content as one string.
 */
package emds.epi.decl.server.log.data;

import java.io.Serializable;

public class LogFileData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
