/*
 * Reversibly encodes strings of up to 255 characters as uppercase hex text and decodes them again,
 * XOR-ing each character with a cyclic key value multiplied by an optional one-byte salt. cryptIt
 * writes, in order, a checksum, the salt if enabled, the length masked by the salt, the encoded
 * characters and time-derived padding. decryptIt checks the checksum and reads the fields back in
 * that order. Both sides must use the same key and salt setting. getDefaultCrypter hands out one
 * shared salted instance.
 */
package emds.epi.impl.security;

public class PasswordCrypter
{
	boolean			m_bUseSalt			= false;
	String			m_strKey;
	int				m_nMinLen			= 0;

	// Only for salting.
	int				m_nCounter			= 0;

	/**
	 * Shared instance, created on the first getDefaultCrypter call and reused afterwards.
	 */
	private static PasswordCrypter	m_pwdCrypter	= null;

	public PasswordCrypter( final boolean bUseSalt, final String strKey, final int nLen )
	{
		m_bUseSalt = bUseSalt;
		m_nMinLen = nLen;
		setKey( strKey );
	}

	/**
	 * Uses the built-in key and pads output to at least 30 characters.
	 */
	public PasswordCrypter( final boolean bUseSalt )
	{
		m_bUseSalt = bUseSalt;
		m_nMinLen = 30;
		setKey( null );
	}

	private void setKey( final String strKey )
	{
		// A null or empty key falls back to the same built-in key.
		if (strKey == null)
			m_strKey = "E0N1T2E3R4P5R6I7S8E9I0N1T2E3G4R5A6T7O8R9e0n1t2e3r4p5r6i7s8e9i0n1t2e3g4r5a6t7o8r0";
		else if (strKey.length() == 0)
			m_strKey = "E0N1T2E3R4P5R6I7S8E9I0N1T2E3G4R5A6T7O8R9e0n1t2e3r4p5r6i7s8e9i0n1t2e3g4r5a6t7o8r0";
		else
			m_strKey = strKey;
	}

	public String decryptIt( final String strSource ) throws Exception
	{
		int nCharCounter = 0;
		int nKeyCounter = 0;
		char bSalt;
		int bOrigLen;
		final StringBuilder strResult = new StringBuilder();

		// Every byte is written as two hex digits, so a valid input always has an even length.
		if ((strSource.length() % 2) != 0)
			throw new Exception( "Invalid crypted string supplied. !!" );

		if (strSource.length() == 0)
			return "";

		// Min Len for salt mult 2
		if (m_bUseSalt && strSource.length() < 4)
			throw new Exception( "Passwort length not sufficient. !!" );
		// Min Len for no salt mult 2
		else if (!m_bUseSalt && strSource.length() < 2)
			throw new Exception( "Passwort length not sufficient. !!" );

		// Verify the checksum
		if (!checkValidity( strSource ))
			throw new Exception( "Crypted string has been modified. !!" );

		// Pass over Checksum....
		nCharCounter += 2;

		if (m_bUseSalt)
		{
			// Get Salt
			bSalt = (char) ((getHexVal( strSource.charAt( nCharCounter ) ) << 4) + getHexVal( strSource.charAt( nCharCounter + 1 ) ));
			// Without a salt the multiplier is 1, so each character is XOR-ed with its key value
			// mod 255.
			nCharCounter += 2;
		}
		else
		{
			// No salt is just multi by 1.
			bSalt = 1;
		}
		// Get origional length.
		bOrigLen = (((getHexVal( strSource.charAt( nCharCounter ) ) << 4) + getHexVal( strSource.charAt( nCharCounter + 1 ) )) ^ bSalt);
		nCharCounter += 2;

		// Decode each character with the key
		while (nCharCounter < strSource.length() && bOrigLen > 0)
		{
			final char bValue = (char) ((getHexVal( strSource.charAt( nCharCounter ) ) << 4) + getHexVal( strSource.charAt( nCharCounter + 1 ) ));
			final char cX = (char) (bValue ^ ((byte) m_strKey.charAt( nKeyCounter++ )) * bSalt % 255);
			strResult.append( cX );
			// Wraps the key index the same way cryptIt resets it, so both sides walk the key
			// identically.
			nKeyCounter %= m_strKey.length();
			nCharCounter += 2;
			bOrigLen--;
		}

		return strResult.toString();
	}

