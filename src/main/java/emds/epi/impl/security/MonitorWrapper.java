/*
 * Converts the security model (Role, SecGroup, Credential, Authentication subtypes,
 * UserStateRecord) to and from the monitor data objects. Going out, references collapse to alias
 * strings and certificates become descriptive text. Coming in, name strings become NamedReferences
 * in the data's scenario. Uploaded key material is parsed first, so invalid X.509, PKCS#12 or SSH
 * data raises an exception before anything is built. Every helper is a stateless static;
 * wrapCredential combines the role, group, type and auth-method helpers.
 */
package emds.epi.impl.security;

import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.CertificateAuthentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SSHCertificateAuthentication;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.modell.security.UserStateRecord;
import emds.epi.decl.server.security.monitor.data.AuthenticationData;
import emds.epi.decl.server.security.monitor.data.CertificateData;
import emds.epi.decl.server.security.monitor.data.CredentialData;
import emds.epi.decl.server.security.monitor.data.GroupData;
import emds.epi.decl.server.security.monitor.data.PKCS12Data;
import emds.epi.decl.server.security.monitor.data.PasswordData;
import emds.epi.decl.server.security.monitor.data.RoleData;
import emds.epi.decl.server.security.monitor.data.SSHCertificateData;
import emds.epi.decl.server.security.monitor.data.UserState;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonitorWrapper {
    /**
     * Keeps only each role reference's alias, in the set's iteration order.
     */
    static List<String> wrapRole(Set<NamedReference<Role>> toWrap) {
        List<String> result = new ArrayList<>();
        for (NamedReference<?> ref : toWrap) {
            result.add(ref.getAlias());
        }
        return result;
    }

    static List<Role> wrapRoles(List<RoleData> toWrap) {
        List<Role> result = new ArrayList<>();
        for (RoleData role : toWrap) {
            result.add(wrapRole(role));
        }
        return result;
    }

    static Role wrapRole(RoleData toWrap) {
        // The data identifier is passed to the constructor and also used as the name; the numeric
        // argument is -1 for every converted role.
        Role role = new Role(toWrap.getScenario().getScenario(), -1, toWrap.getIdentifier());
        role.setName(toWrap.getIdentifier());
        role.setDescription(toWrap.getDescription());
        return role;
    }

    public static RoleData wrapRole(Role toWrap) {
        RoleData role = new RoleData();
        role.setDescription(toWrap.getDescription());
        role.setScenario( BaseNodeData.createScenarioIdentifier(toWrap.getProcessScenarioID()));
        // The alternate ID becomes the identifier, the counterpart of the constructor argument
        // used in wrapRole(RoleData).
        role.setIdentifier(toWrap.getAlternateID());
        return role;
    }

    public static SecGroup wrapGroup(GroupData toWrap) {
        // Only scenario, identifier and description are read from the data; no roles are copied
        // onto the group.
        SecGroup role = new SecGroup(toWrap.getScenario().getScenario(), -1, toWrap.getIdentifier());
        role.setDescription(toWrap.getDescription());
        return role;
    }

    static GroupData wrapGroup(SecGroup toWrap) {
        GroupData group = new GroupData();
        group.setDescription(toWrap.getDescription());
        // The group's role references become alias strings through the Set overload of wrapRole.
        group.setRoles(wrapRole(toWrap.getRoles()));
        group.setScenario(BaseNodeData.createScenarioIdentifier(toWrap.getProcessScenarioID()));
        group.setIdentifier(toWrap.getAlternateID());
        return group;
    }

    static List<SecGroup> wrapGroupData(List<GroupData> toWrap) {
        List<SecGroup> result = new ArrayList<>();
        for (GroupData role : toWrap) {
            result.add(wrapGroup(role));
        }
        return result;
    }

    static List<String> wrapGroup(Set<NamedReference<SecGroup>> toWrap) {
        List<String> result = new ArrayList<>();
        for (NamedReference<?> ref : toWrap) {
            result.add(ref.getAlias());
        }
        return result;
    }

    static List<String> wrapAuthMethod(Set<Authentication> toWrap) {
        List<String> result = new ArrayList<>();
        // A null set gives an empty list, so callers can always iterate.
        if (toWrap == null) {
            return result;
        }
        for (Authentication ref : toWrap) {
            // One entry per auth method; two methods of the same type produce the same string
            // twice.
            result.add(ref.getAuthType());
        }
        return result;
    }

    static AuthenticationData wrapAuthentication(ScenarioIdentifier scenarioIdentifier, NamedReference<Credential> user,
                                                  Authentication auth) {
        AuthenticationData authData = new AuthenticationData();
        authData.setAuthenticationType(auth.getAuthType());
        authData.setScenario(scenarioIdentifier);
        authData.setUserIdentifier(user.getAlias());
        // Only user name and LDAP flag go out; the password is not copied into the monitor data.
        if (auth instanceof PasswordAuthentication) {
            PasswordData pwdData = new PasswordData();
            PasswordAuthentication authPwd = (PasswordAuthentication) auth;
            pwdData.setUserName(authPwd.getUserName());
            pwdData.setUseLDAP(authPwd.isUseLDAP());
            authData.setPasswordData(pwdData);
        } else if (auth instanceof CertificateAuthentication) {
            CertificateAuthentication authM = (CertificateAuthentication) auth;
            X509Certificate cert = authM.getCertificate();
            CertificateData certData = new CertificateData();
            if (cert != null) {
                certData.setAlgorithm(cert.getSigAlgName());
                certData.setIssuer(cert.getIssuerDN().getName());
                certData.setSubject(cert.getSubjectDN().getName());
                // Dates are rendered with Date.toString, not a configurable format.
                certData.setValidFrom(cert.getNotBefore().toString());
                certData.setValidTo(cert.getNotAfter().toString());
            }
            authData.setCertificateData(certData);
        }
        return authData;
    }

    /**
     * Validation only: the PKCS#12 bytes must load with the store password, and the loaded
     * KeyStore is then discarded. A null password fails inside the try and is reported like a bad
     * keystore.
     */
    private static void checkKeystoreLoad(String storepassword, byte[] data) throws EpiBaseException {
        KeyStore ks = null;
        ByteArrayInputStream bIn = null;
        try {
            ks = KeyStore.getInstance("pkcs12");
            bIn = new ByteArrayInputStream(data);
            ks.load(bIn, storepassword.toCharArray());
            bIn.close();
        } catch (Exception e) {
            throw new TechnicalException(
                    LocalizedStringRepository.get("exception.error_load_of_pkcs#12_key"), e, false);    
        } finally {
            // Also closes the stream when load throws and the explicit close is skipped.
            ResourceHelper.close(bIn);
        }
    }

    static List<Authentication> wrapAuthenticationData(List<AuthenticationData> authList)
            throws EpiBaseException {
        // A null list gives null, unlike wrapAuthMethod, which returns an empty list.
        if (authList == null) {
            return null;
        }
        List<Authentication> result = new ArrayList<>();
        for (AuthenticationData auth : authList) {
            // Null entries are skipped, so the result can be shorter than the input.
            if (auth == null) {
                continue;
            }
            // The kinds are tested in a fixed order: certificate, password, PKCS#12, SSH. Only the
            // first one present is used, and an entry with none contributes nothing.
            if (auth.getCertificateData() != null) {
                CertificateAuthentication certAuth = new CertificateAuthentication();
                CertificateData source = auth.getCertificateData();
                X509Certificate c = null;
                CertificateFactory cf = null;
                try {
                    cf = CertificateFactory.getInstance("X.509");
                    c = (X509Certificate) cf
                        .generateCertificate(new ByteArrayInputStream(source.getCertData()));
                } catch (CertificateException e) {
                    // The parse error is replaced by a localized ConfigurationException that does
                    // not carry the original cause.
                    throw new ConfigurationException(LocalizedStringRepository
                            .get("exception.failed_to_parse_x.509_certificate"));
                }
                
                certAuth.setCertificate(c);
                result.add(certAuth);
            } else if (auth.getPasswordData() != null) {
                PasswordData source = auth.getPasswordData();
                PasswordAuthentication pwdAuth = new PasswordAuthentication();
                pwdAuth.setUserName(source.getUserName());
                pwdAuth.setPassword(source.getPassword());
                pwdAuth.setUseLDAP(source.isUseLDAP());
                result.add(pwdAuth);
            } else if (auth.getPkcs12Data() != null) {
                PKCS12Authentication pkcs12Auth = new PKCS12Authentication();
                PKCS12Data source = auth.getPkcs12Data();
                // The store password is checked in the form it arrived in. Both passwords are then
                // stored as the value that TwoWayPassword.getEncryptedPassword returns.
                checkKeystoreLoad(source.getPasswordStore(), source.getCertData());
                pkcs12Auth.setCertificateData(source.getCertData());
                pkcs12Auth.setPasswordKey(
                        TwoWayPassword.createFromData(source.getPasswordKey()).getEncryptedPassword());
                pkcs12Auth.setPasswordStore(
                        TwoWayPassword.createFromData(source.getPasswordStore()).getEncryptedPassword());
                
                result.add(pkcs12Auth);
            } else if (auth.getSshCertificateData() != null) {
                SSHCertificateData source = auth.getSshCertificateData();
                SSHCertificateAuthentication sshAuth = new SSHCertificateAuthentication();
                try {
                    // Parsing and converting to a key pair proves that the password opens the key;
                    // the key pair itself is discarded.
                    SshPrivateKeyFile file = SshPrivateKeyFileFactory.parse(source.getCertificateData());
                    file.toKeyPair(source.getPassword());
                } catch (Exception e) {
                    throw new ConfigurationException(LocalizedStringRepository
                            .get("exception.failed_to_parse_ssh_certificate"));                
                }
                // The raw key data is kept as supplied; only the password goes through
                // TwoWayPassword.
                sshAuth.setCertificate(source.getCertificateData());
                sshAuth.setPassword(TwoWayPassword.createFromData(source.getPassword()).getEncryptedPassword());
                result.add(sshAuth);
            }
        }
        return result;
    }

    static Set<String> wrapMonitorRoles(Set<NamedReference<Role>> roles) {
        Set<String> result = new HashSet<>();
        for (NamedReference<Role> role : roles) {
            result.add(role.getAlias());
        }
        return result;
    }

    static String decodeCredentialType(int type) {
        // Out-of-range ordinals fall back to CLIENT_LOGIN; for example -1 or 99 both give
        // CLIENT_LOGIN's name.
        if (type >= 0 && type < CredentialType.values().length) {
            return CredentialType.values()[type].toString();
        }
        return CredentialType.CLIENT_LOGIN.toString();
    }

    static int decodeCredentialType(String type) {
        // Null or empty strings give CLIENT_LOGIN's ordinal. Other strings go to
        // Enums.searchValueIgnoreCase with CLIENT_LOGIN as its last argument, and the ordinal is
        // kept because Credential stores the type as an int.
        if (type != null && type.length() > 0) {
            return Enums.searchValueIgnoreCase(type, CredentialType.class, CredentialType.CLIENT_LOGIN)
                    .ordinal();
        }
        return CredentialType.CLIENT_LOGIN.ordinal();
    }

    static CredentialData wrapCredential(Credential cred) {
        CredentialData credData = new CredentialData();
        credData.setName(cred.getName());
        credData.setUniqueIdentifier(cred.getNamedReference().getUniqueName());
        // The node ID comes from BaseNodeData, not from the credential.
        credData.setNodeId(BaseNodeData.getNodeId());
        credData.setScenario(BaseNodeData.createScenarioIdentifier(cred.getProcessScenarioID()));
        credData.setGroups(wrapGroup(cred.getGroups()));
        credData.setRoles(wrapRole(cred.getRoles()));
        credData.setType(decodeCredentialType(cred.getCredentialType()));
        credData.setAuthMethods(wrapAuthMethod(cred.getAuthMethods()));
        credData.setDescription(cred.getDescription());
        return credData;
    }
    
    static UserState wrapUserState(UserStateRecord record) {
        UserState state = new UserState();
        state.setLastLogin(record.getLastLogin());
        state.setLogonTries(record.getLogonTries());
        state.setScenarioID( BaseNodeData.createScenarioIdentifier(record.getScenarioID()) );        
        state.setUserID(record.getUser().getUniqueName());        
        state.setState(record.getState());
        return state;
    }

    static Credential wrapCredential(CredentialData data) {
        // The unique identifier is parsed into a reference only to get the alias the constructor
        // takes.
        NamedReference<Credential> namedRef = ReferenceFactory.createNamedReferenceUniqueName(data.getUniqueIdentifier(), Credential.class);
        Credential cred = new Credential(data.getScenario().getScenario(), -1, namedRef.getAlias());
        cred.setName(data.getName());
        // Role and group names are resolved in the credential's own scenario.
        cred.setRoles(wrapRolesData(data.getScenario().getScenario(), data.getRoles()));
        cred.setGroups(wrapGroupsData(data.getScenario().getScenario(), data.getGroups()));
        cred.setCredentialType(decodeCredentialType(data.getType()));
        // Auth methods are not taken from CredentialData; the credential gets null.
        cred.setAuthMethods(null);
        cred.setDescription(data.getDescription());
        return cred;
    }

    private static Set<NamedReference<SecGroup>> wrapGroupsData(String scenarioID, List<String> groups) {
        Set<NamedReference<SecGroup>> result = new HashSet<>();
        for (String data : groups) {
            // Each name becomes a reference scoped to the given scenario; a null list fails here.
            result.add( new NamedReference<SecGroup>(scenarioID, data));
        }
        return result;
    }

    private static Set<NamedReference<Role>> wrapRolesData(String scenarioID, List<String> roles) {
        Set<NamedReference<Role>> result = new HashSet<>();
        for (String data : roles) {
            result.add( new NamedReference<Role>(scenarioID, data));
        }
        return result;
    }

    public static List<Credential> wrapCredentials(List<CredentialData> loadObjects) {
        List<Credential> result = new ArrayList<>();
        for (CredentialData data : loadObjects) {
            result.add( wrapCredential(data));
        }
        return result;
    }
}
