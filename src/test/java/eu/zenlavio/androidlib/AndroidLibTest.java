/*
 * Robolectric tests of AndroidLib's string lookup and first-run flag and of XmlLinkCreator's
 * request hash; each test first sets the static app context it relies on.
 */
package eu.zenlavio.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import eu.zenlavio.ttrucks.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidLibTest
{
	@Test
	public void getStringReadsTheAppStringsOnceTheContextIsSet()
	{
		// With no context, both overloads return null rather than throwing.
		AndroidLib.setAppContext(null);
		assertNull(AndroidLib.getString(R.string.app_name));
		assertNull(AndroidLib.getString(R.string.app_name, "x"));

		Context app = RuntimeEnvironment.getApplication();
		AndroidLib.setAppContext(app);
		assertEquals(app.getString(R.string.installer_download_failed), AndroidLib.getString(R.string.installer_download_failed));
		// app_name has nothing for the extra argument to fill, so the result equals the plain
		// lookup.
		assertEquals(app.getString(R.string.app_name), AndroidLib.getString(R.string.app_name, "x"));
	}

	@Test
	public void firstRunIsTrueOnceThenFalse()
	{
		AndroidLib.setAppContext(RuntimeEnvironment.getApplication());

		// Robolectric gives each test fresh preferences, so the first call finds no record and the
		// second finds the one the first call left.
		assertTrue(AndroidLib.isThisFirstRunOfThisApp());
		assertFalse(AndroidLib.isThisFirstRunOfThisApp());
	}

	@Test
	public void linkHashIsTheMd5OfThePairsFollowedByTheConvertedKey() throws Exception
	{
		// The pairs are joined as name=value with no separator, in list order, as the expected
		// input below spells out.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
				new BasicNameValuePair("game", "103"), new BasicNameValuePair("user", "0")));
		// the key is taken through the class's own conversion, never written out here
		XmlLinkCreator creator = XmlLinkCreator.getInstance();
		// Both members are private, so setAccessible is needed before reading or invoking them;
		// passing creator works whether they are static or not.
		Field key = XmlLinkCreator.class.getDeclaredField("GD_SECRECT_KEY");
		Method convert = XmlLinkCreator.class.getDeclaredMethod("convert", String.class);
		key.setAccessible(true);
		convert.setAccessible(true);
		String input = "game=103user=0" + convert.invoke(creator, key.get(creator));

		StringBuilder expected = new StringBuilder();
		// Each byte is formatted as two hex digits, giving 32 lower-case characters to compare
		// with getMD5's result.
		for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8)))
			expected.append(String.format("%02x", b));
		assertEquals(expected.toString(), XmlLinkCreator.getMD5(params));
	}
}
