/*
 * Shows the overlay for the paid tier, with a purchase button and a restore-purchases button.
 * Clicks on either button are forwarded to the host activity. The host must implement
 * PurchaseUIListener: onAttach casts the context to it, and onDetach clears it.
 */
package ru.lanneria.radio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioPlusController;

public class PlayerRadioPlusOverlayFragment extends Fragment implements View.OnClickListener {

    private PurchaseUIListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement PurchaseUIListener makes this cast throw
        // ClassCastException.
        listener = (PurchaseUIListener) context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.purchase_button:
                listener.onPurchaseClicked();
                break;
            case R.id.restore_purchases_button:
                listener.onRestorePurchasesClicked();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_radioplus_overlay, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button restoreButton = view.findViewById(R.id.restore_purchases_button);
        restoreButton.setOnClickListener(this);

        final Button purchaseButton = view.findViewById(R.id.purchase_button);
        purchaseButton.setOnClickListener(this);

        // When a price is available it is appended to the buy label. Otherwise the button keeps
        // its text from the layout.
        final String price = RadioPlusController.getInstance().getPriceText();
        if (!TextUtils.isEmpty(price)) {
            purchaseButton.setText(String.format("%s %s", getString(R.string.buy_for), price));
        }
    }

    public static interface PurchaseUIListener {
        public void onPurchaseClicked();
        public void onRestorePurchasesClicked();
    }
}
