// Stand-in for the timedatepickers library: a dialog that holds a picker view with OK and Cancel
// buttons (a platform AlertDialog) and tells its listener which one was chosen.
package me.jfenn.timedatepickers.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public abstract class PickerDialog<T extends View> {
    public interface OnSelectedListener<T extends View> {
        void onSelect(PickerDialog<T> dialog, T view);

        void onCancel(PickerDialog<T> dialog);
    }

    private final Context context;
    private final T view;
    private OnSelectedListener<T> listener;

    protected PickerDialog(Context context, T view) {
        this.context = context;
        this.view = view;
    }

    public PickerDialog<T> setListener(OnSelectedListener<T> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * OK hands the picker view to onSelect; Cancel, Back or a touch outside calls onCancel.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelect(this, view);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onCancel(this);
                    }
                })
                .show();
    }
}
