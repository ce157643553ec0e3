package com.my.onlinevarsity.listener;

import android.view.View;

/**
 * Hands a tapped list row to the screen that shows the list: its position, its item and its view.
 */
public interface OnClickListener {
    void onItemClicked(int aPosition, Object aObject, View aView);
}
