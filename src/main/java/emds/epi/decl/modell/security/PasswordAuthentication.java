/*
 * Keeps a login name and password as a credential's PASSWORD authentication method, holding the
 * password only in its encrypted string form. getPassword and setPassword convert through
 * TwoWayPassword on every call, while the encrypted field can also be read and set directly
 * without any conversion.
 */
package emds.epi.decl.modell.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.security.TwoWayPassword;

/**
 * A login name with a password, kept encrypted as {@link TwoWayPassword} stores it.
 */
public class PasswordAuthentication extends Authentication {

    private static final long serialVersionUID = 1L;

    private String userName;
    private boolean useLDAP;
    private String encryptedPassword;

    @Override
    public String getAuthType() {
        return AuthenticationType.PASSWORD.getName();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isUseLDAP() {
        return useLDAP;
    }

    public void setUseLDAP(boolean useLDAP) {
        this.useLDAP = useLDAP;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * @return the plain password
     */
    public String getPassword() throws EpiBaseException {
        // Decrypts anew on each call; when no password was ever set, the null encrypted value is
        // handed to TwoWayPassword as it is.
        return TwoWayPassword.createFromEncryptedData(encryptedPassword).getPassword();
    }

    /**
     * @param password the plain password, stored encrypted
     */
    public void setPassword(String password) throws EpiBaseException {
        // If TwoWayPassword throws, the assignment never happens and the earlier encrypted value
        // stays in place.
        encryptedPassword = TwoWayPassword.createFromData(password).getEncryptedPassword();
    }
}