	byte getHexVal( final char cHexVal )
	{
		// Expects the digits '0' to '9' and uppercase 'A' to 'F', as written by getHexChar.
		return (byte) (cHexVal <= '9' ? (cHexVal - '0') : (cHexVal - 'A') + 10);
	}

	boolean checkValidity( final String strValue )
	{
		// The first two hex digits hold the checksum of everything that follows them.
		final byte cCheckSum = (byte) ((getHexVal( strValue.charAt( 0 ) ) << 4) + getHexVal( strValue.charAt( 1 ) ));
		if (getCheckSum( strValue.substring( 2 ) ) != cCheckSum)
			return false;
		return true;
	}

	byte getCheckSum( final String strCheckSum )
	{
		byte bCheckSum = 0;

		// XOR over the characters of the hex text, not over the decoded bytes.
		for (int i = 0; i < strCheckSum.length(); i++)
			bCheckSum ^= (byte) strCheckSum.charAt( i );

		return bCheckSum;
	}

	public String cryptIt( final String strSource ) throws Exception
	{
		int nKeyPos = 0;
		int nPosSource = 0;
		final StringBuilder cStrPassword = new StringBuilder();
		char bSalt;
		char cCheckSum = 0;

		// The length must fit in the single masked length byte.
		if (strSource.length() > 255)
			throw new Exception( "plain-text to long for encryption" );

		if (m_bUseSalt)
		{
			final long lTime = System.currentTimeMillis();
			// Adding the counter gives two calls within the same millisecond different salts.
			bSalt = (char) ((lTime + (m_nCounter++)) & 0xFFL);
			addHexValue( bSalt, cStrPassword );
		}
		else
			bSalt = 1;

		// Length of the plain text, masked with the salt
		addHexValue( (char) ((bSalt ^ strSource.length()) & 0xFF), cStrPassword );
		while (nPosSource < strSource.length())
		{
			// Per character: the key character times the salt, mod 255, is XOR-ed into the source
			// character. The key position restarts at 0 after the last key character.
			addHexValue( (char) (strSource.charAt( nPosSource++ ) ^ m_strKey.charAt( nKeyPos++ ) * bSalt % 255), cStrPassword );
			if (nKeyPos >= m_strKey.length())
				nKeyPos = 0;
		}

		// Pad with time-derived filler bytes
		while (cStrPassword.length() < m_nMinLen - 2)
		{
			final char bValue = (char) (System.currentTimeMillis() & 0xFFL);
			addHexValue( bValue, cStrPassword );
		}

		// Attach Checksum for check during decryption
		cCheckSum = (char) getCheckSum( cStrPassword.toString() );
		final StringBuilder strCheckSumHex = new StringBuilder();
		addHexValue( cCheckSum, strCheckSumHex );
		cStrPassword.insert( 0, strCheckSumHex );

		return cStrPassword.toString();
	}

	public static PasswordCrypter getDefaultCrypter()
	{
		if (PasswordCrypter.m_pwdCrypter == null)
			PasswordCrypter.m_pwdCrypter = new PasswordCrypter( true );
		return PasswordCrypter.m_pwdCrypter;
	}

	/**
	 * Writes a value from 0 to 0xFF as two hex digits, high nibble first; for example 0x3C gives
	 * "3C".
	 */
	void addHexValue( final char bValue, final StringBuilder strToAppend )
	{
		strToAppend.append( getHexChar( (char) (bValue >> 4) ) );
		strToAppend.append( getHexChar( (char) (bValue & 0xF) ) );
	}

	char getHexChar( final char cValue )
	{
		return (char) ((cValue < 10) ? ('0' + cValue) : 'A' + cValue - 10);
	}

	/**
	 * Encrypts the first command-line argument with the shared crypter and prints it, so at least
	 * one argument is needed.
	 */
	public static void main( final String[] strArgs ) throws Exception
	{
		final PasswordCrypter pwdCrypter = PasswordCrypter.getDefaultCrypter();

		System.out.println( pwdCrypter.cryptIt( strArgs[0] ) );
	}
}
