/*
 * Wraps the billing callbacks a UI needs: subclasses receive purchase results, request responses
 * and availability failures through the abstract methods, while this base class supplies two
 * shared services. startBuyPageActivity launches the store's PendingIntent, preferring
 * Activity.startIntentSender found by reflection at construction and falling back to
 * PendingIntent.send. postPurchaseStateChange re-posts a state change onto the given Handler so
 * onPurchaseStateChange runs on that Handler's thread. The reflected Method and its reused
 * argument array are set up once and shared by every launch.
 */
package eu.zenlavio.androidlib.billing.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * 
 * An abstract class for google play service
 * 
 *
 */
public abstract class BasePurchaseListener {
	private static final Logger logger = Logger.getLogger(BasePurchaseListener.class.getSimpleName());
	
	/** The activity for on view */
    private final Activity mActivity;
    
	/**
	 * Handler used to post purchase state changes
	 */
    private final Handler mHandler;
    
    /**
     * Parameter types of Activity.startIntentSender: the sender, the fill-in intent, then
     * flagsMask, flagsValues and extraFlags.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    /**
     * Reused on every launch instead of allocated per call, so startBuyPageActivity must not run
     * on two threads at once; the only shown caller, GooglePlayManager, reaches it through
     * runOnUiThread.
     */
    private final Object[] mStartIntentSenderArgs = new Object[5];
    private Method mStartIntentSenderMethod;
    

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            context of the UI 
	 * @param handler
	 * 			  Handler to handling message
	 */
	public BasePurchaseListener(Activity activity, Handler handler) {
		this.mActivity = activity;
		this.mHandler = handler;
		// Runs after mActivity is assigned because the lookup uses the activity's runtime class.
		initCompatibilityLayer();
	}
	
	/**
	 * Looks up Activity.startIntentSender by reflection; stays null if it is not available
	 */
	private void initCompatibilityLayer() {
        mStartIntentSenderMethod = null;
        try {
            // getMethod searches public methods, inherited ones included; on either caught
            // exception the field stays null and every launch takes the PendingIntent.send path.
            mStartIntentSenderMethod = mActivity.getClass().getMethod("startIntentSender",
                START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
    }
	
	/**
	 * request buy page
	 * 
	 * @param pendingIntent
	 * @param intent
	 */
    public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) 
    {
        if (mStartIntentSenderMethod != null) {
            try {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // All three flag arguments are 0, so no intent flags are masked, set or added.
                mStartIntentSenderArgs[2] = 0;
                mStartIntentSenderArgs[3] = 0;
                mStartIntentSenderArgs[4] = 0;
                mStartIntentSenderMethod.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
            	logger.severe("error starting activity" + e.toString());
            }
            // Returns even after a logged failure, so the fallback below never launches the page a
            // second time.
            return;
        }

        try {
            // Request code 0, with intent merged into the pending intent as its fill-in; a
            // canceled intent is only logged and the caller learns nothing of the failure.
            pendingIntent.send(mActivity, 0 /* code */, intent);
        } catch (PendingIntent.CanceledException e) {
            logger.severe("error starting activity" + e.toString());
        }
    }
	
	/**
	 * Post message to hander to handle the purchase response
	 * 
	 * @param purchaseState
	 *            the purchase state
	 * @param productId
	 *            the product id
	 * @param purchaseTime
	 *            the purcahse time
	 * @param developerPayload
	 *            the developer payload
	 */
	public void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState,
			final String productId, final long purchaseTime,
			final String developerPayload) 
	{
		// The parameters are final so the Runnable can capture them; the callback runs later on
		// the Handler's thread, not on the caller's.
		this.mHandler.post(new Runnable() 
		{
			public void run() {
				onPurchaseStateChange(purchaseState, productId, purchaseTime,
						developerPayload);
			}
		});
	}
	
	/**
	 * This is called when a purchase state is changed
	 * 
	 * @param purchaseState
	 *            the purchase state
	 * @param productId
	 *            the product id
	 * @param purchaseTime
	 *            the purchase time
	 * @param developerPayload
	 *            the developer payload
	 */
	public abstract void onPurchaseStateChange(
			BillingConsts.PurchaseState purchaseState, String productId, long purchaseTime,
			String developerPayload);

	/**
	 * This is called when a purchase response is updated
	 * 
	 * @param request
	 *            the request about a purchase
	 * @param responseCode
	 *            the response about a purchase
	 */
	public abstract void onRequestPurchaseResponse(
			BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode);
	
	/**
	 * This is called when the billing check reports that billing is not available. 
	 */
	public abstract void onCannotConnect();
	
	// main thread
	/**
	 * This is called on the main thread when billing is not supported by the device
	 */
	public abstract void onBillingNotSupported();
}
