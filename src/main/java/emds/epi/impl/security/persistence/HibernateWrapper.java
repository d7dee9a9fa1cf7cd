/*
 * Converts between the security model objects (Role, SecGroup, Credential, UserStateRecord) and
 * the persistence data objects (RoleData, GroupData, CredentialData, HibUserState) that
 * SecurityPersistenceImpl hands to Hibernate. Going toward storage, each object's reference is
 * stored as its unique name, and role and group memberships become plain alias strings. Coming
 * back, the reference is rebuilt from that unique name through ReferenceFactory, and memberships
 * are rebuilt from the owner's scenario plus each alias. Rebuilt model objects are built with -1L
 * as their second constructor argument. Credential types are stored as CredentialType ordinals.
 */
package emds.epi.impl.security.persistence;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.modell.security.UserStateRecord;
import emds.util.Enums;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HibernateWrapper {

    /**
     * Collects the alias of each role reference; the list order follows the set's iteration order,
     * so callers must not rely on it.
     */
    static List<String> wrapRole(Set<NamedReference<Role>> toWrap) {
        List<String> result = new ArrayList<String>();
        for (NamedReference<?> ref : toWrap) {
            result.add(ref.getAlias());
        }
        return result;
    }

    static List<Role> wrapRoles(List<RoleData> toWrap) {
        List<Role> result = new ArrayList<Role>();
        for (RoleData data : toWrap) {
            result.add(HibernateWrapper.wrapRole(data));
        }
        return result;
    }

    /**
     * The stored identifier is a unique name. Parsing it into a reference yields the alias, which
     * is used both as the constructor alias and as the display name.
     */
    static Role wrapRole(RoleData toWrap) {
        NamedReference<?> ref = ReferenceFactory.createNamedReferenceUniqueName(
                toWrap.getIdentifier(),
                ScenarioElement.class);
        Role role = new Role(toWrap.getScenario(), -1L, ref.getAlias());
        role.setName(ref.getAlias());
        role.setDescription(toWrap.getDescription());
        return role;
    }

    /**
     * The identifier written here is the reference's unique name, the same key loadObject and
     * deleteObject pass to Session.get.
     */
    public static RoleData wrapRole(Role toWrap) {
        RoleData role = new RoleData();
        role.setDescription(toWrap.getDescription());
        role.setIdentifier(toWrap.getNamedReference().getUniqueName());
        role.setScenario(toWrap.getProcessScenarioID());
        return role;
    }

    /**
     * Returns null for null input, so loadGroup returns null when no row exists. Role aliases are
     * turned back into references in the group's own scenario.
     */
    public static SecGroup wrapGroup(GroupData toWrap) {
        if (toWrap == null) {
            return null;
        }
        NamedReference<?> ref = ReferenceFactory.createNamedReferenceUniqueName(
                toWrap.getIdentifier(),
                ScenarioElement.class);
        SecGroup role = new SecGroup(toWrap.getScenario(), -1L, ref.getAlias());
        role.setName(ref.getAlias());
        role.setDescription(toWrap.getDescription());
        role.setRoles(wrapRolesData(toWrap.getScenario(), toWrap.getRoles()));
        return role;
    }

    /**
     * Roles are reduced to aliases only; on the way back wrapRolesData pairs each alias with the
     * group's scenario.
     */
    static GroupData wrapGroup(SecGroup toWrap) {
        GroupData group = new GroupData();
        group.setDescription(toWrap.getDescription());
        group.setIdentifier(toWrap.getNamedReference().getUniqueName());
        group.setRoles(wrapRole(toWrap.getRoles()));
        group.setScenario(toWrap.getProcessScenarioID());
        group.setIdentifier(toWrap.getNamedReference().getUniqueName());
        return group;
    }

    static List<SecGroup> wrapGroupData(List<GroupData> toWrap) {
        List<SecGroup> result = new ArrayList<SecGroup>();
        for (GroupData data : toWrap) {
            result.add(HibernateWrapper.wrapGroup(data));
        }
        return result;
    }

    static List<String> wrapGroup(Set<NamedReference<SecGroup>> toWrap) {
        List<String> result = new ArrayList<String>();
        for (NamedReference<?> ref : toWrap) {
            result.add(ref.getAlias());
        }
        return result;
    }

    /**
     * Keeps only each authentication's type string.
     */
    static List<String> wrapAuthMethod(Set<Authentication> toWrap) {
        List<String> result = new ArrayList<String>();
        for (Authentication ref : toWrap) {
            result.add(ref.getAuthType());
        }
        return result;
    }

    /**
     * The HashSet drops repeated aliases; for example, two references with alias "admin" in
     * different scenarios give a single "admin" entry.
     */
    static Set<String> wrapMonitorRoles(Set<NamedReference<Role>> roles) {
        Set<String> result = new HashSet<String>();
        for (NamedReference<Role> role : roles) {
            result.add(role.getAlias());
        }
        return result;
    }

    /**
     * Maps a stored ordinal back to the enum name. Any index outside 0..values().length-1, such as
     * -1, falls back to CLIENT_LOGIN.
     */
    static String decodeCredentialType(int type) {
        if (type >= 0 && type < CredentialType.values().length) {
            return CredentialType.values()[type].toString();
        }
        return CredentialType.CLIENT_LOGIN.toString();
    }

    /**
     * Null or empty input gives the CLIENT_LOGIN ordinal. Otherwise the name is matched ignoring
     * case, with CLIENT_LOGIN as the default. Because stored values are ordinals, reordering the
     * CredentialType constants changes the meaning of rows already stored.
     */
    static int decodeCredentialType(String type) {
        if (type != null && type.length() > 0) {
            return Enums.searchValueIgnoreCase(type, CredentialType.class,
                    CredentialType.CLIENT_LOGIN).ordinal();
        }
        return CredentialType.CLIENT_LOGIN.ordinal();
    }

    /**
     * The credential type goes from its name to an int through decodeCredentialType(String); group
     * and role memberships are stored as aliases.
     */
    static CredentialData wrapCredential(Credential cred) {
        CredentialData credData = new CredentialData();
        credData.setName(cred.getName());
        credData.setIdentifier(cred.getNamedReference().getUniqueName());
        credData.setScenario(cred.getProcessScenarioID());
        credData.setGroups(wrapGroup(cred.getGroups()));
        credData.setRoles(wrapRole(cred.getRoles()));
        credData.setType(decodeCredentialType(cred.getCredentialType()));
        credData.setDescription(cred.getDescription());
        return credData;
    }

    /**
     * Returns null for null input. Auth methods are set to null, so a credential rebuilt here
     * never carries them.
     */
    static Credential wrapCredential(CredentialData data) {
        if (data == null) {
            return null;
        }
        NamedReference<?> ref = ReferenceFactory.createNamedReferenceUniqueName(data.getIdentifier(),
                ScenarioElement.class);
        Credential cred = new Credential(data.getScenario(), -1L, ref.getAlias());
        cred.setName(data.getName());
        cred.setRoles(wrapRolesData(data.getScenario(), data.getRoles()));
        cred.setGroups(wrapGroupsData(data.getScenario(), data.getGroups()));
        cred.setCredentialType(decodeCredentialType(data.getType()));
        cred.setAuthMethods(null);
        cred.setDescription(data.getDescription());
        return cred;
    }

    /**
     * Builds raw NamedReference objects from scenario ID and alias; the raw constructor is why the
     * unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static Set<NamedReference<SecGroup>> wrapGroupsData(String scenarioID, List<String> groups) {
        Set<NamedReference<SecGroup>> result = new HashSet<NamedReference<SecGroup>>();
        for (String data : groups) {
            result.add(new NamedReference(scenarioID, data));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Set<NamedReference<Role>> wrapRolesData(String scenarioID, List<String> roles) {
        Set<NamedReference<Role>> result = new HashSet<NamedReference<Role>>();
        for (String data : roles) {
            result.add(new NamedReference(scenarioID, data));
        }
        return result;
    }

    /**
     * A null entry in the list maps to a null credential, because wrapCredential returns null for
     * null input.
     */
    public static List<Credential> wrapCredentials(List<CredentialData> loadObjects) {
        List<Credential> result = new ArrayList<Credential>();
        for (CredentialData data : loadObjects) {
            result.add(HibernateWrapper.wrapCredential(data));
        }

        return result;
    }

    /**
     * The identifier is the user's unique name, which is the primary key loadObject and
     * deleteObject use for HibUserState.
     */
    public static HibUserState wrapUserState(UserStateRecord userState) {
        HibUserState state = new HibUserState();
        state.setIdentifier(userState.getUser().getUniqueName());
        state.setLastLogin(userState.getLastLogin());
        state.setLogonTries(userState.getLogonTries());
        state.setState(userState.getState());
        return state;
    }

    /**
     * Returns null when no state row was found, so loadUserState yields null for users without
     * stored state.
     */
    public static UserStateRecord wrapUserState(HibUserState userState) {
        if (userState == null) {
            return null;
        }
        UserStateRecord state = new UserStateRecord();
        state.setUser(ReferenceFactory.createNamedReferenceUniqueName(userState.getIdentifier(), Credential.class));
        state.setLastLogin(userState.getLastLogin());
        state.setLogonTries(userState.getLogonTries());
        state.setState(userState.getState());
        return state;
    }

}
