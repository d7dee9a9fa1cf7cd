/*
 * Pairs a plain password with its encrypted form, both produced by the default PasswordCrypter:
 * createFromData encrypts plain text, createFromEncryptedData decrypts stored text, and any
 * crypter failure becomes a TechnicalException. Instances are immutable, and equality and hash
 * code use only the plain password.
 */
package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

/**
 * A password kept in plain and in encrypted form, encrypted with the default {@link PasswordCrypter}.
 * Equal to another TwoWayPassword or a String with the same plain password.
 */
public class TwoWayPassword {

    private final String password;
    private final String encryptedPassword;

    private TwoWayPassword(String password, String encryptedPassword) {
        this.password = password;
        this.encryptedPassword = encryptedPassword;
    }

    public static TwoWayPassword createFromData(String password) throws EpiBaseException {
        try {
            return new TwoWayPassword(password, PasswordCrypter.getDefaultCrypter().cryptIt(password));
        } catch (Exception e) {
            throw new TechnicalException("Failed to encrypt password", e, false);
        }
    }

    public static TwoWayPassword createFromEncryptedData(String encryptedPassword) throws EpiBaseException {
        try {
            return new TwoWayPassword(PasswordCrypter.getDefaultCrypter().decryptIt(encryptedPassword), encryptedPassword);
        } catch (Exception e) {
            throw new TechnicalException("Failed to decrypt password", e, false);
        }
    }

    public String getPassword() {
        return password;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TwoWayPassword) {
            return password.equals(((TwoWayPassword) other).password);
        }
        // Any other object is compared with the plain password by String.equals, so a String with
        // the same characters matches and other types do not.
        return password.equals(other);
    }

    @Override
    public int hashCode() {
        // Equal plain passwords give equal hash codes, as this uses the same text that equals
        // compares.
        return password.hashCode();
    }
}
