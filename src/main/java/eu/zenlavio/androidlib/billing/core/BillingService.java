/*
 * Wraps the market billing service behind a lazy bind. Each request is a callback queued until
 * onServiceConnected delivers the service interface, then run in queue order with it. If the bind
 * is refused or the binder is unusable, requests run with null instead, so every request still
 * gets an answer. Results go to GooglePlayManager's static methods, and while bound a receiver
 * forwards purchase state broadcasts there too. setContext must come before any request, since
 * binding, the receiver and unbind all use mContext, and unbind returns to the state where the
 * next request binds again.
 */
package eu.zenlavio.androidlib.billing.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Binds to the market billing service, sends it the billing requests and hands the answers
 * and the purchase state changes on to the GooglePlayManager.
 */
public class BillingService implements ServiceConnection
{
	private static final Logger logger = Logger.getLogger(BillingService.class.getSimpleName());

	private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String MARKET_PACKAGE = "com.android.vending";
	private static final String PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * A purchase request: the product, the developer payload and the id the service gave it
	 */
	public static class RequestPurchase
	{
		public final String mProductId;
		public final String mDeveloperPayload;
		/**
		 * Stays -1 until the service replies, and also when the reply carries no REQUEST_ID.
		 */
		public long mRequestId = -1;

		public RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/**
	 * A request waiting for the service; run gets null when no service can be used
	 */
	private interface BillingRequest
	{
		void run(IMarketBillingService service);
	}

	private Context mContext;
	private IMarketBillingService mService = null;
	/**
	 * True from the bind call until unbind; it keeps a second request from binding again while the
	 * first waits in mPendingRequests.
	 */
	private boolean mBinding = false;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	private final BroadcastReceiver mPurchaseStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Missing extras give -1 for the state, which decodes to CANCELED, and 0 for the time.
			GooglePlayManager.purchaseResponse(context,
					BillingConsts.PurchaseState.valueOf(intent.getIntExtra("PURCHASE_STATE", -1)),
					intent.getStringExtra("ITEM_ID"), intent.getStringExtra("ORDER_ID"),
					intent.getLongExtra("PURCHASE_TIME", 0), intent.getStringExtra("DEVELOPER_PAYLOAD"));
		}
	};

	public BillingService()
	{
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	public void checkBillingSupported()
	{
		runRequest(new BillingRequest()
		{
			public void run(IMarketBillingService service)
			{
				if (service == null)
				{
					GooglePlayManager.onCheckBillingResponse(false);
					return;
				}
				Bundle response = service.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
				// Only RESULT_OK counts as supported; any other code, including a missing one,
				// reports false.
				GooglePlayManager.checkBillingSupportedResponse(responseCode(response) == BillingConsts.ResponseCode.RESULT_OK);
			}
		});
	}

	public void requestPurchase(String productId, String developerPayload)
	{
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		runRequest(new BillingRequest()
		{
			public void run(IMarketBillingService service)
			{
				if (service == null)
				{
					GooglePlayManager.responseCodeReceived(mContext, request, BillingConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
					return;
				}
				Bundle bundle = makeRequestBundle("REQUEST_PURCHASE");
				bundle.putString("ITEM_ID", request.mProductId);
				bundle.putString("DEVELOPER_PAYLOAD", request.mDeveloperPayload);
				Bundle response = service.sendBillingRequest(bundle);
				// Stored on the request before it is handed to GooglePlayManager, so the id
				// travels with the response code.
				request.mRequestId = response.getLong("REQUEST_ID", -1);

				BillingConsts.ResponseCode code = responseCode(response);
				GooglePlayManager.responseCodeReceived(mContext, request, code);
				PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
				// Every code reaches GooglePlayManager through responseCodeReceived, but the buy
				// page intent is passed on only for RESULT_OK with an intent present.
				if (code == BillingConsts.ResponseCode.RESULT_OK && pendingIntent != null)
				{
					GooglePlayManager.buyPageIntentResponse(pendingIntent, new Intent());
				}
			}
		});
	}

	public void unbind()
	{
		// Clearing first means requests still queued never run, not even with null.
		mPendingRequests.clear();
		// The receiver is registered only when mService was set, so it is unregistered under the
		// same condition.
		if (mService != null)
		{
			mContext.unregisterReceiver(mPurchaseStateReceiver);
			mService = null;
		}
		if (mBinding)
		{
			mBinding = false;
			mContext.unbindService(this);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		mService = IMarketBillingService.Stub.asInterface(binder);
		if (mService != null)
		{
			mContext.registerReceiver(mPurchaseStateReceiver, new IntentFilter(PURCHASE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
		}
		else
		{
			logger.warning("the billing service gave no usable binder");
		}
		// Requests queued while binding run in order with the same service, or all with null when
		// the binder was unusable.
		while (!mPendingRequests.isEmpty())
		{
			mPendingRequests.removeFirst().run(mService);
		}
		// After an unusable binder, unbind resets mBinding so the next request tries to bind
		// again.
		if (mService == null) unbind();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		unbind();
	}

	/** Runs the request at once while bound, else after the bind; a refused bind runs it with no service */
	private void runRequest(BillingRequest request)
	{
		if (mService != null)
		{
			request.run(mService);
			return;
		}
		mPendingRequests.add(request);
		if (!mBinding)
		{
			mBinding = true;
			Intent intent = new Intent(BIND_ACTION).setPackage(MARKET_PACKAGE);
			// On a refused bind this request is already queued; unbind clears the queue first, so
			// the request runs once, here, with null.
			if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE))
			{
				logger.warning("could not bind to the billing service");
				unbind();
				request.run(null);
			}
		}
	}

	private Bundle makeRequestBundle(String method)
	{
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		return request;
	}

	private static BillingConsts.ResponseCode responseCode(Bundle response)
	{
		// A missing RESPONSE_CODE reads as -1 and so becomes RESULT_ERROR.
		return BillingConsts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE", -1));
	}
}
