/*
 * Talks to Google Play's billing service in a fixed order. startSetup binds the service and
 * records whether subscriptions are supported, and only after it succeeds may queryInventoryAsync,
 * launchPurchaseFlow or consumeAsync run. These three share one busy flag: flagStartAsync claims
 * it, flagEndAsync clears it, and a second start while it is held throws IllegalStateException.
 * The inventory query and consume run on a new thread against the service reference taken at call
 * time, while the buy flow parks its listener and request code until the activity passes the
 * result to handleActivityResult. After dispose, startSetup and the three operations throw.
 */
package com.lorlabex.sdk.Payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.lorlabex.sdk.KGLogger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The SDK's client of Google Play's in-app billing service (API 3): binds the service, queries the
 * owned purchases, runs the buy flow and consumes purchases. Each purchase's signature is checked
 * against the app's public key (SHA1withRSA over the purchase JSON); a purchase that fails the
 * check is reported as a failure and left out of the inventory. Listeners of the async calls are
 * called on the main thread.
 */
public class IabHelper {

    private static final String LOG_TAG = IabHelper.class.getSimpleName();

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // IabHelper's own response codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These negative codes are assigned by IabHelper itself; for example, -1002 is used when a
     * bundle's response code is neither an Integer nor a Long.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Product types
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Passed as the API version to every service call, including isBillingSupported, getBuyIntent,
     * getPurchases and consumePurchase.
     */
    private static final int API_VERSION = 3;
    /**
     * The bind intent is restricted to this package by setPackage, so only a service of that
     * package can resolve it.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    // The billing service, once bound; null before setup and after dispose
    public volatile IInAppBillingService mService;

    /**
     * The application context when one exists, so the service binding is not tied to a short-lived
     * activity; dispose sets it to null.
     */
    private Context context;
    private final String packageName;
    private final String base64PublicKey;
    /**
     * Carries the results of the worker threads over to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection serviceConnection;

    private boolean debugLog = false;
    /**
     * These flags are volatile because the worker threads read disposed and subscriptionsSupported
     * without taking a lock.
     */
    private volatile boolean setupDone = false;
    private volatile boolean disposed = false;
    private volatile boolean subscriptionsSupported = false;
    /**
     * Guarded by the synchronized methods flagStartAsync and flagEndAsync.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    // The buy flow waiting for its activity result
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * packageName is read from the context that was passed in. The key is used only by
     * verifyPurchase, so a null or empty key makes every signature check fail, and every purchase
     * then comes back as failed or left out.
     */
    public IabHelper(Context context, String base64PublicKey) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.packageName = context.getPackageName();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds Google Play's billing service and checks that it supports in-app products with API 3.
     * The listener gets billing unavailable (3) when no such service is on the device.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // setupDone turns true only inside onServiceConnected, after the in-app check passes, so a
        // helper whose setup failed may call startSetup again.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (disposed) {
                    return;
                }
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Only the in-app answer decides the result. The subscription check merely
                    // sets subscriptionsSupported, so setup succeeds even when it returns a
                    // non-zero code.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    } else {
                        subscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                                == BILLING_RESPONSE_RESULT_OK;
                        setupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is cleared; setupDone and subscriptionsSupported keep
                // their values.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // Binding is attempted only when at least one service resolves for the intent. If none
        // does, or bindService returns false, the listener receives code 3 at once on the calling
        // thread and serviceConnection stays null.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty() && context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = connection;
        } else if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; the helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        // Worker threads check disposed before posting, so listeners of operations still running
        // when this is set are not called.
        disposed = true;
        context = null;
        serviceConnection = null;
        mService = null;
        // With no parked listener, handleActivityResult returns false from here on.
        purchaseListener = null;
    }

    /** Looks up the owned in-app purchases (and subscriptions, where supported) on a background thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The worker uses this captured reference even if onServiceDisconnected or dispose later
        // sets mService to null.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Subscriptions are queried only when the in-app query returned 0 and
                    // subscriptions are supported. For example, in-app 0 followed by subs 6 gives
                    // a result of 6, and the inventory is dropped even though in-app purchases
                    // were added.
                    int response = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                        response = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The flag is cleared before the listener is posted, so the listener can start the
                // next operation, such as consumeAsync, without an IllegalStateException.
                flagEndAsync();
                final IabResult finalResult = result;
                // The listener receives an Inventory only when the result is 0; on any other code
                // it receives null.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                if (!disposed && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    });
                }
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Same flow as the subscription variant, with the product type fixed to "inapp".
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the buy screen of the product and starts it for result; the result
     * comes back through handleActivityResult. A service error ends the flow at once.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // Checked before the service is asked. The flag is released here because no activity
        // result will follow.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            flagEndAsync();
            finishPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData is sent to the service as the developer payload, which comes back in the
            // purchase JSON's developerPayload field.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, packageName, sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle.get(IInAppBillingService.RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                finishPurchase(listener, new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
            // These are stored before the screen starts so that handleActivityResult can match the
            // result. The busy flag stays set until that method runs.
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            // The parked listener is cleared so that a later result with the same request code is
            // not delivered a second time.
            purchaseListener = null;
            finishPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            finishPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the buy screen's result. A paid purchase is reported as success only when its signature
     * verifies; a canceled screen is -1005. Returns false for results of other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The code must equal the one stored by the last launch. For example, launching with 10001
        // and then receiving a result for 5 returns false, and the busy flag stays set.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The flag is released before any outcome is reported, including a null intent.
        flagEndAsync();
        if (data == null) {
            finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        Bundle extras = data.getExtras();
        // Missing extras give a null code, which getResponseCode treats as 0.
        int response = getResponseCode(extras != null ? extras.get(IInAppBillingService.RESPONSE_CODE) : null);
        String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                finishPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // The JSON is parsed before verification so that the sku is available for the
                // failure message; text that is not JSON gives -1002.
                purchase = new Purchase(purchaseItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // The signature is checked against the raw purchaseData string exactly as received,
            // not against the parsed fields.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                KGLogger.e(LOG_TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                finishPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            logDebug("Purchase signature successfully verified.");
            finishPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a non-zero code passes the service's code through, for example 7 when
            // the item is already owned.
            finishPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // Any result code other than RESULT_OK or RESULT_CANCELED ends up here as -1006.
            finishPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes an in-app purchase on a background thread; subscriptions cannot be consumed. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    result = consume(service, purchase);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                // As in the inventory query, the flag is cleared before the listener is posted, so
                // the listener may start another operation.
                flagEndAsync();
                final IabResult finalResult = result;
                if (!disposed && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    /** Ends the async operation in progress, so that the next one may start. */
    public synchronized void flagEndAsync() {
        // Public so that the flag can be cleared from outside, for example when a buy flow's
        // result never reaches handleActivityResult; otherwise every later operation would throw.
        asyncOperation = "";
        asyncInProgress = false;
    }

    private synchronized void flagStartAsync(String operation) {
        // Synchronized with flagEndAsync, which runs on worker threads, so two starts cannot both
        // see the flag clear.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private IabResult consume(IInAppBillingService service, Purchase purchase) throws RemoteException {
        // Any type other than "inapp", such as "subs", returns -1010 without calling the service.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // A null or empty token returns -1007 before any service call.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        // The service's code is returned unchanged; 0 means the purchase was consumed.
        int response = service.consumePurchase(API_VERSION, packageName, token);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successfully consumed sku: " + purchase.getSku());
            return new IabResult(response, "Successful consume of sku " + purchase.getSku());
        }
        return new IabResult(response, "Error consuming sku " + purchase.getSku());
    }

    /**
     * Adds the owned purchases of one type whose signature verifies to the inventory, page by page;
     * a purchase that fails the check is left out. Returns the service's response.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        // The first page is requested with a null token; each page returns the token for the next
        // one.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
            int response = getResponseCode(owned.get(IInAppBillingService.RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            // The two lists must both exist and pair up index by index. A mismatch on any page
            // returns -1002, and the caller then discards purchases already added from earlier
            // pages.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // The signature is checked before parsing. A string with a valid signature but
                // unparseable JSON throws JSONException, and the whole query fails with -1002.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
                } else {
                    KGLogger.e(LOG_TAG, "Purchase signature verification FAILED, left out: " + dataList.get(i));
                }
            }
            // The loop ends when the token is null or empty.
            continueToken = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the purchase JSON under the
     * configured public key (Base64 of an X.509 RSA key); anything unreadable fails.
     */
    private boolean verifyPurchase(String signedData, String signatureBase64) {
        // Any empty input fails here, so a helper built with an empty key rejects every purchase.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            // The key is decoded again on every call; nothing is cached between checks.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(signedData.getBytes(StandardCharsets.UTF_8));
            // Malformed Base64 in either the key or the signature raises IllegalArgumentException,
            // which is caught below and returns false.
            return signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            KGLogger.e(LOG_TAG, "Signature check failed: " + e);
        } catch (IllegalArgumentException e) {
            KGLogger.e(LOG_TAG, "Base64 decoding failed: " + e);
        }
        return false;
    }

    // A bundle's or intent's response code: absent means OK (as billing v3 sends it), Integer or Long
    private static int getResponseCode(Object code) {
        // For example: null gives 0, Integer 7 gives 7, Long 5L gives 5, and a String gives -1002.
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // A Long is cut down to int; billing codes fit within that range.
            return (int) ((Long) code).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Runs on the caller's thread. Errors in launchPurchaseFlow reach the listener before that
     * method returns, and handleActivityResult reports from within the activity's result callback.
     */
    private void finishPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String message) {
        if (debugLog) {
            KGLogger.d(LOG_TAG, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
