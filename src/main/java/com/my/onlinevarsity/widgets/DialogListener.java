package com.my.onlinevarsity.widgets;

/**
 * Told which button of an AlertDialogFragment was tapped: 1 positive, 2 negative.
 */
public interface DialogListener {
    void onDialogClick(int aDialogIdentifier, int aClickedButton, Object... data);
}
