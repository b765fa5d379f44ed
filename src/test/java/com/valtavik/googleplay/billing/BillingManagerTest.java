/*
 * Exercises BillingManager while BillingClient's static setters control the setup response code,
 * the products on offer, whether the next flow pays and whether subscriptions are supported. start
 * resets these and adds one one-time product and one subscription. Purchase results and errors
 * arrive as JSON strings on the listener given to initialize and collect in results. Request
 * methods answer on their own listeners. The main looper is idled after calls whose answers come
 * later, and timed idling checks the reconnect schedule.
 */
package com.valtavik.googleplay.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.valtavik.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	private final List<String> connection = new ArrayList<>();
	private final List<String> results = new ArrayList<>();
	/**
	 * Each connection event is logged as a short string, such as failed 3, so order and count can
	 * be asserted.
	 */
	private final BillingManager.ConnectionListener connectionListener = new BillingManager.ConnectionListener() {
		public void connectionSuccess() { connection.add("success"); }
		public void connectionFailed(int responseCode, String debugMessage) { connection.add("failed " + responseCode); }
		public void disconnected() { connection.add("disconnected"); }
	};
	private BillingManager billing;

	@Before
	public void start() throws Exception {
		BillingClient.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		billing = new BillingManager();
		// Prices are in micros: 990000 is 0.99 EUR and 4990000 is 4.99.
		BillingClient.addProduct(new ProductDetails("{productId:coins,type:inapp,title:Coins,description:Bag,"
				+ "oneTimePurchaseOfferDetails:{priceCurrencyCode:EUR,priceAmountMicros:990000}}"));
		BillingClient.addProduct(new ProductDetails("{productId:vip,type:subs,title:VIP,description:Monthly,"
				+ "subscriptionOfferDetails:[{offerToken:vip-month,pricingPhases:[{priceCurrencyCode:EUR,priceAmountMicros:4990000}]}]}"));
	}

	/**
	 * Initializes with results::add as the purchase listener, then requests the given ids into a
	 * listener that discards its answer.
	 */
	private void connect(String... productIds) {
		billing.initialize("account-1", connectionListener, results::add);
		idle();
		billing.requestProducts(productIds, json -> {});
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first entry of the named array in the latest result.
	 */
	private JSONObject first(String list) throws JSONException {
		return new JSONObject(results.get(results.size() - 1)).getJSONArray(list).getJSONObject(0);
	}

	/**
	 * Asserts that a listener got exactly one answer, then parses it.
	 */
	private static JSONObject only(List<String> answers) throws JSONException {
		assertEquals(1, answers.size());
		return new JSONObject(answers.get(0));
	}

	@Test
	public void connectsAndListsTheProductsThatExist() throws Exception {
		connect();
		assertEquals(List.of("success"), connection);
		List<String> answers = new ArrayList<>();
		// An id with no product is dropped without an error, so three ids give two products and an
		// empty errors array.
		billing.requestProducts(new String[]{"coins", "vip", "gone"}, answers::add);
		idle();
		JSONObject list = only(answers);
		assertEquals(2, list.getJSONArray("products").length());
		JSONObject coins = list.getJSONArray("products").getJSONObject(0);
		assertEquals("coins", coins.getString("productId"));
		assertEquals(990000, coins.getLong("price_amount_micros"));
		assertEquals(4990000, list.getJSONArray("products").getJSONObject(1).getLong("price_amount_micros"));
		assertEquals(0, list.getJSONArray("errors").length());
	}

	@Test
	public void oneTimeProductIsBoughtOnlyWhenPaidThenOwnedUntilFinished() throws Exception {
		connect("coins");
		billing.purchaseProduct("coins");
		idle();
		// Without payNextFlow the flow ends as a user cancel, reported in errors.
		assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, first("errors").getInt("code"));

		BillingClient.payNextFlow();
		billing.purchaseProduct("coins");
		idle();
		JSONObject purchase = first("purchases");
		assertEquals("coins", purchase.getString("productId"));
		assertEquals("inapp", purchase.getString("type"));
		// purchaseState 1 is Play Billing's purchased state.
		assertEquals(1, purchase.getInt("purchaseState"));

		List<String> owned = new ArrayList<>();
		billing.requestPurchases(owned::add);
		idle();
		String token = purchase.getString("purchaseToken");
		assertEquals(token, only(owned).getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));

		// Finishing an inapp purchase removes it from the owned list that requestPurchases
		// returns.
		billing.finishTransaction("inapp", token);
		idle();
		owned.clear();
		billing.requestPurchases(owned::add);
		idle();
		assertEquals(0, only(owned).getJSONArray("purchases").length());
	}

	@Test
	public void subscriptionIsBoughtRestoredAndAcknowledged() throws Exception {
		connect("vip");
		BillingClient.payNextFlow();
		billing.purchaseProduct("vip");
		idle();
		String token = first("purchases").getString("purchaseToken");

		List<String> restored = new ArrayList<>();
		billing.restorePurchases(restored::add);
		idle();
		JSONObject list = only(restored);
		assertTrue(list.getBoolean("restored"));
		assertEquals("subs", list.getJSONArray("purchases").getJSONObject(0).getString("type"));

		// A subscription is acknowledged instead, and the outcome is only logged. An unknown token
		// logs a failure with code 8, Play Billing's item-not-owned code.
		billing.finishTransaction("subs", token);
		billing.finishTransaction("subs", "unknown-token");
		idle();
		List<String> logs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Valtavik")) logs.add(item.msg);
		assertTrue(logs.contains("[BillingManager] onAcknowledgePurchaseResponse: Success."));
		assertTrue(logs.stream().anyMatch(m -> m.startsWith("[BillingManager] onAcknowledgePurchaseResponse: Failed. Code: 8")));
	}

	@Test
	public void notReadyUntilSetupSucceedsAndReconnectsWithADoublingDelay() throws Exception {
		BillingClient.setSetupResponseCode(3);
		connect();
		billing.purchaseProduct("coins");
		// Before setup succeeds, purchase and restore answer at once with code -1, with no idling.
		assertEquals(-1, first("errors").getInt("code"));
		List<String> answers = new ArrayList<>();
		billing.restorePurchases(answers::add);
		assertEquals(-1, only(answers).getJSONArray("errors").getJSONObject(0).getInt("code"));

		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Retries double their delay. The first fails at 1000 ms, so nothing new has come by 999
		// ms. The second, 2000 ms later at 3000 ms, succeeds once setup is allowed to.
		main.idleFor(Duration.ofMillis(999));
		assertEquals(List.of("failed 3"), connection);
		main.idleFor(Duration.ofMillis(1));
		main.idleFor(Duration.ofMillis(1999));
		assertEquals(List.of("failed 3", "failed 3"), connection);
		BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
		main.idleFor(Duration.ofMillis(1));
		assertEquals("success", connection.get(2));

		// A success resets the delay to one second.
		BillingClient.disconnect();
		main.idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("disconnected", "success"), connection.subList(3, 5));

		BillingClient.disconnect();
		// After uninitialize, a disconnect schedules no new attempt, so the sixth entry is that
		// last disconnected.
		billing.uninitialize();
		main.idleFor(Duration.ofMinutes(20));
		assertEquals(6, connection.size());
	}

	@Test
	public void refusesUnknownProductsAndUnsupportedSubscriptions() throws Exception {
		BillingClient.addProduct(new ProductDetails("{productId:pass,type:subs,subscriptionOfferDetails:"
				+ "[{offerToken:a,pricingPhases:[]},{offerToken:b,pricingPhases:[]}]}"));
		BillingClient.addProduct(new ProductDetails("{productId:plan,type:subs,subscriptionOfferDetails:[]}"));
		connect("pass", "vip", "plan");
		// An id that was never loaded gets ITEM_UNAVAILABLE. pass, with two offers, is refused
		// with -2, and plan, with none, with an error that names it.
		billing.purchaseProduct("nothing");
		assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, first("errors").getInt("code"));
		billing.purchaseProduct("pass");
		assertEquals(-2, first("errors").getInt("code"));
		billing.purchaseProduct("plan");
		assertEquals("plan", first("errors").getString("productId"));

		// Without subscription support a subs purchase fails with that message, and restore
		// reports -2.
		BillingClient.setSubscriptionsSupported(false);
		billing.purchaseProduct("vip");
		assertEquals("Google play not support subscriptions.", first("errors").getString("message"));
		List<String> answers = new ArrayList<>();
		billing.restorePurchases(answers::add);
		assertEquals(-2, only(answers).getJSONArray("errors").getJSONObject(0).getInt("code"));
	}

	@Test
	public void purchaseUpdateHoldingOtherProductsAsksForAllPurchases() throws Exception {
		connect("coins");
		BillingClient.payNextFlow();
		billing.purchaseProduct("coins");
		Purchase bundle = new Purchase("{productIds:[coins,gems],purchaseToken:t1,purchaseState:1}", "");
		// The update is handed in directly. Because it also lists a product that was not loaded,
		// the purchase result is followed by a full purchase list marked restored false.
		billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(bundle));
		idle();
		assertEquals(2, results.size());
		assertEquals("coins", new JSONObject(results.get(0)).getJSONArray("purchases").getJSONObject(0).getString("productId"));
		assertFalse(new JSONObject(results.get(1)).getBoolean("restored"));
		assertEquals(1, new JSONObject(results.get(1)).getJSONArray("purchases").length());
	}

	@Test
	public void productChoosesItsOneTimeOfferAndDescribesOnlyKnownTypes() throws Exception {
		String offers = "{productId:p,type:inapp,oneTimePurchaseOfferDetailsList:[{purchaseOptionId:legacy-base},{purchaseOptionId:%s}]}";
		// Of the one-time offers, the one that isn't legacy-base wins. legacy-base is taken only
		// when it is alone.
		assertEquals("promo", new BillingProduct(new ProductDetails(String.format(offers, "promo"))).getOneTimeDetails().getPurchaseOptionId());
		String legacyOnly = "{productId:p,type:inapp,oneTimePurchaseOfferDetailsList:[{purchaseOptionId:legacy-base}]}";
		assertEquals("legacy-base", new BillingProduct(new ProductDetails(legacyOnly)).getOneTimeDetails().getPurchaseOptionId());
		// A product of type bundle yields empty JSON.
		assertEquals(0, new BillingProduct(new ProductDetails("{productId:x,type:bundle}")).toJSON().length());
	}
}
