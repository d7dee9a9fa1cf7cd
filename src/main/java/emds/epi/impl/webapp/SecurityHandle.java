package emds.epi.impl.webapp;

import emds.epi.decl.server.security.UserPrincipal;

public class SecurityHandle {
	private String identifier;
	private UserPrincipal userPrincipal;
	private long validTo;
	
	/**
	 * An instance of the class SecurityHandle.
	 * A handle is the base object for reference data in servlet environment
	 * A handle holds the information of a previous login process,
	 * and also holds information about if the handle and the
	 * authentification related with it, are still valid.
	 * 
	 */
	public SecurityHandle(String identifier, UserPrincipal userPrincipal){
		this.identifier = identifier;
		this.userPrincipal = userPrincipal;
		// A handle expires 10000 ms after construction, so one created at t=5000 is valid until
		// just before t=15000.
		this.validTo = System.currentTimeMillis() + 10000;
	}
	
	/**
	 * Returns the handles identifier
	 * 
	 * @return Identifier
	 */
	public String getIdentifier(){
		return identifier;
	}
	
	/**
	 * Returns true if this handle still valid
	 * 
	 * @return boolean
	 */
	public boolean isValid(){
		// The comparison is strict, so the handle is already invalid at exactly validTo.
		return this.validTo > System.currentTimeMillis();
	}
	
	/**
	 * Returns the reference to the userPrincipal's instance, if this
	 * handle has a positive login
	 * 
	 * @return UserPrincipal
	 */
	public UserPrincipal getUserPrincipal(){
		return userPrincipal;
	}
}
