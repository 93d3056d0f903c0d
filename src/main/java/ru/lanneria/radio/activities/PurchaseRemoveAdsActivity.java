/*
 * Shows the remove-ads purchase screen. onCreate places a PlayerRadioPlusOverlayFragment in the
 * overlay container and registers with RadioPlusController. The fragment's purchase and restore
 * buttons call back here and are forwarded to the controller, and so are activity results. A
 * completed purchase closes the screen, and onDestroy removes the listener.
 */
package ru.lanneria.radio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioPlusController;
import ru.lanneria.radio.fragments.PlayerRadioPlusOverlayFragment;

public class PurchaseRemoveAdsActivity extends BaseActivity implements
        PlayerRadioPlusOverlayFragment.PurchaseUIListener,
        RadioPlusController.PurchaseListener,
        View.OnClickListener {

    public static void start(Context context)  {
        context.startActivity(new Intent(context, PurchaseRemoveAdsActivity.class));
    }

    private ImageButton backButton;

    private PlayerRadioPlusOverlayFragment purchaseOverlayFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remove_ads_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        // A new fragment is made on every onCreate, including after recreation, and replace swaps
        // out whatever the container holds.
        purchaseOverlayFragment = new PlayerRadioPlusOverlayFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.radio_plus_overlay_container, purchaseOverlayFragment);
        // Kept off the back stack, so pressing back closes the activity instead of removing the
        // overlay; a later addToBackStack on this transaction would throw.
        transaction.disallowAddToBackStack();
        transaction.commit();

        RadioPlusController.getInstance().addListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

        }
    }

    @Override
    public void onPurchaseClicked() {
        RadioPlusController.getInstance().makePurchase(this);
    }

    @Override
    public void onRestorePurchasesClicked() {
        RadioPlusController.getInstance().restorePurchases();
        // The toast appears as soon as the restore starts, not when it ends.
        Toast.makeText(this, getString(R.string.restoring_purchase), Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onPurchased() {
        // Close activity
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RadioPlusController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with addListener in onCreate.
        RadioPlusController.getInstance().removeListener(this);
    }
}
