/*
 * Lazily created singleton that wraps a BillingClient for one product. The constructor registers a
 * callback that forwards purchases to onPurchased, then reads the initial state from the client.
 * The other public methods pass straight through to the client. onPurchased sets the flag only
 * once, so repeated purchase callbacks notify listeners only the first time.
 */
package ru.lanneria.radio;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import billing.stub.BillingClient;

/**
 * Radio Plus, the one in-app purchase. The purchased state comes only from the billing service and
 * is kept in memory; listeners hear once when it becomes purchased.
 */
public class RadioPlusController {
    private static final String PRODUCT_ID = "radio_plus";

    private static RadioPlusController instance;

    private final List<PurchaseListener> listeners = new ArrayList<>();
    private final BillingClient billingClient;
    private boolean purchased;

    /**
     * Synchronized, so two threads asking at once cannot build two controllers and two clients.
     */
    public static synchronized RadioPlusController getInstance() {
        if (instance == null) {
            instance = new RadioPlusController();
        }
        return instance;
    }

    private RadioPlusController() {
        billingClient = new BillingClient(PRODUCT_ID, (productId, isPurchased) -> {
            // A callback reporting not purchased is ignored, so the flag never returns to false.
            if (isPurchased) {
                onPurchased();
            }
        });
        // A purchase already known here sets the flag directly, so listeners are not told about
        // it.
        purchased = billingClient.isPurchased();
    }

    private void onPurchased() {
        if (purchased) {
            return;
        }
        purchased = true;
        // A copy, because a listener may remove itself while being told.
        for (PurchaseListener listener : new ArrayList<>(listeners)) {
            listener.onPurchased();
        }
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void addListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    public void makePurchase(Activity activity) {
        billingClient.launchPurchaseFlow(activity);
    }

    public void restorePurchases() {
        billingClient.restorePurchases();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The price as the store shows it, or null when the store names none.
     */
    public String getPriceText() {
        return billingClient.getPriceText();
    }

    public interface PurchaseListener {
        void onPurchased();
    }
}
