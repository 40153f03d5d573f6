/*
 * Gives the hex MD5 of a string.
 */
package eu.zenlavio.androidlib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/**
	 * @return the 32-character lower-case hex MD5 of the text's UTF-8 bytes
	 */
	public static String getMD5(String input)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
			// BigInteger with sign 1 reads the digest as unsigned, and %032x restores the leading
			// zeros it would drop, so the result is always 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}
}
