/*
 * Holds a user's ID, name and the aliases of the user's roles as a serializable principal. Role
 * checks compare against those alias strings. The ID and the name also serve as the principal
 * identifier and the display name.
 */
package emds.epi.impl.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.security.UserInfo;

import java.util.HashSet;
import java.util.Set;

public class UserInfoImpl implements UserInfo {
	private static final long serialVersionUID = 1L;

	private String userID;
	private String userName;
	protected Set<String> roles;

	/**
	 * Only each role's alias is kept, so references sharing an alias collapse into one set entry.
	 */
	public UserInfoImpl(String userID, String userName, Set<NamedReference<Role>> refRoles) {
		this.userID = userID;
		this.userName = userName;
		this.roles = new HashSet<String>();
		for (NamedReference<Role> role : refRoles) {
			roles.add(role.getAlias());
		}
	}

	public boolean hasRoles(String role) {
		return roles.contains(role);
	}

	public String getUserID() {
		return userID;
	}

	/**
	 * Returns the field itself, so changes made through it affect hasRoles.
	 */
	public Set<String> getAllowedRoles() {
		return roles;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(userName);
		buff.append(" ");
		if (roles != null) {
			buff.append(roles);
		}

		return buff.toString();
	}

	@Override
	public String getPrincipalIdentifier() {
		return userID;
	}

	@Override
	public String getDisplayName() {
		return userName;
	}

	@Override
	public boolean isUser() {
		return true;
	}
	
	
}
