/*
 * Builds a signature for a request's parameters. Each pair is appended as name=value with no
 * separator, in list order, followed by the converted key, and the whole string is passed to
 * MD5.getMD5. A single lazily created instance holds the key.
 */
package eu.zenlavio.androidlib;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class XmlLinkCreator {

	private static XmlLinkCreator instance;
	private String GD_SECRECT_KEY;

	public XmlLinkCreator() {}

	// Per-character offsets applied to the stored key (placeholder values)
	private final int[] offsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private String convert(String input) {
		int len = input.length();
		StringBuilder output = new StringBuilder();
		int lastchar;
		for(int i = 0; i < len; i++) {
			// Each character is shifted by the offset at its index, so the input must not be
			// longer than the offsets array.
			lastchar = (int) input.charAt(i) + offsets[i];
			output.append((char) lastchar);
		}
		return output.toString();
	}

	public static XmlLinkCreator getInstance()
	{
		if(instance == null){
			instance = new XmlLinkCreator();
			instance.GD_SECRECT_KEY = "kz%qw6X,'az()X";

		}
		return instance;
	}

	public static String getMD5(ArrayList<NameValuePair> getparams) {
		StringBuffer input = new StringBuffer();
		for(NameValuePair param : getparams) {
			// Order matters: the pairs a=1 and b=2 give a=1b=2, but in reverse order they give
			// b=2a=1, so MD5.getMD5 receives a different input.
			input.append(param.getName() + "=" + param.getValue());
		}
		input.append(getInstance().convert(getInstance().GD_SECRECT_KEY));
		return MD5.getMD5(input.toString());
	}

}
