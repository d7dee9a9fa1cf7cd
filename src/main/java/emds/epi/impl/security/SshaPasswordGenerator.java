/*
 * Builds and parses salted-hash password strings: a scheme prefix followed by Base64 of the digest
 * bytes with the salt appended. generateSSHA hashes the password and salt through DigestGenerator
 * for the chosen scheme, appends the salt to the digest and prefixes the Base64 text with the
 * scheme name. getSalt reverses this by detecting the scheme from the prefix, stripping it,
 * decoding the rest and taking every byte after the scheme's fixed digest length as the salt.
 * Instances hold no fields, so one object can serve any number of calls.
 */
package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.Base64;
import emds.util.BinaryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSHA algorithm is based on salted hash:
 * |--------hash bytes------||--------salt-------|
 * The result is prefixed with the scheme name and Base64 encoded.
 */
public class SshaPasswordGenerator {
	
	final static Logger logger = LoggerFactory.getLogger(SshaPasswordGenerator.class);

	/**
	 * Each constant pairs its prefix with the digest size in bytes of its SHA variant: 20 for
	 * SHA-1, and 32, 48 and 64 for SHA-256, SHA-384 and SHA-512. getSalt relies on these sizes to
	 * split hash from salt.
	 */
	public enum SchemeAlgorithm {
		
		SSHA("{SSHA}", 20),
		SSHA_256("{SSHA256}", 32),
		SSHA_384("{SSHA384}", 48),
		SSHA_512("{SSHA512}", 64);
		
		private String name;
		private int hashLength;
		
		SchemeAlgorithm(final String name, final int hashLength) {
			this.name = name;
			this.hashLength = hashLength;
		}
		
		public String getName() {
			return this.name;
		}
		
		public int getHashLength() {
			return this.hashLength;
		}

		/**
		 * Names are joined without separators, giving "[{SSHA}{SSHA256}{SSHA384}{SSHA512}]"; it is
		 * used only in error text.
		 */
		public static String supported() {
			String list = "[";
			for (SchemeAlgorithm sa : values()) {
				list = list.concat(sa.getName());
			}
			list = list.concat("]");
			return list;
		}
	}

	
	public String generateSSHA(final SchemeAlgorithm scheme, final String password) throws EpiBaseException {
		// The salt and its length come from DigestGenerator.generateSalt.
		final byte[] salt = DigestGenerator.generateSalt();
		return generateSSHA(scheme, password, salt);
	}
	
	public String generateSSHA(final SchemeAlgorithm scheme, final String password, byte[] salt) throws EpiBaseException {
		final byte[] hashedSaltedPassword = getSchemeHash(scheme, password, salt);
		final byte[] hashAndSalt = combineHashAndSalt(hashedSaltedPassword, salt);
		return encode(scheme, hashAndSalt);
	}
	
	public byte[] getSalt(String sshaPassword) throws EpiBaseException {
		final SchemeAlgorithm algorithm = getSchemeAlgorithm(sshaPassword);
		if (algorithm == null) {
			logger.error( "Could not find matching algorithm for SSHA password. Currently supported algorithms: " + SchemeAlgorithm.supported());
			throw new TechnicalException("SSHA scheme not supported for " + sshaPassword, false);
		}
		int hashValueLength = algorithm.getHashLength();
		sshaPassword = removeSchemePrefix(sshaPassword); 
		byte[] decoded = Base64.decode(sshaPassword);
		final int length = decoded.length;
		// Example: a {SSHA256} value that decodes to 40 bytes yields 32 hash bytes and an 8-byte
		// salt. A decoded value shorter than the hash length makes saltLength negative, and the
		// array allocation throws.
		final int saltLength = length - hashValueLength;
		byte[] salt = new byte[saltLength];
		System.arraycopy(decoded, hashValueLength, salt, 0, salt.length);
		return salt;
	}

	public String getSaltToString(String sshaPassword) throws EpiBaseException {
		final byte[] salt = getSalt(sshaPassword);
		return BinaryHelper.Utf8BytesToString(salt);
	}
	
	public String getSaltToHexadecimalString(String sshaPassword) throws EpiBaseException {
		final byte[] salt = getSalt(sshaPassword);
		return BinaryHelper.byteArrayToHexString(salt);
	}

	public String removeSchemePrefix(String sshaPassword) {
		// Without any '}', indexOf returns -1, so substring(0) returns the whole string unchanged.
		final int index = sshaPassword.indexOf("}");
		sshaPassword = sshaPassword.substring(index + 1, sshaPassword.length());
		return sshaPassword;
	}
	
	private byte[] getSchemeHash(final SchemeAlgorithm scheme, final String openTextPassword, final byte[] salt) throws EpiBaseException {
		byte[] hashedSaltedPassword = null;
		switch(scheme) {
			case SSHA: hashedSaltedPassword = DigestGenerator.hashSHA1(openTextPassword, salt);break;
			case SSHA_256: hashedSaltedPassword = DigestGenerator.hashSHA256(openTextPassword, salt);break;
			case SSHA_384: hashedSaltedPassword = DigestGenerator.hashSHA384(openTextPassword, salt);break;
			case SSHA_512: hashedSaltedPassword = DigestGenerator.hashSHA512(openTextPassword, salt);break;
			// Reached only if a constant is added without a matching case.
			default :
				logger.error("Could not find matching algorithm: " + scheme.getName());
				throw new TechnicalException("SSHA scheme not supported: " + scheme.getName(), false);
		}
		return hashedSaltedPassword;
	}
	
	private String encode(final SchemeAlgorithm scheme, final byte[] content) {
		final String base64String = Base64.encodeBytes(content);
		final String prefix = scheme.getName();
		return prefix.concat(base64String);
	}

	/**
	 * Determines the SSHA scheme used by the password.
	 * @param sshaPassword
	 * @return the matching scheme, or null if the password uses none
	 */
	public SchemeAlgorithm getSchemeAlgorithm(final String sshaPassword) throws EpiBaseException {
		for (SchemeAlgorithm sa : SchemeAlgorithm.values()) {
			// The password is upper-cased before matching, so a lower-case prefix such as
			// {ssha256} is also recognised. {SSHA} cannot match an {SSHA256} value, because its
			// closing brace must directly follow the A.
			if (sshaPassword.toUpperCase().startsWith(sa.getName())) {
				return sa;
			}
		}
		return null;
	}

	private byte[] combineHashAndSalt(final byte[] hash, byte[] salt) {
		// With a null salt the bare digest is encoded, and getSalt would later read it back as a
		// zero-length salt.
		if (salt == null) {
			return hash;
		}
		
		final byte[] hashAndSalt = new byte[hash.length + salt.length];
		System.arraycopy(hash, 0, hashAndSalt, 0, hash.length);
		System.arraycopy(salt, 0, hashAndSalt, hash.length, salt.length);
		return hashAndSalt;
	}

	public boolean isOpenText(final String password) {
		for (SchemeAlgorithm sa : SchemeAlgorithm.values()) {
			// Matching here is case-sensitive, unlike getSchemeAlgorithm.
			if (password.startsWith(sa.getName())) {
				return false;
			}
		}
		return true;
	}
}
