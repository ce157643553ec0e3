package com.my.onlinevarsity.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A message with two buttons, from the arguments TITLE, MESSAGE, POSITIVE_TEXT and NEGATIVE_TEXT.
 * The listener is told 1 for the positive button and 2 for the negative one.
 */
public class AlertDialogFragment extends DialogFragment {
    public static final int POSITIVE = 1;
    public static final int NEGATIVE = 2;

    private DialogListener mListener;

    public void setOnButtonClickListener(DialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("TITLE"))
                .setMessage(args.getString("MESSAGE"))
                .setPositiveButton(args.getString("POSITIVE_TEXT"), (dialog, which) -> clicked(POSITIVE))
                .setNegativeButton(args.getString("NEGATIVE_TEXT"), (dialog, which) -> clicked(NEGATIVE))
                .create();
    }

    private void clicked(int button) {
        if (mListener != null) mListener.onDialogClick(0, button);
    }
}
