/*
 * Serializable holder for SSH key material as raw bytes, together with a password string.
 */
package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

public class SSHCertificateData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is kept and returned by reference.
     */
    private byte[] certificateData;
    private String password;

    public byte[] getCertificateData() {
        return certificateData;
    }

    public void setCertificateData(byte[] certificateData) {
        this.certificateData = certificateData;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
