/*
 * Decodes the billing service's integer codes into enums by ordinal, so the order of the constants
 * must follow the service's numbering.
 */
package eu.zenlavio.androidlib.billing.core;

/**
 * Constants of the billing service; each enum is sent as its number
 */
public class BillingConsts
{
	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = PurchaseState.values();
			// Out-of-range numbers, such as the -1 given for a missing extra, map to CANCELED and
			// never to PURCHASED.
			return (index < 0 || index >= values.length) ? CANCELED : values[index];
		}
	}

	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = ResponseCode.values();
			// Likewise, -1 for a missing code maps to RESULT_ERROR.
			return (index < 0 || index >= values.length) ? RESULT_ERROR : values[index];
		}
	}
}
