package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.BinaryHelper;

import java.security.MessageDigest;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static hashing helpers. The digest is computed over the data followed by the salt, which is
 * hash(data || salt), with no separator.
 */
public class DigestGenerator {
    static final Logger logger = LoggerFactory.getLogger(DigestGenerator.class);

    private static final String SHA1 = "SHA-1";
    private static final String SHA256 = "SHA-256";
    private static final String SHA384 = "SHA-384";
    private static final String SHA512 = "SHA-512";


    /**
     * Digests the openText using the SHA-1 algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param openText The open text that is to be digested.
     * @param salt     the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    public static String hashSHA1ToHexString(String openText, byte[] salt) {
        // The hex variants wrap failures in a RuntimeException, while the byte variants throw a
        // TechnicalException.
        return calculateHashToHexadecimalString(SHA1, openText, salt);
    }

    /**
     * Digests the openText using the SHA-256 algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param openText The open text that is to be digested.
     * @param salt     the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    public static String hashSHA256ToHexString(String openText, byte[] salt) {
        return calculateHashToHexadecimalString(SHA256, openText, salt);
    }

    /**
     * Digests the openText using the SHA-512 algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param openText The open text that is to be digested.
     * @param salt     the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    public static String hashSHA512ToHexString(String openText, byte[] salt) {
        return calculateHashToHexadecimalString(SHA512, openText, salt);
    }

    /**
     * Digests the data using the SHA-1 algorithm.
     * Salt is appended at the end of the data byte array.
     *
     * @param data The byte data that are to be digested.
     * @param salt the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    public static String hashSHA1ToHexString(byte[] data, byte[] salt) {
        return calculateHashToHexadecimalString(SHA1, data, salt);
    }

    /**
     * Digests the data using the SHA-256 algorithm.
     * Salt is appended at the end of the data byte array.
     *
     * @param data The byte data that are to be digested.
     * @param salt the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    public static String hashSHA256ToHexString(byte[] data, byte[] salt) {
        return calculateHashToHexadecimalString(SHA256, data, salt);
    }

    /**
     * Digests the data using the SHA-512 algorithm.
     * Salt is appended at the end of the data byte array.
     *
     * @param data The byte data that are to be digested.
     * @param salt the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    public static String hashSHA512ToHexString(byte[] data, byte[] salt) {
        return calculateHashToHexadecimalString(SHA512, data, salt);
    }

    /**
     * Digests the openText using the SHA-1 algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param openText The open text that is to be digested.
     * @param salt     the salt to be appended. Can be null
     * @return byte array
     */
    public static byte[] hashSHA1(String openText, byte[] salt) throws EpiBaseException {
        return calculateHash(SHA1, openText, salt);
    }


    /**
     * Digests the openText using the SHA-256 algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param openText The open text that is to be digested.
     * @param salt     the salt to be appended. Can be null
     * @return byte array
     */
    public static byte[] hashSHA256(String openText, byte[] salt) throws EpiBaseException {
        return calculateHash(SHA256, openText, salt);
    }

    /**
     * Digests the openText using the SHA-384 algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param openText The open text that is to be digested.
     * @param salt     the salt to be appended. Can be null
     * @return byte array
     */
    public static byte[] hashSHA384(String openText, byte[] salt) throws EpiBaseException {
        return calculateHash(SHA384, openText, salt);
    }

    /**
     * Digests the openText using the SHA-512 algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param openText The open text that is to be digested.
     * @param salt     the salt to be appended. Can be null
     * @return byte array
     */
    public static byte[] hashSHA512(String openText, byte[] salt) throws EpiBaseException {
        return calculateHash(SHA512, openText, salt);
    }

    /**
     * Digests the data using the SHA-1 algorithm.
     * Salt is appended at the end of the data byte array.
     *
     * @param data The data to be digested as a byte array.
     * @param salt the salt to be appended. Can be null
     * @return byte array
     */
    public static byte[] hashSHA1(byte[] data, byte[] salt) throws EpiBaseException {
        return calculateHash(SHA1, data, salt);
    }

    /**
     * Digests the data using the SHA-256 algorithm.
     * Salt is appended at the end of the data byte array.
     *
     * @param data The data to be digested as a byte array.
     * @param salt the salt to be appended. Can be null
     * @return byte array
     */
    public static byte[] hashSHA256(byte[] data, byte[] salt) throws EpiBaseException {
        return calculateHash(SHA256, data, salt);
    }

