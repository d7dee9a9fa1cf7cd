/*
 * Checks the digest, salted-hash and two-way password helpers against each other and against fixed
 * inputs, without needing the server.
 */
package emds.epi.impl.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.impl.security.SshaPasswordGenerator.SchemeAlgorithm;
import emds.epi.impl.util.Base64;

import java.util.Arrays;

import org.junit.Test;

public class CryptoHelpersTest {

    @Test
    public void sshaCarriesTheSchemeHashAndTheSalt() throws Exception {
        SshaPasswordGenerator generator = new SshaPasswordGenerator();
        byte[] salt = "0123456789abcdef".getBytes("UTF-8");
        // Expected hashes in the declaration order of SchemeAlgorithm, looked up by ordinal below,
        // so that enum's order must stay SHA-1, SHA-256, SHA-384, SHA-512.
        byte[][] hashes = {DigestGenerator.hashSHA1("secret", salt), DigestGenerator.hashSHA256("secret", salt),
                DigestGenerator.hashSHA384("secret", salt), DigestGenerator.hashSHA512("secret", salt)};
        for (SchemeAlgorithm scheme : SchemeAlgorithm.values()) {
            String ssha = generator.generateSSHA(scheme, "secret", salt);
            assertTrue(ssha.startsWith(scheme.getName()));
            assertEquals(scheme, generator.getSchemeAlgorithm(ssha));
            assertArrayEquals(scheme.getName(), salt, generator.getSalt(ssha));
            // The decoded value is longer than the hash; only its first getHashLength() bytes are
            // compared, for example 32 of them for SHA-256 with this 16-byte salt.
            byte[] hash = Arrays.copyOf(Base64.decode(generator.removeSchemePrefix(ssha)), scheme.getHashLength());
            assertArrayEquals(scheme.getName(), hashes[scheme.ordinal()], hash);
        }
        // A string without a scheme prefix counts as open text.
        assertTrue(generator.isOpenText("secret"));
    }

    @Test
    public void digestsMatchKnownValues() {
        // The standard SHA-256 digest of "abc" with no salt.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                DigestGenerator.hashSHA256ToHexString("abc", null));
        // Hashing "ab" with salt "c" equals hashing "abc" unsalted, which shows the salt is
        // appended after the text.
        assertEquals(DigestGenerator.hashSHA1ToHexString("ab", "c".getBytes()),
                DigestGenerator.hashSHA1ToHexString("abc".getBytes(), null));
        assertEquals(16, DigestGenerator.generateSalt().length);
    }

    @Test
    public void passwordCrypterRoundTripsUpTo255Characters() throws Exception {
        // A 200-character password, to check that longer input survives the round trip.
        char[] text = new char[200];
        Arrays.fill(text, 'x');
        for (String plain : new String[] {"Admin#2026", new String(text)}) {
            String encrypted = PasswordCrypter.getDefaultCrypter().cryptIt(plain);
            assertEquals(plain, PasswordCrypter.getDefaultCrypter().decryptIt(encrypted));
            assertEquals(plain, TwoWayPassword.createFromEncryptedData(encrypted).getPassword());
        }
    }
}
