/*
 * Stand-in for the market billing service's interface and for the service itself, which only
 * the store app provides. A run registers a Stub for the bind (under Robolectric with
 * ShadowApplication.setComponentNameAndServiceForBindService); without it nothing answers.
 * Its buy page is a PendingIntent that broadcasts PURCHASE_STATE_CHANGED when sent. It answers
 * unpaid (CANCELED) unless a test calls setPurchaseState.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public interface IMarketBillingService
{
	Bundle sendBillingRequest(Bundle request);

	class Stub extends Binder implements IMarketBillingService
	{
		private final Context mContext;
		private int mPurchaseState = 1; // CANCELED
		private int mNextId = 1;

		public Stub(Context context)
		{
			mContext = context;
		}

		public static IMarketBillingService asInterface(IBinder binder)
		{
			// Gives null for any binder that is not a local Stub, unlike the AIDL-generated
			// asInterface, which wraps a remote binder in a proxy.
			return (binder instanceof IMarketBillingService) ? (IMarketBillingService) binder : null;
		}

		/** For tests only: the state that the buy page reports (0 purchased, 1 canceled, 2 refunded) */
		public void setPurchaseState(int purchaseState)
		{
			mPurchaseState = purchaseState;
		}

		public Bundle sendBillingRequest(Bundle request)
		{
			Bundle response = new Bundle();
			// Every request type gets code 0 here, where the market service can answer with error
			// codes.
			response.putInt("RESPONSE_CODE", 0);
			if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST")))
			{
				int requestId = mNextId++;
				Intent purchase = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("PURCHASE_STATE", mPurchaseState)
						.putExtra("ITEM_ID", request.getString("ITEM_ID"))
						.putExtra("ORDER_ID", "order." + requestId)
						.putExtra("PURCHASE_TIME", System.currentTimeMillis())
						.putExtra("DEVELOPER_PAYLOAD", request.getString("DEVELOPER_PAYLOAD"));
				response.putLong("REQUEST_ID", requestId);
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(mContext, requestId, purchase,
						PendingIntent.FLAG_IMMUTABLE));
			}
			return response;
		}
	}
}