    /**
     * Digests the data using the SHA-512 algorithm.
     * Salt is appended at the end of the data byte array.
     *
     * @param data The data to be digested as a byte array.
     * @param salt the salt to be appended. Can be null
     * @return byte array
     */
    public static byte[] hashSHA512(byte[] data, byte[] salt) throws EpiBaseException {
        return calculateHash(SHA512, data, salt);
    }

    public static byte[] generateSalt() {
        // This produces 16 bytes, which is 32 hex characters once encoded.
        return generateSalt(16); // 16 bytes are 128 bits
    }

    public static byte[] generateSalt(int length) {
        SecureRandom secureRandom = null;
        try {
            secureRandom = new SecureRandom();
            // A negative length makes generateSeed throw. Only the message is rethrown, and the
            // cause goes to the log.
            return secureRandom.generateSeed(length);
        } catch (Exception e) {
            String message = "Failed to generate salt from secure random operation.";
            logger.error(message, e);
            throw new RuntimeException(message);
        }
    }


    /**
     * Digests the text or byte data using the given algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param mdAlgorithm    The algorithm
     * @param openTextBytes  The open text that is to be digested. byte array
     * @param salt           the salt to be appended. Can be null
     * @return byte array
     * @throws EpiBaseException
     */
    private static byte[] calculateHash(String mdAlgorithm, byte[] openTextBytes, byte[] salt) throws EpiBaseException {
        MessageDigest md = null;
        try {
            // digest password
            md = MessageDigest.getInstance(mdAlgorithm);
            // A null input fails here and surfaces as a TechnicalException.
            md.update(openTextBytes);
            // A null salt hashes the data alone. An empty salt gives the same digest as null.
            if (salt != null) {
                // append salt
                md.update(salt);
            }
            // The length depends on the algorithm: SHA-1 gives 20 bytes (40 hex characters),
            // SHA-256 gives 32 (64), SHA-384 gives 48 (96) and SHA-512 gives 64 (128).
            return md.digest();
        } catch (Exception e) {
            String message = "Failed to perform hash operation.";
            logger.error(message, e);
            throw new TechnicalException(message, e, false);
        }
    }

    /**
     * Digests the text using the given algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param mdAlgorithm    The algorithm
     * @param openText       The open text that is to be digested.
     * @param salt           the salt to be appended. Can be null
     * @return byte array
     */
    private static byte[] calculateHash(String mdAlgorithm, String openText, byte[] salt) throws EpiBaseException {
        // Text is encoded as UTF-8, so the String and byte[] overloads agree for the same bytes.
        // "ä" contributes 2 bytes.
        byte[] openTextBytes= BinaryHelper.Utf8StringToBytes(openText);
        return calculateHash(mdAlgorithm, openTextBytes, salt);
    }

    /**
     * Digests the text using the given algorithm.
     * Salt is appended at the end of the open text byte array.
     *
     * @param mdAlgorithm    The algorithm
     * @param openText       The open text that is to be digested.
     * @param salt           the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    private static String calculateHashToHexadecimalString(String mdAlgorithm, String openText, byte[] salt) {
        String hashText = "";
        try {
            byte[] hashPasswordBytes = calculateHash(mdAlgorithm, openText, salt);
            hashText = BinaryHelper.byteArrayToHexString(hashPasswordBytes);
        } catch (Exception e) {
            // This message also covers failures of the hash itself, not only of the hex encoding.
            String message = "Failed to encode hash to hexadecimal String.";
            logger.error(message, e);
            throw new RuntimeException(message);
        }
        return hashText;
    }


    /**
     * Digests the data using the given algorithm.
     * Salt is appended at the end of the data byte array.
     *
     * @param mdAlgorithm    The algorithm
     * @param data           The data that is to be digested.
     * @param salt           the salt to be appended. Can be null
     * @return Hexadecimal String
     */
    private static String calculateHashToHexadecimalString(String mdAlgorithm, byte[] data, byte[] salt) {
        String hashText = "";
        try {
            byte[] hashPasswordBytes = calculateHash(mdAlgorithm, data, salt);
            hashText = BinaryHelper.byteArrayToHexString(hashPasswordBytes);
        } catch (Exception e) {
            String message = "Failed to encode hash to hexadecimal String.";
            logger.error(message, e);
            throw new RuntimeException(message);
        }
        return hashText;
    }

}
