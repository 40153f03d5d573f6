/*
 * Holds the whole billing session in static fields and routes traffic between BillingService and
 * one UnityPurchaseListener. init builds the service, a Handler and the listener once, then starts
 * a billing check; the request methods throw until init has run. The service reports back through
 * the static response methods, which forward each result to the listener on the UI thread, or for
 * purchase states through the listener's Handler. clear unbinds the service and resets the flags
 * so a later init starts a fresh session.
 */
package eu.zenlavio.androidlib.billing.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import eu.zenlavio.androidlib.AndroidLib;

import java.util.logging.Logger;

/**
 * Static class to control and communicate with the Google Play
 *
 */
public class GooglePlayManager 
{
	private static final Logger logger = Logger.getLogger(GooglePlayManager.class.getSimpleName());
	
	private static Handler mHandler = null;
	private static BasePurchaseListener mPurchaseListener = null;
	private static boolean mInitialized = false;
	/**
	 * Set while a billing-support check is outstanding so checkBilling does not start a second
	 * one; cleared by a false onCheckBillingResponse or by any checkBillingSupportedResponse.
	 */
	private static boolean mIsCheckingBilling = false;
	private static Activity mActivity = null;
	private static BillingService mBillingService = null;
	private static boolean mBillingSupported = false;
	
	public static BillingService getBillingService() {
		return mBillingService;
	}
	
    public static boolean isBillingSupported() {
		return mBillingSupported;
	}
	
	private GooglePlayManager(){
		
	}
	
	public static void init(Activity activity)
	{
		// Repeated calls, such as one per onResume, do nothing until clear resets this flag.
		if(!mInitialized)
		{
			mInitialized = true;
			mBillingService = new BillingService();			
			mActivity = activity;
			// The no-argument Handler binds to the calling thread's Looper, so init must run on a
			// thread that has one, such as the UI thread.
			mHandler = new Handler();
			mPurchaseListener = new UnityPurchaseListener(activity, mHandler);
						
			AndroidLib.setAppContext(activity);
			
			setServiceContext(activity);
			checkBilling();
		}
	}
	
	/**
	 * Check if billing is possible on this device
	 */
	public static void checkBilling()
	{
		checkIfInitialized();
		if(!mIsCheckingBilling){
			mIsCheckingBilling = true;
			mBillingService.checkBillingSupported();
		}
	}
	
	public static void requestPurchase(String sku)
	{
		checkIfInitialized();
		// Sends an empty string as the developer payload.
		mBillingService.requestPurchase(sku, "");
	}
	
	
	/**
	 * Handles the result of a billing check; notifies the listener if billing is not available
	 */
	public static void onCheckBillingResponse(boolean enabled){
		// A true result changes nothing here, so mIsCheckingBilling stays set until
		// checkBillingSupportedResponse clears it.
		if(!enabled){
			mIsCheckingBilling = false;
			if(mPurchaseListener != null){
				mPurchaseListener.onCannotConnect();
			}
		}	
		
	}
	
	private static void checkIfInitialized()
	{
		if(!mInitialized)
		{
			throw new RuntimeException("Call to GooglePlayManager before it's init()!");
		}
	}
	
	public static void checkBillingSupportedResponse(boolean enabled)
	{
		// Unlike the other response methods this one skips checkIfInitialized, so it can run after
		// clear; the listener is then null and no callback is made.
		mIsCheckingBilling = false;
		
		mBillingSupported = enabled;
		
		if(!enabled && mPurchaseListener != null)
		{
			if(mActivity == null) throw new RuntimeException("Got no current activity while having purchaseListener, I must die.");
			mActivity.runOnUiThread(new Runnable(){
				public void run() {					
					mPurchaseListener.onBillingNotSupported();
				}				
			});					
		}
		
	}
	
	/**Opens the GooglePlayPage when billing-Code is called*/
	public static void buyPageIntentResponse ( final PendingIntent pendingIntent,final Intent intent)
	{
		checkIfInitialized();
		//TODO how do we handle that? should we show a message that the game is trying to load it's purchase UI? Or lock the UI and show a background screenshot?
		if(mPurchaseListener != null)
		{			
			if(mActivity == null) throw new RuntimeException("Got no current activity while having purchaseListener, I must die.");
			mActivity.runOnUiThread(new Runnable(){
				public void run() {					
					mPurchaseListener.startBuyPageActivity(pendingIntent, intent);
				}				
			});
		}
		else{
			logger.config("UI is not running");
		}
	}
	
	/**Passes a purchase state change to the purchase listener*/
    public static void purchaseResponse(final Context context, final BillingConsts.PurchaseState purchaseState, final String productId,
    		final String orderId,
    		final long purchaseTime, final String developerPayload) {

    	checkIfInitialized();
        
        new Thread(new Runnable() { public void run(){
			// The state is handed over on a new thread holding the class lock, and
			// postPurchaseStateChange then moves the callback onto the Handler's thread.
			synchronized(GooglePlayManager.class) 
			{
				if(mPurchaseListener != null){
					mPurchaseListener.postPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
				}
			}    		        	
        }}).start();
        
    }
    
    /**Passes the response code of the last purchase request to the purchase listener*/
    public static void responseCodeReceived(Context context, final BillingService.RequestPurchase request, final BillingConsts.ResponseCode responseCode) {
    	checkIfInitialized();
        
        if(mPurchaseListener != null)
		{			
        	if(mActivity == null) throw new RuntimeException("Got no current activity while having purchaseListener, I must die.");
			mActivity.runOnUiThread(new Runnable(){
				public void run() {			
					mPurchaseListener.onRequestPurchaseResponse(request, responseCode);
				}				
			});		
		}
    }
    
    public static void setServiceContext(Context ctx)
    {
    	// Does nothing before init, when no service exists yet.
    	if(mBillingService != null) mBillingService.setContext(ctx);
    }
    
    public static void clear()
    {
    	if(mBillingService != null)
    	{
    		// Unbinds before dropping the reference; the next init creates a new service.
    		mBillingService.unbind();
    		mBillingService = null;
    	}
    	
    	mHandler = null;
		mPurchaseListener = null;
		mBillingSupported = false;
		mIsCheckingBilling = false;
		mInitialized = false;
    }
}
