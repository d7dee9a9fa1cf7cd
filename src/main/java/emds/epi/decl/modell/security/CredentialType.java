package emds.epi.decl.modell.security;

/**
 * Kinds of credentials; stored and exchanged by ordinal.
 */
public enum CredentialType {
    CLIENT_LOGIN, Internal, TECHNICAL_LOGIN, TRUSTED_SERVER
}
