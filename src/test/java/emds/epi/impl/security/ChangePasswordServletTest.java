/*
 * Drives the password-change servlet with proxy request and response objects and checks both the
 * redirect it picks and what the security service accepts afterwards. The post helper fills the
 * request parameters and captures the redirect target. The single test then posts three times
 * against one user, in an order where the two refused posts must leave the stored password
 * unchanged before the valid one replaces it.
 */
package emds.epi.impl.security;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.security.SecurityContext;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class ChangePasswordServletTest {

    /**
     * Releases the security context after each test, so a principal assigned in one test does not
     * carry into the next.
     */
    @After
    public void release() {
        SecurityContext.release();
    }

    /**
     * @return where the servlet redirects a POST with these parameters
     */
    private static String post(String user, String password, String newPassword) throws Exception {
        // Request parameters by name, read back through the request proxy; the scenario is always
        // RUNTIME.
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("user", user);
        parameters.put("scenarioid", "RUNTIME");
        parameters.put("password", password);
        parameters.put("newpassword", newPassword);
        // A one-element array, because the response lambda can only capture an effectively final
        // variable but must still hand the redirect back.
        final String[] redirect = new String[1];
        // Any method called on this proxy is answered by looking up its first argument in the
        // parameter map, so it stands in for getParameter(name).
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> parameters.get(args[0]));
        // Any method called on this proxy stores its first argument, cast to String, as the
        // redirect target; if several calls are made, the last one wins.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> redirect[0] = (String) args[0]);
        new ChangePasswordServlet().onProcess(HTTP_OPERATION.HTTP_POST, request, response);
        // Null when the servlet made no call on the response.
        return redirect[0];
    }

    @Test
    public void changesAStrongPasswordAfterCheckingTheOldOne() throws Exception {
        NamedReference<Credential> user = createUser("changer", "Changer#1");
        // A weak new password is refused even though the old password is right.
        assertEquals(ChangePasswordServlet.URL_RESPONSE_ERR, post("changer", "Changer#1", "weakpassword"));
        // A wrong old password is refused even though the new password is strong.
        assertEquals(ChangePasswordServlet.URL_RESPONSE_ERR, post("changer", "wrong", "Better#22"));
        assertEquals(ChangePasswordServlet.URL_RESPONSE_SUC, post("changer", "Changer#1", "Better#22"));
        assertNotNull(security().authenticateUser(user, AuthenticationType.PASSWORD, "Better#22", false));
        // The old password must now be refused; the AssertionError from fail() is not an
        // OrchestraSecurityException, so it is not swallowed by the catch.
        try {
            security().authenticateUser(user, AuthenticationType.PASSWORD, "Changer#1", false);
            fail();
        } catch (OrchestraSecurityException e) {
            // the old password is gone
        }
    }
}
