/*
 * Serializable holder for password authentication: a user name, the password as a plain String,
 * and a useLDAP flag.
 */
package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

public class PasswordData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String password;
    /**
     * Reads false until it is set, as any primitive boolean field does.
     */
    private boolean useLDAP;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUseLDAP() {
        return useLDAP;
    }

    public void setUseLDAP(boolean useLDAP) {
        this.useLDAP = useLDAP;
    }
}
