package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;

import java.security.KeyStore;

/**
 * Contract for managing key stores by name: install, read, an update cycle of prepareForUpdate,
 * storeChanges and activateChanges, release, and invalidation of all of them. Every method except
 * install may throw EpiBaseException.
 */
public interface KeystoreSafe {
    public void install(String keyStoreName);
    
    public KeyStore getKeyStore(String keyStoreName) throws EpiBaseException;
    
    public KeyStore prepareForUpdate(String keyStoreName) throws EpiBaseException ;
    
    public void storeChanges(String keyStoreName) throws EpiBaseException;
    
    public void activateChanges(String keyStoreName) throws EpiBaseException;
    
    public void releaseKeyStore(String keyStoreName) throws EpiBaseException;

    public void invalidateAll() throws EpiBaseException;
}
