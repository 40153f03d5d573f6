/*
 * Tests the game activity's lifecycle hooks, its analytics event parsing and the billing flow,
 * reading results from the log lines the code writes under its tags. registerBillingService makes
 * the bind to the market package succeed; without it the bind is refused. Tests idle the main
 * looper so queued billing callbacks can run. destroyGame tears down whichever activity a test
 * left running, since GooglePlayManager keeps its billing service in static state.
 */
package eu.zenlavio.ttrucks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.talrador.unityLauncher.UnityLauncherActivity;

import eu.zenlavio.androidlib.billing.core.GooglePlayManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game activity with the stand-ins for Unity, the analytics service and the billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityLauncherActivityTest
{
	private ActivityController<UnityLauncherActivity> game;

	@After
	public void destroyGame()
	{
		// Pause, stop and destroy in lifecycle order; destroy clears the billing service
		// GooglePlayManager holds, as the first test checks.
		if (game != null) game.pause().stop().destroy();
	}

	private static List<String> logs(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static IMarketBillingService.Stub registerBillingService()
	{
		IMarketBillingService.Stub service = new IMarketBillingService.Stub(RuntimeEnvironment.getApplication());
		// Robolectric hands this object to bindService for the given market component, so the bind
		// succeeds instead of being refused.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"), service);
		return service;
	}

	private static void runMainUntil(String tag, String message) throws InterruptedException
	{
		for (int i = 0; i < 500 && !logs(tag).contains(message); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(logs(tag).contains(message));
	}

	@Test
	public void gameActivityRunsAnalyticsSessionAndBilling()
	{
		game = Robolectric.buildActivity(UnityLauncherActivity.class).create().start();
		assertTrue(logs("FlurryAgent").contains("onStartSession YOUR_FLURRY_API_KEY"));

		game.resume();
		// resume creates the billing service, and destroy below clears it again.
		assertNotNull(GooglePlayManager.getBillingService());

		game.pause().stop();
		assertTrue(logs("FlurryAgent").contains("onEndSession"));
		game.destroy();
		assertNull(GooglePlayManager.getBillingService());

		// the next game activity checks billing again, though the first was gone before its answer
		game = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		// Idling lets the queued billing check run; with no service registered it fails, and the
		// game is sent InAppPurchaseCompleted with an empty argument.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("Unity").contains("UnitySendMessage NativeCode.InAppPurchaseCompleted()"));
	}

	@Test
	public void sendFlurryDataLogsEventsWithTheirParameters()
	{
		// An event splits at | into a name and #-separated key and value pairs, here truck=tipper
		// and price=300.
		MyUnityPlayerActivity.sendFlurryData("truckBought|truck#tipper#price#300");
		MyUnityPlayerActivity.sendFlurryData("levelStarted");
		// An odd number of parts, here three, logs nothing, so two events are expected below.
		MyUnityPlayerActivity.sendFlurryData("odd|truck#tipper#price");

		List<String> events = logs("FlurryAgent");
		assertEquals(2, events.size());
		// Only the prefix and the pairs are checked, since the order in which the map prints is
		// not fixed.
		assertTrue(events.get(0).startsWith("logEvent truckBought {"));
		assertTrue(events.get(0).contains("truck=tipper") && events.get(0).contains("price=300"));
		assertEquals("logEvent levelStarted", events.get(1));
	}

	@Test
	public void billingCheckOnResume()
	{
		game = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Without a registered service the bind is refused, billing is unsupported and the game is
		// told through InAppPurchaseCompleted().
		assertFalse(GooglePlayManager.isBillingSupported());
		assertTrue(logs("Unity").contains("UnitySendMessage NativeCode.InAppPurchaseCompleted()"));
		game.pause().stop().destroy();
		// Clears the logs so the check below sees only lines from the next activity.
		ShadowLog.clear();

		registerBillingService();
		game = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GooglePlayManager.isBillingSupported());
		assertFalse(logs("Unity").contains("UnitySendMessage NativeCode.InAppPurchaseCompleted()"));
	}

	@Test
	public void purchaseStartsTheBuyPageAndCompletesOnlyWhenPaid() throws Exception
	{
		IMarketBillingService.Stub service = registerBillingService();
		game = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric sends the buy page's PendingIntent as it starts it: the user leaves the page
		GooglePlayManager.requestPurchase("some.sku");
		// The first request reaches the buy page, and its response is reported to the game as a
		// debug callback.
		assertTrue(logs("Unity").contains("UnitySendMessage NativeCode.DebugCallback(onRequestPurchaseResponse)"));
		assertNotNull(shadowOf(game.get()).getLastIntentSenderRequest());

		// Sets state 0, which BillingConsts decodes as PURCHASED, so the second request completes
		// the purchase.
		service.setPurchaseState(0);
		GooglePlayManager.requestPurchase("some.sku");

		runMainUntil("Unity", "UnitySendMessage NativeCode.InAppPurchaseCompleted(some.sku)");
		// Waits and idles again so that a second completion, if one were sent, would be counted.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one completion: the first request, left without paying, never completes.
		assertEquals(1, logs("Unity").stream().filter(msg -> msg.contains("InAppPurchaseCompleted")).count());
	}
}
