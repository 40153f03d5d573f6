/*
 * Turns billing callbacks into UnitySendMessage calls to the Unity object named NativeCode.
 */
package eu.zenlavio.androidlib.billing.core;

import android.app.Activity;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

public class UnityPurchaseListener extends BasePurchaseListener 
{
	public UnityPurchaseListener(Activity activity, Handler handler) {
		super(activity, handler);
	}
	
	@Override
	public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload)
	{
		// Only a PURCHASED state is forwarded, carrying the product id; every other state is
		// dropped.
		if(purchaseState == BillingConsts.PurchaseState.PURCHASED){			
			UnityPlayer.UnitySendMessage("NativeCode", "InAppPurchaseCompleted", productId);
		}
		
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			BillingConsts.ResponseCode responseCode) {
		// Sends a fixed string; neither the request nor the response code is passed on.
		UnityPlayer.UnitySendMessage("NativeCode", "DebugCallback", "onRequestPurchaseResponse");
	}

	/**
	 * An empty product id is sent here and in onBillingNotSupported, so the receiver cannot tell
	 * these two failures apart.
	 */
	@Override
	public void onCannotConnect() {
		// TODO remove that from ingame view
		UnityPlayer.UnitySendMessage("NativeCode", "InAppPurchaseCompleted", "");
	}

	@Override
	public void onBillingNotSupported() {
		// TODO remove that from ingame view
		UnityPlayer.UnitySendMessage("NativeCode", "InAppPurchaseCompleted", "");
	}		
}
