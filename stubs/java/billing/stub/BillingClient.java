package billing.stub;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the app-store billing service, which is not reachable here. It knows no product,
 * no price and no purchase: queries answer "not purchased", and a purchase or restore ends at once
 * with "not purchased". Only a test's own call to {@link #simulatePurchase()} reports a purchase.
 */
public final class BillingClient {

    /** Receives the end of a purchase or restore, on the thread that ended it. */
    public interface Listener {
        void onPurchaseResult(String productId, boolean purchased);
    }

    private static final List<BillingClient> clients = new CopyOnWriteArrayList<>();

    private final String productId;
    private final Listener listener;

    public BillingClient(String productId, Listener listener) {
        this.productId = productId;
        this.listener = listener;
        clients.add(this);
    }

    /** The store's price text for the product: null, since the store knows no product. */
    public String getPriceText() {
        return null;
    }

    /** Whether the store holds a purchase of the product: never. */
    public boolean isPurchased() {
        return false;
    }

    /** Opens no store screen: the flow ends at once, not purchased. */
    public void launchPurchaseFlow(Activity activity) {
        listener.onPurchaseResult(productId, false);
    }

    /** Finds no earlier purchase. */
    public void restorePurchases() {
        listener.onPurchaseResult(productId, false);
    }

    /** Returns whether the result belonged to a store screen of this client; none is ever opened. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * For tests only: reports a completed purchase of each client's product to its listener, on
     * the calling thread. Nothing in the app calls it.
     */
    public static void simulatePurchase() {
        for (BillingClient client : clients) {
            client.listener.onPurchaseResult(client.productId, true);
        }
    }
}
