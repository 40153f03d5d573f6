/*
 * Plain data holder for one store item, every field defaulting to 0 or an empty string.
 */
package eu.zenlavio.androidlib.billing.utils;

public class InAppItem 
{
	/**Amount of the currency. 0 if not usable for this item*/
	public long amount = 0;
	/**The google Play Price*/
	public String price = "";
	/**The Currency sign*/
	public String currency = "";
	/**The name of the managed item in GooglePlay*/
	public String googlePlayItemID = "";
}
