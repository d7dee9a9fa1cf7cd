package emds.epi.decl.modell.security;

import java.util.Arrays;

/**
 * The ways a credential can prove its identity; the name keys the authenticator handler.
 */
public enum AuthenticationType {
    PASSWORD, CLIENT_CERTIFICATE, SSH_CERTIFICATE, PKCS12_KEYPAIR;

    public String getName() {
        return name();
    }

    /**
     * @return the type of that name, null when there is none
     */
    public static AuthenticationType lookup(String name) {
        for (AuthenticationType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public static String getAllNames() {
        return Arrays.toString(values());
    }
}
