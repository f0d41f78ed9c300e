// Stand-in for the robotmedia Android Billing Library's BillingController (IAB2 client; not served
// here). Nothing is bought: the stored transactions are empty until a test adds one. Restores go
// to the registered observers on the main looper; purchase signatures are really checked
// (SHA1withRSA against the configured Base64 X.509 public key).
package net.robotmedia.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.robotmedia.billing.model.Transaction;

public class BillingController {
    private static final String TAG = "BillingController";

    public interface IConfiguration {
        String getPublicKey();

        byte[] getObfuscationSalt();
    }

    private static IConfiguration configuration;
    private static final Set<IBillingObserver> observers = new LinkedHashSet<IBillingObserver>();
    private static final List<Transaction> transactions = new ArrayList<Transaction>();
    private static final List<String> confirmedNotifications = new ArrayList<String>();

    public static synchronized void setConfiguration(IConfiguration config) {
        configuration = config;
    }

    public static synchronized void registerObserver(IBillingObserver observer) {
        observers.add(observer);
    }

    public static synchronized boolean unregisterObserver(IBillingObserver observer) {
        return observers.remove(observer);
    }

    /** Tells every observer about every stored transaction, on the main looper. */
    public static synchronized void restoreTransactions(Context context) {
        final List<IBillingObserver> to = new ArrayList<IBillingObserver>(observers);
        final List<Transaction> restored = new ArrayList<Transaction>(transactions);
        Log.i(TAG, "restoreTransactions: " + restored.size() + " stored");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IBillingObserver o : to) {
                    for (Transaction t : restored) {
                        o.onPurchaseStateChanged(t);
                    }
                }
            }
        });
    }

    /** A copy of the stored transactions (an ArrayList). */
    public static synchronized List<Transaction> getTransactions(Context context) {
        return new ArrayList<Transaction>(transactions);
    }

    /**
     * Only records the id, while the real controller confirms it with the billing service.
     */
    public static synchronized void confirmNotifications(Context context, String notifyId) {
        Log.i(TAG, "confirmNotifications: " + notifyId);
        confirmedNotifications.add(notifyId);
    }

    /** Test hook: the notification ids confirmed so far, in order. */
    public static synchronized List<String> getConfirmedNotifications() {
        return new ArrayList<String>(confirmedNotifications);
    }

    /** Test hook: stores a transaction, as a purchase or restore would. */
    public static synchronized void addTransaction(Transaction transaction) {
        transactions.add(transaction);
    }

    /** True only when signature is a valid SHA1withRSA signature of signedData under the configured key. */
    public static boolean validatePurchase(String signedData, String signature) {
        IConfiguration config;
        synchronized (BillingController.class) {
            config = configuration;
        }
        if (config == null || signedData == null || signature == null) {
            return false;
        }
        try {
            byte[] key = Base64.decode(config.getPublicKey(), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "purchase signature not verified: " + e);
            return false;
        }
    }
}
