/*
 * Checks payments end to end on a fresh launch from setUp. setUp configures the verification key
 * and logging through initNativeSDK, and gives the local billing service two priced products.
 * installBilling makes the billing bind intent resolve to that service. init() then waits both for
 * paymentInitFinishCallback and for the log line of the owned-purchase check that follows a
 * successful init, so later pay calls see a finished setup. The tests cover init with and without
 * billing, cancelling a purchase, a paid purchase whose signature fails, and helper disposal on
 * destroy.
 */
package com.lorlabex.sdk.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.lorlabex.rob.GameHarness;
import com.lorlabex.rob.MainActivity;
import com.lorlabex.sdk.UnityBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Payments from UnityBridge through the launcher activity, KGGooglePlayIAP and IabHelper to the
 * stand-in of Google Play's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {

    // Base64 of "not a public key": a configured key that verifies no signature
    private static final String KEY = "bm90IGEgcHVibGljIGtleQ==";
    /**
     * A JSON array of product ids. The products reported by paymentInit come back in this order.
     */
    private static final String PRODUCTS = "[\"gem_100\",\"gem_500\"]";

    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * The billing object the app binds to; tests script its buy answers and read its owned
     * purchases.
     */
    private InAppBillingService billing;

    @Before
    public void setUp() {
        GameHarness.reset();
        app = RuntimeEnvironment.getApplication();
        controller = GameHarness.launch();
        UnityBridge.initNativeSDK("{\"googlePlayIAPBase64Key\":\"" + KEY + "\",\"logEnable\":1}");
        billing = new InAppBillingService(app);
        // Prices are in micros: 990000 / 1,000,000 = 0.99, which is reported as "0.99 USD".
        billing.addProduct("gem_100", "inapp", 990000, "USD");
        billing.addProduct("gem_500", "inapp", 4990000, "USD");
    }

    /** Puts the billing service on the device: the bind intent resolves and binds to the stand-in. */
    private void installBilling() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // All three registrations are needed: the package manager must know the service and match
        // its action, and bindService must then hand back the billing object for this intent.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, billing);
    }

    /**
     * Runs paymentInit and waits for its report (the count-th) and for the check of owned
     * purchases that follows a successful one.
     */
    private JSONObject init(int count) throws Exception {
        // ShadowLog keeps every line from the whole test, so the wait below is for one more
        // occurrence than this count, not for any occurrence.
        int checks = logged("no unfinished purchase found");
        UnityBridge.paymentInit(PRODUCTS);
        // count is the total number of init callbacks expected so far. For example, after one
        // failed init, the next successful one is the 2nd.
        GameHarness.await(() -> GameHarness.sent("paymentInitFinishCallback").size() == count
                && logged("no unfinished purchase found") == checks + 1);
        return last("paymentInitFinishCallback");
    }

    private static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KGGooglePlayIAP")) {
            // Substring match on each message logged under the KGGooglePlayIAP tag.
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    private static JSONObject last(String method) throws Exception {
        List<String> messages = GameHarness.sent(method);
        // Parses the newest message. Callers wait for at least one first, since get would fail on
        // an empty list.
        return new JSONObject(messages.get(messages.size() - 1));
    }

    /** Hands the buy screen's answer to the activity that started it, as Google Play does. */
    private void answerBuyScreen(MainActivity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Uses the request code the activity started the intent sender with, so the result is
        // routed to the purchase flow that is waiting for it.
        shadowOf(activity).callOnActivityResult(request.requestCode, billing.buyResultCode, billing.buyResultData);
        // Runs anything posted to the main looper, so callbacks from the purchase result are sent
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paymentInitReportsProductsOrBillingUnavailable() throws Exception {
        // A null or empty product list is ignored: even after idling the main looper, no callback
        // is sent.
        UnityBridge.paymentInit(null);
        UnityBridge.paymentInit("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameHarness.sent("paymentInitFinishCallback").isEmpty());

        // No billing service on the device
        UnityBridge.paymentInit(PRODUCTS);
        GameHarness.await(() -> GameHarness.sent("paymentInitFinishCallback").size() == 1);
        // Reported when the billing service is not on the device.
        assertEquals(52001, last("paymentInitFinishCallback").getInt("errorCode"));

        installBilling();
        // The second callback overall, since the failed init above sent the first.
        JSONObject result = init(2);
        assertEquals(0, result.getInt("errorCode"));
        JSONArray products = result.getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("gem_100", products.getJSONObject(0).getString("productId"));
        assertEquals(990000, products.getJSONObject(0).getLong("price_amount_micros"));
        assertEquals("0.99 USD", products.getJSONObject(0).getString("price"));
        assertEquals("gem_500", products.getJSONObject(1).getString("productId"));
        assertEquals(4990000, products.getJSONObject(1).getLong("price_amount_micros"));
    }

    @Test
    public void payStartsBuyFlowAndCancelEndsIn52002() throws Exception {
        MainActivity activity = controller.get();
        installBilling();
        UnityBridge.pay("gem_100", "payload-1");
        // Before any init, pay starts no buy screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        init(1);
        // After init, an id not in PRODUCTS starts no buy screen either.
        UnityBridge.pay("gem_999", "payload-1");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        UnityBridge.pay("gem_100", "payload-1");
        // The purchase flow uses request code 10001; answerBuyScreen reads it back from this
        // request.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent buyScreen = shadowOf(app).getNextStartedActivity();
        assertEquals("gem_100", buyScreen.getStringExtra("sku"));
        // Nothing is reported while the buy screen is still open.
        assertTrue(GameHarness.sent("payFinishCallback").isEmpty());

        // billing has not been told the purchase was paid, so its answer ends the flow with 52002,
        // as for a cancel.
        answerBuyScreen(activity);
        assertEquals(1, GameHarness.sent("payFinishCallback").size());
        assertEquals(52002, last("payFinishCallback").getInt("errorCode"));
    }

    @Test
    public void paidPurchaseWithBadSignatureIsNeitherDeliveredNorConsumed() throws Exception {
        installBilling();
        init(1);
        // The purchase is reported as paid with this signature, which doesn't verify under KEY.
        billing.reportNextPurchasePaid("c2lnbmVkIGJ5IG5vYm9keQ==");
        UnityBridge.pay("gem_100", "payload-2");
        answerBuyScreen(controller.get());
        assertEquals(1, GameHarness.sent("payFinishCallback").size());
        // 52005 is reported for the failed verification, and nothing is delivered as bought.
        assertEquals(52005, last("payFinishCallback").getInt("errorCode"));

        // Consuming the unverified purchase produces no callback, even after the looper is idled.
        UnityBridge.consumePurchase("{\"productId\":\"gem_100\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameHarness.sent("consumePuchaseFinishCallback").isEmpty());
        // Queries billing directly with API version 3 to show the purchase is still owned and was
        // not consumed.
        List<String> owned = billing.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList(IInAppBillingService.INAPP_PURCHASE_ITEM_LIST);
        assertEquals(1, owned.size());

        // Google Play still reports it as owned; the next init's inventory leaves it out
        assertEquals(0, init(2).getInt("errorCode"));
        // The new init sends no further payFinishCallback, so the owned but unverified purchase is
        // not handed to Unity.
        assertEquals(1, GameHarness.sent("payFinishCallback").size());
    }

    @Test
    public void destroyDisposesHelperAndPayWaitsForNewInit() throws Exception {
        installBilling();
        init(1);
        // Copied now, so the list can't change before it is compared after destroy.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertFalse(bound.isEmpty());

        controller.pause().stop().destroy();
        // Destroying the activity unbinds every connection the init made.
        assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(bound));
        UnityBridge.pay("gem_100", "payload-3");
        // After destroy, pay starts nothing on the old activity.
        assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());

        MainActivity again = GameHarness.launch().get();
        // The second init callback overall. pay works again only once this new init has finished.
        init(2);
        UnityBridge.pay("gem_100", "payload-3");
        assertNotNull(shadowOf(again).getLastIntentSenderRequest());
    }
}
