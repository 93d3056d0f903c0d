/*
 * Opens the purchase screen from the launcher and checks RadioPlusController against
 * billing.stub's BillingClient. Buying and restoring change nothing while no purchase exists;
 * BillingClient.simulatePurchase is what turns isPurchased on, notifies listeners once and
 * finishes the screen.
 */
package ru.lanneria.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import billing.stub.BillingClient;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.activities.PurchaseRemoveAdsActivity;

/** The Radio Plus screen buys and restores through the billing service, which answers unpaid. */
@RunWith(HostRunner.class)
public class RadioPlusTest {

    @Test
    public void buyAndRestoreBuyNothingUntilTheStoreReportsAPurchase() {
        MainActivity launcher = AppHost.launch();
        // start only requests the activity; the test builds the screen from the intent the
        // launcher recorded.
        PurchaseRemoveAdsActivity.start(launcher);
        PurchaseRemoveAdsActivity screen = Robolectric.buildActivity(PurchaseRemoveAdsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        RadioPlusController plus = RadioPlusController.getInstance();
        AtomicInteger heard = new AtomicInteger();
        // The counter shows whether any purchase notification fires before the store reports one.
        plus.addListener(heard::incrementAndGet);

        // The store names no price, so the button keeps its label; buy and restore find nothing.
        Button buy = screen.findViewById(R.id.purchase_button);
        assertEquals(screen.getString(R.string.purchase_radio_plus), buy.getText().toString());
        buy.performClick();
        screen.findViewById(R.id.restore_purchases_button).performClick();
        // Restore answers with a toast, and its text is what is checked.
        assertEquals(screen.getString(R.string.restoring_purchase), ShadowToast.getTextOfLatestToast());
        assertFalse(plus.isPurchased());
        assertFalse(screen.isFinishing());
        assertEquals(0, heard.get());

        // Only the store's own report of a purchase makes it count: listeners hear it, the screen closes.
        BillingClient.simulatePurchase();
        assertTrue(plus.isPurchased());
        assertEquals(1, heard.get());
        assertTrue(screen.isFinishing());
    }
}
