/*
 * Thrown by certificate checks; because it is a CertificateException, it can leave a trust
 * manager's client check and fail the handshake.
 */
package emds.util.ssl;

import java.security.cert.CertificateException;

/**
 * A certificate did not pass a {@link CertificateCheck}.
 */
public class CertificateCheckException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public CertificateCheckException(String message) {
        super(message);
    }

    public CertificateCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
