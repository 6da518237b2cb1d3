/*
 * Talks to the store's in-app billing service over a bound binder. startSetup binds and checks
 * support; inventory queries and consumes then run on a fresh worker thread, while sku details run
 * on the caller's thread. startAsync, cancelPendingTask and runAsync share asyncInProgress and
 * mAsyncId, so at most one operation is pending and a cancelled one's answer is dropped. A
 * purchase runs from launchPurchaseFlow, which stores the listener and request code, to
 * handleActivityResult, which claims them once. Each purchase read from the store passes
 * verifiedPurchase against the public key first.
 */
package com.dc.angry.google_pay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.Supplier;

/**
 * In-app billing (version 3) client of the store's billing service. It runs one async operation at
 * a time, and answers its listeners on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** True from the start of an async operation until it answers or is cancelled. */
    public boolean asyncInProgress;
    /**
     * Name of the pending operation, used only in the message when a second operation is refused.
     */
    private String mAsyncOperation = "";
    /** Counts the async operations started or cancelled; a stale one does not answer. */
    private int mAsyncId;
    private final Context mContext;
    private final String mPublicKey;
    /**
     * Worker threads post their answers here so that listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when startSetup's connection comes up; every billing call goes through it.
     */
    private IInAppBillingService mService;
    private boolean mSetupDone;
    /**
     * Kept from launchPurchaseFlow until handleActivityResult, which answers only for this code
     * while mPurchaseListener is set.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** publicKey: the app's base64 X.509 RSA key, that checks each purchase's signature. */
    public IabHelper(Context context, String publicKey) {
        mContext = context;
        mPublicKey = publicKey;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** Binds the store's billing service and answers whether it supports in-app billing. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs on the main thread when the service connects. asInterface gives null for a
                // null binder, which is then reported as billing unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only a response of 0 marks setup done; an unsupported version or a remote
                // failure leaves isSetupDone false.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 unavailable."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Setting the package makes the intent explicit, so only the store's app can take the
        // bind.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // bindService returns false when nothing answers the intent. The connection then never
        // fires, so the listener gets code 3 here, synchronously.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases on a worker thread, following the store's continuation token when
     * moreSkus is true; a failure answers a null inventory.
     */
    public void queryInventoryAsync(boolean moreSkus, QueryInventoryFinishedListener listener) {
        runAsync("refresh inventory", () -> {
            Inventory inventory = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            try {
                // A null token asks for the first page; with moreSkus false the loop stops after
                // that one page.
                String token = null;
                do {
                    token = queryPurchases(inventory, token);
                } while (moreSkus && token != null);
            } catch (IabException e) {
                // Any failing page, or a single bad signature, discards the purchases already read
                // and answers a null inventory.
                result = e.getResult();
                inventory = null;
            }
            IabResult answer = result;
            Inventory answerInventory = inventory;
            return () -> listener.onQueryInventoryFinished(answer, answerInventory);
        });
    }

    private String queryPurchases(Inventory inventory, String continuationToken) throws IabException {
        try {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel, matched by index. The first purchase that
            // fails verification throws and ends the whole query.
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(verifiedPurchase(data.get(i), signatures.get(i)));
            }
            // A null token marks the last page and ends queryInventoryAsync's loop.
            return owned.getString("INAPP_CONTINUATION_TOKEN");
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        }
    }

    /** The store's details JSON for each sku, or null when the store fails. */
    public ArrayList<String> querySkuDetails(ArrayList<String> skus) {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            // Runs on the caller's thread and outside startAsync, so it neither waits for nor
            // blocks a pending operation.
            return details.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK ? details.getStringArrayList("DETAILS_LIST") : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Starts the store's purchase screen for a result with requestCode; handleActivityResult takes
     * that result. extraData goes to the store as the developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws IllegalStateException before any store call when another operation is pending.
        startAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent screen = buy.getParcelable("BUY_INTENT");
                // Stored before the screen starts, since the screen's result comes back through
                // handleActivityResult.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // The operation stays pending until handleActivityResult or cancelPendingTask ends
                // it.
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Frees the slot before answering, so the listener may start another operation. The answer
        // comes synchronously, with a null purchase.
        cancelPendingTask();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Takes the purchase screen's result; true only for the pending purchase's request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener;
        // Reading and clearing the listener under one lock means a result is claimed at most once;
        // a repeat with the same code then returns false.
        synchronized (this) {
            listener = mPurchaseListener;
            if (listener == null || requestCode != mRequestCode) {
                return false;
            }
            cancelPendingTask();
        }
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        Purchase purchase = null;
        // A cancelled screen gives -1005 whatever the data holds. Any code other than RESULT_OK,
        // or RESULT_OK without data, gives -1006.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            try {
                // An absent extra fails inside verifiedPurchase, so it comes back as verification
                // failed, code -1003, with a null purchase.
                purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (IabException e) {
                result = e.getResult();
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes the purchase's token on a worker thread. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        runAsync("consume", () -> {
            IabResult result;
            try {
                // The store's own code is passed through, so the listener sees codes such as the 8
                // that GoogleTest expects for a token the store does not hold.
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
            }
            IabResult answer = result;
            return () -> listener.onConsumeFinished(purchase, answer);
        });
    }

    /** Ends the pending async operation; its listener is not called. */
    public synchronized void cancelPendingTask() {
        // Bumping the id makes runAsync drop the answer of any worker still running. Clearing the
        // listener makes handleActivityResult refuse a late result.
        asyncInProgress = false;
        mAsyncId++;
        mPurchaseListener = null;
    }

    private synchronized int startAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        asyncInProgress = true;
        mAsyncOperation = operation;
        // Each start gets a fresh id, which runAsync later compares against mAsyncId.
        return ++mAsyncId;
    }

    /** Runs work on a worker thread, then its answer on the main thread unless it was cancelled. */
    private void runAsync(String operation, Supplier<Runnable> work) {
        // Called on the caller's thread, so a busy helper throws there before any thread starts.
        int id = startAsync(operation);
        new Thread(() -> {
            // The blocking billing calls run here, off the main thread; the Runnable they return
            // only delivers the answer.
            Runnable answer = work.get();
            mMainHandler.post(() -> {
                synchronized (this) {
                    // A different id means this operation was cancelled or a later one has
                    // started, so its answer is dropped. For example, start gives id 4,
                    // cancelPendingTask makes it 5, and the posted answer sees 4 != 5.
                    if (id != mAsyncId) {
                        return;
                    }
                    // Frees the slot before the listener runs, so the listener can start the next
                    // operation without an IllegalStateException.
                    cancelPendingTask();
                }
                answer.run();
            });
        }).start();
    }

    /** A purchase whose signature the public key verifies; any other is refused. */
    private Purchase verifiedPurchase(String purchaseData, String signature) throws IabException {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded on each call. The MIME decoder skips line breaks and other
            // characters outside the base64 alphabet, in the key and in the signature.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(mPublicKey))));
            // The signature covers the exact UTF-8 bytes of the JSON string as the store sent it.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.getMimeDecoder().decode(signature))) {
                // The Purchase constructor parses the JSON, so non-JSON data throws here and is
                // refused below like a bad signature.
                return new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            }
        } catch (Exception e) {
            // A key, signature or purchase that can't be read verifies nothing.
        }
        // Reached both when the signature does not match and when anything above threw.
        throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
    }
}
