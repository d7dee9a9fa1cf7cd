package emds.util.ssl;

/**
 * The cipher suites an SSL port allows, given as a comma separated list.
 */
public class CertificateCipherCheck {

    private final String[] ciphers;

    public CertificateCipherCheck(String cipherList) {
        ciphers = cipherList.trim().split("\\s*,\\s*");
    }

    public String[] getCiphers() {
        return ciphers.clone();
    }
}
