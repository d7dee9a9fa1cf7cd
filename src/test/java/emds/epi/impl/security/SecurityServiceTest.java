/*
 * Exercises the security service on the running test server: password login with failure counting
 * and locking, refusal when a credential has no login-state row, lookup by certificate and PKCS#12
 * key pair, and principals built from roles, scenarios, server impersonation and tokens. Users
 * come from SecurityTestUsers. Admin work is preceded by loginAdmin and followed by
 * SecurityContext.release, so the logins after it run without the admin principal. Each test uses
 * its own user names, since all tests share one database.
 */
package emds.epi.impl.security;

import static emds.epi.impl.security.SecurityTestUsers.createUser;
import static emds.epi.impl.security.SecurityTestUsers.loginAdmin;
import static emds.epi.impl.security.SecurityTestUsers.security;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.CertificateAuthentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.server.baseservices.DatabaseMonitorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SecurityServiceTest {

    @After
    public void release() {
        SecurityContext.release();
    }

    /**
     * Expects a password login to be refused with an OrchestraSecurityException; the
     * AssertionError from fail() passes through the catch.
     */
    private static void expectDenied(NamedReference<Credential> ref, String password) throws Exception {
        try {
            security().authenticateUser(ref, AuthenticationType.PASSWORD, password, true);
            fail();
        } catch (OrchestraSecurityException e) {
            // refused
        }
    }

    @Test
    public void passwordLoginCountsFailuresAndLocksAfterTheMaximum() throws Exception {
        NamedReference<Credential> user = createUser("locky", "Locky#1", "LandscapeView");
        SecurityService security = security();
        // Looking up the password credential by scenario RUNTIME and user name yields the
        // reference that createUser returned.
        assertEquals(user, security.findIdentifierByCredential(AuthenticationType.PASSWORD, "RUNTIME", "locky"));
        UserPrincipal principal = security.authenticateUser(user, AuthenticationType.PASSWORD, "Locky#1", true);
        assertEquals("locky", principal.getUserName());
        // Each wrong password raises the stored try count by one, giving 1, 2 and 3.
        for (int tries = 1; tries <= 3; tries++) {
            expectDenied(user, "wrong");
            assertEquals(tries, security.getUserState(user).getLogonTries());
        }
        // After the third failure even the right password is refused, and the user state reads 1.
        expectDenied(user, "Locky#1");
        assertEquals(1, security.getUserState(user).getState());
        loginAdmin();
        // Resetting the state as admin makes the right password work again.
        security.resetUserState(user);
        assertNotNull(security.authenticateUser(user, AuthenticationType.PASSWORD, "Locky#1", false));
    }

    @Test
    public void aCredentialWithoutLoginStateIsRefused() throws Exception {
        NamedReference<Credential> user = createUser("stateless", "Stateless#1");
        loginAdmin();
        // Deletes the login-state row directly, keyed by scenario and user name, leaving the
        // credential itself in place.
        ServiceRegistry.getServiceInstance("DatabaseMonitorService", DatabaseMonitorService.class)
                .executeSQLQuery("delete from ORC_SEC_USER_STATE where OST_IDENTIFIER = 'RUNTIME:stateless'");
        // Drops the admin principal so the login attempt below runs without it.
        SecurityContext.release();
        expectDenied(user, "Stateless#1");
    }

    @Test
    public void certificateAndKeyPairIdentifyTheirCredential() throws Exception {
        KeyStore store = KeyStore.getInstance("pkcs12");
        byte[] p12;
        try (InputStream in = getClass().getResourceAsStream("client.p12")) {
            p12 = in.readAllBytes();
        }
        // Loads the client key store with its store password to take out the certificate.
        store.load(new ByteArrayInputStream(p12), "storepass".toCharArray());
        X509Certificate certificate = (X509Certificate) store.getCertificate("client");
        CertificateAuthentication byCertificate = new CertificateAuthentication();
        byCertificate.setCertificate(certificate);
        PKCS12Authentication keyPair = new PKCS12Authentication();
        keyPair.setCertificateData(p12);
        // The key and store passwords are handed over in encrypted form.
        keyPair.setPasswordKey(TwoWayPassword.createFromData("storepass").getEncryptedPassword());
        keyPair.setPasswordStore(TwoWayPassword.createFromData("storepass").getEncryptedPassword());

        loginAdmin();
        Credential user = new Credential("CERTS", -1, "client");
        user.setName("client");
        security().addCredential(user, Arrays.<Authentication>asList(byCertificate, keyPair), null);
        SecurityContext.release();

        SecurityService security = security();
        NamedReference<Credential> ref = user.getNamedReference();
        // The certificate alone finds the credential in scenario CERTS and authenticates it as
        // "client".
        assertEquals(ref, security.findIdentifierByCredential(AuthenticationType.CLIENT_CERTIFICATE, "CERTS", certificate));
        assertEquals("client", security.authenticateUser(ref, AuthenticationType.CLIENT_CERTIFICATE,
                new Certificate[] {certificate}, false).getUserName());
        // The key pair also maps the certificate to the credential, but authenticating through
        // that type throws a TechnicalException.
        assertEquals(ref, security.findIdentifierByCredential(AuthenticationType.PKCS12_KEYPAIR, "CERTS", certificate));
        try {
            security.authenticateUser(ref, AuthenticationType.PKCS12_KEYPAIR, certificate, false);
            fail();
        } catch (TechnicalException e) {
            // a key pair only maps a certificate to its credential
        }
        // The lookup is scoped by scenario: the same certificate finds nothing in OTHER.
        assertEquals(null, security.findIdentifierByCredential(AuthenticationType.CLIENT_CERTIFICATE, "OTHER", certificate));
    }

    @Test
    public void rolesScenariosServerTrustedAndTokenPrincipals() throws Exception {
        loginAdmin();
        // A RUNTIME group granting SystemEvents.View, so the member gets that role only through
        // the group.
        SecGroup viewers = new SecGroup("RUNTIME", -1, "viewers");
        viewers.getRoles().add(SecurityContext.createRoleRef("RUNTIME", "SystemEvents.View"));
        security().addGroup(viewers);
        // Creates the member with scenario S1 and the role LandscapeView.
        NamedReference<Credential> ref = createUser("member", "Member#1", Arrays.asList("S1"), "LandscapeView");
        loginAdmin();
        Credential member = security().getCredential(ref);
        member.getGroups().add(viewers.getNamedReference());
        // Saves the added group membership, keeping scenario S1.
        security().saveCredentials(member, null, null, Arrays.asList("S1"));
        SecurityContext.release();

        SecurityService security = security();
        UserPrincipal user = security.authenticateUser(ref, AuthenticationType.PASSWORD, "Member#1", false);
        SecurityContext.assignUserPrincipal(user);
        // Both the directly granted role and the role granted through the group must pass.
        SecurityContext.checkUserPermission("LandscapeView");
        SecurityContext.checkUserPermission("SystemEvents.View");
        assertFalse(SecurityContext.hasUserPermission("AdminUser"));
        SecurityContext.checkScenarioPermission("S1");
        // Checks both kinds of refusal in turn; the message passed to fail() names the kind that
        // was wrongly allowed.
        for (String denied : new String[] {"role", "scenario"}) {
            try {
                if (denied.equals("role")) {
                    SecurityContext.checkUserPermission("AdminUser");
                } else {
                    SecurityContext.checkScenarioPermission("S2");
                }
                fail(denied);
            } catch (OrchestraSecurityException e) {
                // refused
            }
        }

        // Impersonating the server allows roles and scenarios the member lacks.
        SecurityContext.assignAndImpersonateServer();
        SecurityContext.checkUserPermission("AdminUser");
        SecurityContext.checkScenarioPermission("S2");

        // The trusted-user principal and the principal found by remote token carry the same roles
        // and user as the logged-in member.
        assertEquals(user.getAllowedRoles(), security.getUserForTrustedUser(ref).getAllowedRoles());
        assertEquals(user.getUserReference(), security.getUserPrincipal(user.getRemoteAuthToken()).getUserReference());
        // A security token resolves to the same principal object once; a second lookup is refused.
        String token = security.getSecurityToken(user);
        assertSame(user, security.getPrincipalFromToken(token));
        try {
            security.getPrincipalFromToken(token);
            fail();
        } catch (OrchestraSecurityException e) {
            // the token holds once
        }
        // After logoff the principal loses even a role it was granted.
        user.logoff(true);
        assertFalse(security.hasUserPermission(user, SecurityContext.createRoleRef("RUNTIME", "LandscapeView"), "t"));
    }
}
